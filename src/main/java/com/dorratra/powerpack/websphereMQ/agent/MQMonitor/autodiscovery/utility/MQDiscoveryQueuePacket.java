/*
 * Builds a QueuePacket for a queue reached through a host, port and channel, returning null when
 * hostName or channelName is null or port is -1. The queue manager name is cut at its first @, so
 * QM1@host1 becomes QM1 while QM1_host1 is kept whole. A ccsid of -1 leaves the packet's ccsid
 * unset.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

public class MQDiscoveryQueuePacket {
	private static long timestamp = 0;
	private  MQDiscoveryQueuePacket(){
	
	}
	public static QueuePacket createQueuePacket(String hostName,int port,String channelName,String queueManagerName,int ccsid,String queueName){
	QueuePacket queuePacket = null;
	
    if( (null != hostName) && (port != -1) && (null != channelName)) {
            String tempQMName = queueManagerName;
            if (null != queueManagerName) {
            	// example FL1_hostname
            	// could be joined with @hostname
            	int index = queueManagerName.indexOf("@");
                    if (index != -1) {
                    tempQMName =  queueManagerName.substring(0, index);
                    } 
            }  // Dont need other QMName to resolve as it is not required in the queuepacket
                queuePacket = new QueuePacket(hostName,port,channelName,tempQMName,queueName);
            } 
               if(queuePacket != null && ccsid != -1){
               queuePacket.setCcsid(ccsid);
              }
	   return queuePacket;
    }
	
	
}
