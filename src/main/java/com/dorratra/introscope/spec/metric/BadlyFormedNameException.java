package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/** 
  * Signals that an agent or metric group name is not in the correct format.
  *
  */
public class BadlyFormedNameException extends NameException {

   private static final long serialVersionUID = 5149307170249086397L;

   /** 
     * Default Constructor
     */
   public BadlyFormedNameException() {
      // All three constructors pass straight through to NameException, which decides the messages.
      super();
   }

   /** 
     * Constructs a BadlyFormedNameException with an error message
     *
     * @param        message        an intenal error message that is not to be shown to the user
     */
   public BadlyFormedNameException(String message) {
      // Only the internal message is given here; the user-facing message is whatever NameException
      // supplies.
      super(message);
   }

   /** 
     * Constructs a BadlyFormedNameException with an exception message
     *
     * @param internalMessage an intenal error message that is not to be shown to the user
     * @param message an error message to be shown to the user
     */
   public BadlyFormedNameException(String internalMessage, ILocalizableMessage message) {
      // Use this form when the user should see a specific message instead of a default one.
      super(internalMessage, message);
   }
}
