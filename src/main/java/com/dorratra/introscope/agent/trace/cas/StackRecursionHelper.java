package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public class StackRecursionHelper 
{
	/** Maximum number of parent elements traversed; can be changed through initializeMaxRecursionHelper */
	public static volatile int kMaxRecursive = 4096;
	
	public static IStackElement staticSafeRecurseAccessParent(IStackElement stackElement, IStackElementCallbackOnRecursion callback)
	{
		return staticSafeRecurseAccessParent(stackElement, callback, kMaxRecursive);
	}
	
	/**
	 * Walks from stackElement through its parents and returns the first element the callback
	 * accepts, or null when none does.
	 */
	public static IStackElement staticSafeRecurseAccessParent(IStackElement stackElement, IStackElementCallbackOnRecursion callback, int maxRecursion)
	{		
		IStackElement pivot = stackElement;
		int i = 0;
		while(pivot != null)
		{			
			if(callback.doOnElement(pivot))
			{
				return pivot;
			}
			pivot = pivot.getParent();
			//Guards against a cycle in the parent chain
			if(++i > maxRecursion)
			{
				// More than maxRecursion steps is treated as a corrupt chain and reported as an
				// exception rather than a null result.
				throw new TransactionTransitionException("Max number of element in the stack exceeded");
			}			
		}	
		return pivot;		
	}

	/**
	 * All the stack is accessed, there is no stop function
	 * @param stackElement
	 * @param callback
	 * @param maxRecursion
	 */
	public static void staticSafeRecurseAccessAll(IStackElement stackElement, IStackElementCallbackOnRecursion callback, int maxRecursion)
	{		
		IStackElement pivot = stackElement;
		int i = 0;
		while(pivot != null)
		{			
			callback.doOnElement(pivot);			
			pivot = pivot.getParent();
			//Stops silently after maxRecursion elements, guarding against a cycle in the parent chain
			if(++i > maxRecursion)
			{
				// The callback has run on at most maxRecursion + 1 elements when the loop stops
				// here.
				break;
			}			
		}
	}
	
	/**
	 * Same walk over transaction elements; a null txnElement returns null without calling the
	 * callback.
	 */
	public static ITransactionElement staticSafeRecurseAccessParent(ITransactionElement txnElement, ITransactionElementCallbackOnRecursion callback, int maxRecursion)
	{		
		ITransactionElement pivot = txnElement;
		int i = 0;
		while(pivot != null)
		{			
			if(callback.doOnElement(pivot))
			{
				return pivot;
			}
			pivot = pivot.getParent();
			//Guards against a cycle in the parent chain
			if(++i > maxRecursion)
			{
				throw new TransactionTransitionException("Max number of transaction elements in the stack exceeded");				
			}			
		}
		return pivot;		
	}

	public static void initializeMaxRecursionHelper(int value) 
	{
		kMaxRecursive = value;							
	}
}
