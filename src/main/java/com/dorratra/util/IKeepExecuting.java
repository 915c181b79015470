package com.dorratra.util;

/**
 * Keeps the object who's run() method is being executed going or not. The
 * run() method of the object being executed should perform it's duties like so: <code>
 * 
 *  public void run() {
 *      long 	keepGoing = 0;	
 *  	do {	  	  	
 *  		keepGoing = doSomething (  fParamsToDoSomething , fKeepGoingChecker);
 *  		if (keepGoing != -1L) {
 *  			try {Thread.sleep (keepGoing);}catch(InterruptException ex) {}
 *  		}
 *  	} while (keepGoing != -1L);
 *  }
 *  
 *  private long doSomething(DoParams params, IKeepGoingChecker checker) {
 * 		boolean keepExecuting = true;
 * 		while (keepExecuting) {
 * 			// do code here		
 *			keepExecuting = checker.shouldKeepExecuting();  or check some anomoly	
 * 		}
 * 		return -1;
 *  }
 * </code>
 */
public interface IKeepExecuting {
	/**
	 * returns true if the object who's method is being executed should continue.
	 */
	public boolean shouldKeepExecuting ();
	/**
	 * return an object which implements IKeepExecuting such that it allways 
	 * keeps going.
	 */
	public static final IKeepExecuting kAlwaysKeepExecuting = new IKeepExecuting () {
		// Never asks to stop, so a loop checking it ends only by its own condition.
		public boolean shouldKeepExecuting() {return true;}
	};		
}
