package com.dorratra.util.statemachine;

/**
 * A state of a StateMachine: its name and the states that may follow it.
 */
public interface IState
{
	public String IState_getName();

	/**
	 * True if the current thread may move the machine from this state to the given one.
	 */
	public boolean IState_isValidFollowState(IState followState);

	/**
	 * Same check as the one-argument form, but for the given thread instead of the current one.
	 */
	public boolean IState_isValidFollowState(IState followState, Thread thread);
}
