package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.util.exception.AChainingRuntimeException;

/**
 * Thrown to indicate a problem with completing a transition in transaction time.
 */
public class TransactionTransitionException extends AChainingRuntimeException {
   /**
    * Fixed so the serialized form stays compatible while the fields do not change.
    */
   private static final long serialVersionUID = 1L;

   public TransactionTransitionException () {
      super();
   }

   public TransactionTransitionException (final String message) {
      super(message);
   }
}
