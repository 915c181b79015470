/*
 * Thread subclass that only passes its group, task and name to Thread.
 */
package com.dorratra.introscope.agent;

public class AgentFactoryThread extends Thread {
	public AgentFactoryThread(ThreadGroup tg, Runnable toRun, String name){
		super(tg, toRun, name);
	}
}
