/*
 * Base value holder whose setValue overloads do nothing and whose isExpectedType overloads all
 * return false. Its getExpectedType, toObject and toString give "unknown", null and the empty
 * string. Each CoreParameters subclass overrides only the overloads for its own type, and this
 * class itself is the fallback holder ParameterAllocator returns for a slot matching none of its
 * tests.
 */
package com.dorratra.introscope.agent.trace.parameter;

public class Parameter 
{
  public Parameter ()
  {
  }

  public void setValue (byte value)
  {
  }

  public void setValue (short value)
  {
  }

  public void setValue (int value)
  {
  }

  public void setValue (long value)
  {
  }

  public void setValue (float value)
  {
  }

  public void setValue (double value)
  {
  }

  public void setValue (char value)
  {
  }

  public void setValue (boolean value)
  {
  }

  public void setValue (Object value)
  {
  }

  public boolean isExpectedType (byte value)
  {
    return false;
  }

  public boolean isExpectedType (short value)
  {
    return false;
  }

  public boolean isExpectedType (int value)
  {
    return false;
  }

  public boolean isExpectedType (long value)
  {
    return false;
  }

  public boolean isExpectedType (float value)
  {
    return false;
  }

  public boolean isExpectedType (double value)
  {
    return false;
  }

  public boolean isExpectedType (char value)
  {
    return false;
  }

  public boolean isExpectedType (boolean value)
  {
    return false;
  }

  public boolean isExpectedType (Object value)
  {
    return false;
  }

  public String getExpectedType ()
  {
    return "unknown";
  }

  public Object toObject ()
  {
    return null;
  }

  public String toString ()
  {
    return "";
  }

  public void reset ()
  {
  }
}
