/*
 * Handles reflective proxy calls for a data accumulator that does no work: a method named
 * IDataAccumulator_isShutOff returns Boolean.TRUE, and every other call returns null.
 */
package com.dorratra.introscope.agent.stat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NullAccumulatorInvocationHandler implements InvocationHandler
{
   public static final String accumulatorShutoffMethodName = "IDataAccumulator_isShutOff";

   public NullAccumulatorInvocationHandler()
   {
   }
   
   public Object invoke(Object pProxy, Method pMethod, Object pArgs[]) throws Throwable
   {
      // Matching is by name only, so any method with that name answers TRUE.
      if (pMethod.getName().equals(accumulatorShutoffMethodName))
      {
         return Boolean.TRUE;
      }
      return null;
   }
}
