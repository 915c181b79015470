/*
 * Holds one concrete Parameter subclass per value kind, each keeping a single captured value in a
 * field that setValue fills and reset clears back to null, zero or false. Each subclass overrides
 * only the setValue and isExpectedType overloads for its own type, so calls with any other type
 * fall through to the base class, which ignores them and answers false. toString renders the value
 * as text; the object, char and byte forms pass it through the helper that turns colons and pipes
 * into underscores and drops trailing spaces.
 */
package com.dorratra.introscope.agent.trace.parameter;

import com.dorratra.util.StringUtils;

/**
 * This encapsulates parameters for all types to capture the run time state of
 * parameters
 */
public abstract class CoreParameters
{
  /**
   * The private constructor keeps this abstract class from being instantiated or extended
   * elsewhere, so it serves only as a namespace for the static helper and the nested holders.
   */
  private CoreParameters ()
  {
  }

  /**
   * return a string safe to go into metric segments with pipes or colons
   */
  public static String replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces (String stringValue)
  {
    // replace all colons with underscores
    String convertedStringValue = stringValue.replace (':', '_');
    // replace all pipes with underscores
    convertedStringValue = convertedStringValue.replace ('|', '_');

    // only trim trailing spaces
    return StringUtils.removeTrailingSpaces (convertedStringValue);
  }

  /**
   * Unlike the primitive holders, this one keeps the object reference itself, so the object's own
   * toString runs only when the holder is rendered.
   */
  public static final class ObjectParameter extends Parameter
  {
    private Object fValue;

    public void setValue (Object value)
    {
      fValue = value;
    }

    public boolean isExpectedType (Object value)
    {
      // Any reference, null included, is accepted, so object slots never report a type mismatch.
      return true;
    }

    public String getExpectedType ()
    {
      return "object";
    }

    public Object toObject ()
    {
      return fValue;
    }

    public String toString ()
    {
      try
      {
        // A null value makes fValue.toString throw NullPointerException, which the Throwable catch
        // turns into the fallback text; a value whose text is "a:b|c" renders as "a_b_c".
        return CoreParameters.replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces (fValue.toString ());
      }
      catch (ThreadDeath td)
      {
        // ThreadDeath is rethrown so a stopped thread still ends instead of being swallowed by the
        // catch-all below.
        throw td;
      }
      catch (Throwable t)
      {
        return "unable to get toString value";
      }
    }

    public void reset ()
    {
      // Clears the reference so the holder no longer keeps the captured object reachable.
      fValue = null;
    }
  }

  public static final class CharParameter extends Parameter
  {
    private char fValue;

    public void setValue (char value)
    {
      fValue = value;
    }

    public boolean isExpectedType (char value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "char";
    }

    public Object toObject ()
    {
      return new Character (fValue);
    }

    public String toString ()
    {
      // A ':' or '|' char renders as "_".
      return CoreParameters.replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces (String.valueOf (fValue));
    }

    public void reset ()
    {
      fValue = 0;
    }
  }

  public static final class BooleanParameter extends Parameter
  {
    private boolean fValue;

    public void setValue (boolean value)
    {
      fValue = value;
    }

    public boolean isExpectedType (boolean value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "boolean";
    }

    public Object toObject ()
    {
      // Returns the shared Boolean constants rather than a new instance.
      return (fValue == true) ? Boolean.TRUE : Boolean.FALSE;
    }

    public String toString ()
    {
      return String.valueOf (fValue);
    }

    public void reset ()
    {
      fValue = false;
    }
  }

  public static final class DoubleParameter extends Parameter
  {
    private double fValue;

    public void setValue (double value)
    {
      fValue = value;
    }

    public boolean isExpectedType (double value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "double";
    }

    public Object toObject ()
    {
      return new Double (fValue);
    }

    public String toString ()
    {
      // String.valueOf gives Java's double text, so 1e10 renders as "1.0E10"; such text holds no
      // colon or pipe, so it is not escaped.
      return String.valueOf (fValue);
    }

    public void reset ()
    {
      fValue = 0;
    }
  }

  public static final class FloatParameter extends Parameter
  {
    private float fValue;

    public void setValue (float value)
    {
      fValue = value;
    }

    public boolean isExpectedType (float value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "float";
    }

    public Object toObject ()
    {
      return new Float (fValue);
    }

    public String toString ()
    {
      return String.valueOf (fValue);
    }

    public void reset ()
    {
      fValue = 0;
    }
  }

  public static final class SInt64Parameter extends Parameter
  {
    private long fValue;

    public void setValue (long value)
    {
      fValue = value;
    }

    public boolean isExpectedType (long value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "SInt64";
    }

    public Object toObject ()
    {
      return new Long (fValue);
    }

    public String toString ()
    {
      return String.valueOf (fValue);
    }

    public void reset ()
    {
      fValue = 0;
    }
  }

  public static final class SInt32Parameter extends Parameter
  {
    private int fValue;

    public void setValue (int value)
    {
      fValue = value;
    }

    public boolean isExpectedType (int value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "SInt32";
    }

    public Object toObject ()
    {
      return new Integer (fValue);
    }

    public String toString ()
    {
      return String.valueOf (fValue);
    }

    public void reset ()
    {
      fValue = 0;
    }
  }

  public static final class SInt16Parameter extends Parameter
  {
    private short fValue;

    public void setValue (short value)
    {
      fValue = value;
    }

    public boolean isExpectedType (short value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "SInt16";
    }

    public Object toObject ()
    {
      return new Short (fValue);
    }

    public String toString ()
    {
      return String.valueOf (fValue);
    }

    public void reset ()
    {
      fValue = 0;
    }
  }

  public static final class SInt8Parameter extends Parameter
  {
    private byte fValue;

    public void setValue (byte value)
    {
      fValue = value;
    }

    public boolean isExpectedType (byte value)
    {
      return true;
    }

    public String getExpectedType ()
    {
      return "SInt8";
    }

    public Object toObject ()
    {
      return new Byte (fValue);
    }

    public String toString ()
    {
      // The helper leaves the text unchanged here, since a byte's decimal form such as "-12" has
      // no colon, pipe or space.
      return CoreParameters.replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces (String.valueOf (fValue));
    }

    public void reset ()
    {
      fValue = 0;
    }
  }
}
