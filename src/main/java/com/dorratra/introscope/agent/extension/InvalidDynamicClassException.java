/*
 * Signals that loading a dynamic class failed, and carries a localizable message for the user
 * along with optional internal text and an optional cause. All four constructors pass their
 * arguments straight to ALocalizableException in the same order, so each one needs an
 * ILocalizableMessage.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown to indicate that the dynamic class loading has failed.
 * 
 */

public final class InvalidDynamicClassException extends ALocalizableException
{

  private static final long serialVersionUID = -1050414903178744816L;


  public InvalidDynamicClassException(ILocalizableMessage userMessage)
  {
    super(userMessage);
  }


  public InvalidDynamicClassException(Throwable cause, ILocalizableMessage userMessage)
  {
    super(cause, userMessage);
  }


  public InvalidDynamicClassException(String internalMessage, ILocalizableMessage userMessage)
  {
    super(internalMessage, userMessage);
  }


  public InvalidDynamicClassException(String internalMessage, Throwable cause, ILocalizableMessage userMessage)
  {
    super(internalMessage, cause, userMessage);
  }
}
