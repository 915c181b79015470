/*
 * Holds one channel's queue manager name, channel name, remote queue manager name, type and two
 * activity flags. One flag is the current active state. The other is a displayed state that
 * latches true once the channel is seen active and returns to false only through
 * resetChannelDisplayedActiveState. Both constructors are package-private, so instances are made
 * only within this package.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;

/**
 * Class to hold the state of a Channel.
 * 
 */
public class ChannelState { 

	private Logger logger = Logger.getLogger(ChannelState.class);

	private  String channelName;
	private  String remoteQueueManagerName;
	private  boolean channelActiveState;
	private  boolean channelDisplayedActiveState;
	private  String  qMgrName;
	private  Integer channelType;


	ChannelState(){} 

	ChannelState(String qMgrName, String channelName, String remoteQueueManagerName, boolean channelActiveState, Integer channelType){
		this.channelName=channelName;
		this.remoteQueueManagerName=remoteQueueManagerName;
		this.channelActiveState=channelActiveState;
		// Starts the displayed state equal to the active state, so a channel created active shows
		// as active at once.
		channelDisplayedActiveState=channelActiveState;
		this.qMgrName=qMgrName;
		this.channelType = channelType;
	}     

	String getQmgrName(){
		return this.qMgrName;
	}

	String getChannelName(){
		return this.channelName;
	}

	String getRemoteQueueManagerName(){
		return this.remoteQueueManagerName;
	}
 
	Integer getChannelType(){
		return channelType;
	}
  

	boolean isChannelActiveState(){
		return this.channelActiveState;
	}

	boolean isChannelDisplayedActiveState(){
		return this.channelDisplayedActiveState;
	}

	/**
	 * A false argument changes only the current state. For example, calling with true and then
	 * false leaves isChannelDisplayedActiveState returning true.
	 */
	void setChannelActiveState(boolean channelActiveState)
	{
		this.channelActiveState=channelActiveState;
		if (channelActiveState) { // Once active, it stays displayed as active until reset.
			channelDisplayedActiveState=true;
		}
	}

	void resetChannelDisplayedActiveState() {
		this.channelDisplayedActiveState=false;
	}
 
}
