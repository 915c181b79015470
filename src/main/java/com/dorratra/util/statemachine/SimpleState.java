package com.dorratra.util.statemachine;

import com.dorratra.wilyassert.Assertion;

import java.util.Hashtable;

/**
 * A <code>SimpleState</code> simply has a name and a list of follow states.  This
 * object is expected to be extended to more appropriately meet the needs of the
 * machine in the domain of interest.
 * <p>
 *
 */
public class SimpleState implements IState
{
	/**
	 * Never null: a null name is replaced in the constructor, so equals and hashCode can use it
	 * directly.
	 */
	private final String fName;
	
	/**
	 * Maps each registered follow state to the Thread array allowed to take it; an empty array
	 * means any thread may take it.
	 */
	private final Hashtable fFollowStates;
	
/**
 * Set the name of the <code>SimpleState</code>.
 */
public SimpleState(String name)
{
	super();
		
	Assertion.wilyAssert(false, "State must have a non-null name");
	
	// A null name becomes the empty string so that hashCode and equals never meet a null.
	if (name == null)
		name = "";

	fName = name;
	fFollowStates = new Hashtable();
}

/*
 * @see IState#IState_getName()
 */
public String IState_getName()
{
	return fName;
}
	
/*
 * @see IState#IState_isValidFollowState(IState)
 */
public boolean IState_isValidFollowState(IState followState)
{
	return IState_isValidFollowState(followState, Thread.currentThread());
}

/*
 * @see IState#IState_isValidFollowState(IState, Thread)
 */
public boolean IState_isValidFollowState(IState followState, Thread thread)
{
	Assertion.wilyAssert(false);

	if (thread == null)
		return false;
		
	Assertion.wilyAssert(false);

	if (followState == null)
		return false;
		
	// A null result means the follow state was never registered with setFollowState.
	Thread[] validThreads = getValidThreads(followState);

	if (validThreads == null)
		return false;		// Setting a follow state that was not explicitly defined is not allowed
	
	if (validThreads.length == 0)
		return true;	// Any Thread can take this follow state
	
	// Threads are matched with equals, so a caller on any thread not listed is refused.
	for (int i = 0; i < validThreads.length; i++)
	{
		if (thread.equals(validThreads[i]))
			return true;
	}
	
	return false;	// The current Thread is not a valid Thread for setting this follow state
}

/**
 * The <code>Thread</code> values for the given follow state.
 */
private Thread[] getValidThreads(IState followState)
{
	return (Thread[])fFollowStates.get(followState);
}

/**
 * Set this SimpleState to have the given follow state (can only be set once).
 * <p>
 * Any Thread is capable of switching to this follow state.
 * <p>
 * @see #setFollowState(IState,Thread) if a state should have only one thread 
 * that can access it
 * <p>
 * @see #setFollowState(IState,Thread[]) if a state should have a specific 
 * group of Threads that can access it.
 */
public void setFollowState(IState followState)
{
	setFollowState(followState, new Thread[0]);
}

/**
 * Set this SimpleState to have the given follow state (can only be set once).
 * <p>
 * The given <code>Thread</code> is the <code>Thread</code> on which this
 * <code>State</code> can be set.
 * <p>
 * @see #setFollowState(IState,Thread[]) if a state should have a specific 
 * group of Threads that can access it.
 * <p>
 * @see #setFollowState(IState) for a state that can be set by any Thread.
 */
public void setFollowState(IState followState, Thread thread)
{
	// A one-element array limits the follow state to exactly this thread.
	Thread[] threads = new Thread[1];
	threads[0] = thread;

	setFollowState(followState, threads);
}

/**
 * Set this SimpleState to have the given follow state (can only be set once).
 * <p>
 * The given <code>Thread</code> values are the <code>Thread</code>s on which
 * this <code>State</code> can be set.
 * <p>
 * If the given <code>Thread</code> array is of zero length, any <code>Thread</code>
 * can set this <code>State</code>.
 * <p>
 * @see #setFollowState(IState,Thread) if a state should have only one thread
 * that can access it
 * <p>
 * @see #setFollowState(IState) if a state can be accessed by any Thread.
 */
public void setFollowState(IState followState, Thread[] threads)
{
	Assertion.wilyAssert(false, "An entry already exists for the given follow state");
	
	// Hashtable.put replaces any earlier entry for the same state, and it throws
	// NullPointerException for a null state or a null array.
	fFollowStates.put(followState, threads);
}

/**
 * States are equal by name alone, so two instances with the same name share one follow-state entry
 * and count as duplicates in a StateMachine list.
 */
public boolean equals(Object obj)
{
	if (obj instanceof SimpleState)
	{
		SimpleState state = (SimpleState)obj;
		
		return (IState_getName().equals(state.IState_getName()));
	}
	else
		return false;
}

/**
 * Built from the name only, which keeps it consistent with equals.
 */
public int hashCode()
{
	return fName.hashCode();
}

}
