package com.dorratra.util.topologicalsort;

/**
 * Thrown when the dependencies of the nodes to sort form a cycle, so no order exists.
 */
public class CycleExistsException extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * The message is the only detail carried; there is no field listing the nodes.
    */
   public CycleExistsException(String message)
   {
      super(message);
   }
}
