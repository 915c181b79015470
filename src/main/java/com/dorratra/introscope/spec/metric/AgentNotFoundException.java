package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.SimpleLocalizableMessage;

/** 
  * Exception used to indicate an agent wasn't found
  */
public class AgentNotFoundException extends ESEException {
   private static final long serialVersionUID = -5881729339801760351L;

   /** 
     * Default Constructor
     */
   public AgentNotFoundException() {
      // The localizable message carries only the generic "Unknown_Error" key, so the user sees no
      // agent-specific text.
      super(new SimpleLocalizableMessage("Unknown_Error"));
   }

   /** 
     * Constructs a AgentNotFoundException with an error message
     *
     * @param internalMessage an intenal error message that is not to be shown to the user
     */
   public AgentNotFoundException(String internalMessage) {
      // The internal message is kept apart from the user-facing one, which is always the generic
      // "Unknown_Error" key.
      super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
   }
}
