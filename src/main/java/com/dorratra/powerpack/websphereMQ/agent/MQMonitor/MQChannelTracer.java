package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * Tracer for the "channel" driver. It keeps channel state in step with the responses to status and
 * names inquiries.
 */
public class MQChannelTracer extends MQBaseTracer
{
	private Logger logger = Logger.getLogger(MQChannelTracer.class);
	MQContext pcfContext;

	public MQChannelTracer(MQProperties  properties, PrintStream ps, ConfigurationInstance configurationInstance,   
						   int monitoringVisibilityClassification, MQContext pcfContext,    MQClusterQMState mqClusterQMState) { 
		super(properties,ps, configurationInstance,  
			  monitoringVisibilityClassification,   pcfContext,mqClusterQMState);    
	}
    @Override
	public String getDriverString() {
    	return "channel";
    }
	
	
	/**
	 * Marks channels as not up to date before a channel status response, or all known channels
	 * as inactive before a channel names response.
	 */
	@Override
    protected void preResponseLoopProcessor(){  

		// Each channel status response must confirm every channel again. Any channel left
		// unconfirmed is removed in postResponseLoopProcessor.
		if(contextIdentifier==10){  // Inquire Command: Channel Status
			mqClusterQMState.setChannelsNotUpToDate();
		} 	 
		if(contextIdentifier==11){ // Inquire Command: NAMES of all Channels
			// Start by presuming all channels are inactive.
			Iterator channelIterator = channelList.values().iterator(); 
			while( channelIterator.hasNext()){ 
				ChannelState channelState = (ChannelState) channelIterator.next(); 
				channelState.setChannelActiveState(false);  
			}
		} 
	} 

	/*  Removes the channels that were not confirmed during a channel status response.
	 */
	@Override
	protected void postResponseLoopProcessor(){ 
		// Must run after the loop that follows setChannelsNotUpToDate. Run earlier, it would drop
		// every channel.
		if(contextIdentifier==10){  // Inquire Command: Channel Status
			mqClusterQMState.removeChannelsThatAreNotUpToDate();
		}
	}

}
