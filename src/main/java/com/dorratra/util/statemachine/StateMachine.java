package com.dorratra.util.statemachine;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

/**
 * A <code>StateMachine</code> has a list of valid states and the current state.
 * <code>State</code>s within the list are unique (by name).  Transitions from
 * one <code>State</code> to another are set by a <code>State</code>. 
 * <p>
 * All concurrency functionality is adhered to, allowing for thread-synchronous
 * use of <code>StateMachine</code>.
 * <p>
 *
 */
public class StateMachine
{
	private final IState[] fStateList;
	
	private volatile IState fCurrentState;
	
	private volatile int fNumThreadsWaiting;

/**
 * A private lock type, so only this class and executeUnderStateMachineLock hold the monitor that
 * guards state changes.
 */
private static class StateMachineLock
{}
	
private final StateMachineLock fStateLock;
/**
 * Create a <code>StateMachine</code> with the given <code>State</code> list and
 * the given <code>State</code> as the start state.
 * <p>
 * The given list cannot be <code>null</code> or empty.  <code>State</code>s
 * within the list cannot be <code>null</code> or equal to one another.
 * <p>
 * The given <code>State</code> must be one of the valid <code>State</code>s and 
 * cannot be <code>null</code>.
 */
public StateMachine(IState[] stateList, IState startState)
throws InvalidStateMachineException
{
	super();
	
	fStateLock = new StateMachineLock();
	
	validateStateList(stateList);
	
	validateStartState(stateList, startState);
	
	fStateList = stateList;
	
	fCurrentState = startState;
	
	fNumThreadsWaiting = 0;
}

private void validateStateList(IState[] stateList)
throws InvalidStateMachineException
{
	if ( (stateList == null) ||
		(stateList.length == 0) )
		throw new InvalidStateMachineException(new SimpleLocalizableMessage("State_Machine_Empty_State_List_Key"));
		
	for (int i = 0; i < stateList.length; i++)
	{
		if (stateList[i] == null)
			throw new InvalidStateMachineException(new SimpleLocalizableMessage("State_Machine_Missing_State_Key"));
			
		// Each state is compared only with the earlier ones, so every pair is checked once and the
		// later duplicate is the one reported.
		for (int j = 0; j < i; j++)
		{
			if (stateList[i].equals(stateList[j]))
				throw new InvalidStateMachineException(new FormattedLocalizableMessage("State_Machine_Duplicate_State_Key", stateList[i].IState_getName()));
		}
	}
}

private void validateStartState(IState[] stateList, IState startState)
throws InvalidStateMachineException
{
	if (startState == null)
		throw new InvalidStateMachineException(new SimpleLocalizableMessage("State_Machine_Missing_Start_State_Key"));
		
	// containsState compares by identity, so the start state must be the very instance held in the
	// list, not just one with an equal name.
	if (!containsState(stateList, startState))
		throw new InvalidStateMachineException(new FormattedLocalizableMessage("State_Machine_Invalid_Start_State_Key", startState.IState_getName()));
}

private StateMachineLock getStateMachineLock()
{
	return fStateLock;
}

/**
 * Uses equals, so any state with a listed name counts as valid here, unlike the identity match in
 * containsState.
 */
private boolean isValidState(IState state)
{
	if (state != null)
	{
		for (int i = 0; i < fStateList.length; i++)
		{
			if (fStateList[i].equals(state))
				return true;
		}
	
		return false;
	}
	else
		return false;
}

/**
 * See if this <code>StateMachine</code> has any valid <code>State</code>s in
 * the given <code>State</code> list.
 */
private boolean hasValidState(IState[] stateList)
{
	if (stateList != null)
	{
		for (int i = 0; i < stateList.length; i ++)
		{
			if (isValidState(stateList[i]))
				return true;
		}
		
		return false;
	}
	else
		return false;
}

/**
 * See if the given <code>State</code> list contains the given
 * <code>State</code>.
 */
private boolean containsState(IState[] stateList, IState state)
{
	if ( (stateList == null) ||
		(state == null) )
		return false;
		
	for (int i = 0; i < stateList.length; i++)
	{
		// Identity comparison: waitForStates returns only when the current state is one of these
		// exact instances.
		if (state == stateList[i])
			return true;
	}
	
	return false;
}

public IState getState()
{
	return fCurrentState;
}

public int getNumThreadsWaiting()
{
	return fNumThreadsWaiting;
}

/**
 * Only called while the state lock is held, which is what keeps the increment and decrement from
 * interleaving.
 */
private void addWaitingThread()
{
	fNumThreadsWaiting++;
}

private void removeWaitingThread()
{
	fNumThreadsWaiting--;
}

public void setState(IState state)
throws InvalidFollowStateException
{
	if (state == null)
		throw new InvalidFollowStateException(new SimpleLocalizableMessage("State_Machine_Missing_Follow_State_Key"));
		
	// These checks do not read the current state, so they run before taking the lock.
	if (!isValidState(state))
		throw new InvalidFollowStateException(new FormattedLocalizableMessage("State_Machine_Invalid_State_Key", state.IState_getName()));

	StateMachineLock stateLock = getStateMachineLock();

	synchronized (stateLock)
	{
		// Verify that the proposed state is a valid transition
		if (!getState().IState_isValidFollowState(state))
			throw new InvalidFollowStateException(new FormattedLocalizableMessage("State_Machine_Invalid_Follow_State_Key", state.IState_getName()));
		
		fCurrentState = state;
		
		// Wakes every thread blocked in waitForStates so each rechecks its own state list.
		stateLock.notifyAll();
	}
}

/**
 * If the current state equals the given current follow state, advance the state
 * machine's state to the given target follow state.
 */
public void followTransition(IState currentState, IState targetState)
throws InvalidFollowStateException, NotInExpectedStateException
{
	// A null expected state is always reported as a mismatch, with null in place of the expected
	// name.
	if (currentState == null)
		throw new NotInExpectedStateException(new FormattedLocalizableMessage("State_Machine_Not_In_Expected_State_Key", getState().IState_getName(), null));
		
	synchronized (getStateMachineLock())
	{
		// Identity check under the lock; setState takes the same monitor again, which Java allows
		// for the holder.
		if (getState() != currentState)
			throw new NotInExpectedStateException(new FormattedLocalizableMessage("State_Machine_Not_In_Expected_State_Key", getState().IState_getName(), currentState.IState_getName()));
			
		setState(targetState);
	}
}

public void waitForStates(IState[] stateList)
throws InterruptedException
{
	waitForStates(stateList, 0);
}

public void waitForStates(IState[] stateList, long timeout)
throws InterruptedException
{
	Assertion.wilyAssert(false);

	// A negative timeout or a list with no state known to this machine returns at once without
	// waiting.
	if ( (timeout < 0) ||
		(!hasValidState(stateList)) )
		return;
		
	StateMachineLock stateLock = getStateMachineLock();
	
	synchronized (stateLock)
	{
		try
		{
			// Note that another thread is waiting
			addWaitingThread();
			
			// Determine the time at which this thread can time out
			long endTime = MasterClock.currentTimeMillis() + timeout;
			
			// The loop rechecks after every wakeup because notifyAll is sent for any change. Each
			// wait uses the full timeout, so with timeout 500 and a change after 300 ms, the next
			// wait may run past endTime by up to 500 ms. A timeout of 0 waits until a listed state
			// is reached.
			while ( (!containsState(stateList, getState())) &&
				(!timeoutExpired(timeout, endTime)) )
				stateLock.wait(timeout);
		}
		finally
		{
			// Note that the thread has stopped waiting
			removeWaitingThread();
		}
	}
}

/**
 * A timeout of zero never expires.
 */
private boolean timeoutExpired(long timeout, long endTime)
{
	if (timeout > 0)
	{
		// If the time at which this thread should have timed out has passed, the timeout has expired
		if (MasterClock.currentTimeMillis() >= endTime)
			return true;
		else
			return false;
	}
	else
		return false;
}

/**
 * Execute the given <code>Runnable</code> under the control of the
 * <code>StateMachine</code>'s lock.  No changes of state will occur during
 * the execution of the given <code>Runnable</code>'s <code>run()</code> method.
 * <p>
 * Note that if the given <code>Runnable</code> cannot execute quickly, the 
 * entire <code>StateMachine</code> will be blocked (no state changes can 
 * occur).  Therefore, a <code>Runnable</code> should do minimal work within its
 * <code>run()</code> method and defer time-consuming operations to another 
 * <code>Thread</code>, such as a <code>SafeRunnable</code>.
 */
public void executeUnderStateMachineLock(Runnable runnable)
{
	if (runnable != null)
	{
		synchronized (getStateMachineLock())
		{
			runnable.run();
		}
	}
}

}
