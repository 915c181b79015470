/*
 * Maps a slot signature to a fresh, empty holder of the matching type by testing the signature's
 * predicates in a fixed order.
 */
package com.dorratra.introscope.agent.trace.parameter;

import com.dorratra.util.classfile.ISlotSignature;

public abstract class ParameterAllocator
{
  
  /**
   * Creates the parameter holder matching the slot's type.
   */
  public static final Parameter allocateParameter (ISlotSignature argDesc)
  {
    // References are tested first, so any reference slot gets an ObjectParameter before any
    // primitive check runs.
    if (argDesc.isAnyReference ())
    {
      return new CoreParameters.ObjectParameter ();
    }
    else if (argDesc.isSInt8 ())
    {
      return new CoreParameters.SInt8Parameter ();
    }
    else if (argDesc.isChar ())
    {
      return new CoreParameters.CharParameter ();
    }
    else if (argDesc.isDouble ())
    {
      return new CoreParameters.DoubleParameter ();
    }
    else if (argDesc.isFloat ())
    {
      return new CoreParameters.FloatParameter ();
    }
    else if (argDesc.isSInt32 ())
    {
      return new CoreParameters.SInt32Parameter ();
    }
    else if (argDesc.isSInt64 ())
    {
      return new CoreParameters.SInt64Parameter ();
    }
    else if (argDesc.isSInt16 ())
    {
      return new CoreParameters.SInt16Parameter ();
    }
    else if (argDesc.isBoolean ())
    {
      return new CoreParameters.BooleanParameter ();
    }
    else
    {
      // A slot matching none of the tests gets the base Parameter, whose setters ignore the value
      // and whose toString is empty.
      return new Parameter ();
    }
  }
  
  
}
