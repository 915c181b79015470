/*
 * Reports each bridge on an EMS server as string metrics that describe its target destinations.
 * Once initialize has stored the admin connection and built the base path, startDynamicMonitoring
 * lists the bridges and skips any the filter rejects. For each target it sends one metric naming
 * the target and, when a selector exists, one naming the selector. There are no static metrics.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.BridgeInfo;
import com.tibco.tibjms.admin.BridgeTarget;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

public class TibcoEMSBridgeMonitor implements TibcoEMSBaseMonitor {
    private final int MAX_RETRY_COUNT = 3;
    private TibjmsAdmin tibjmsAdmin;
    private TibcoEMSServerInstance serverIns;
    private String bridgeMetricPath;
    private int numberOfBridges;
   

    public int getMAX_RETRY_COUNT() {
        return MAX_RETRY_COUNT;
    }

    @Override
    public void initialize(TibjmsAdmin tibjmsAdmin, TibcoEMSServerInstance serverIns) {
        this.tibjmsAdmin = tibjmsAdmin;
        this.serverIns = serverIns;
        // Every bridge path starts from the server path, e.g. server path P, queue bridge orders
        // and queue target out give P|Bridges|Queue-orders|Target Destinations|Queues:out.
        this.bridgeMetricPath = serverIns.getServerMetricPath().concat("|Bridges|"); 
    }

    public void startDynamicMonitoring() throws TibjmsAdminException {
    	
    	BridgeInfo[] bridgeInfo;
        bridgeInfo = tibjmsAdmin.getBridges();
        for( int i=0; i < bridgeInfo.length; i++){
        	if (TibcoEMSFilter.applyRegexOnOptionalComponents(bridgeInfo[i], serverIns)) {
	            String bridgeStPath=bridgeMetricPath;
	            String destination = bridgeInfo[i].getName();
	            // Names containing ':' or '|' go through the reporter's replace so they cannot add
	            // separators to the metric path; other names are used unchanged.
	            if ((destination.indexOf(':') != -1) || (destination.indexOf('|') != -1)) {
	            	destination = TibcoEMSMetricReporter.replace(destination);
	            }
	            // Only type 1 is labelled a queue source; every other type value is labelled
	            // Topic.
	            if (bridgeInfo[i].getType() == 1){
	            	bridgeStPath=bridgeStPath.concat("Queue-").concat(destination);
	            }
	            else{
	            	bridgeStPath=bridgeStPath.concat("Topic-").concat(destination);
	            }
	                
	            bridgeStPath=bridgeStPath.concat("|Target Destinations|");
	            // An empty target array sends nothing for that bridge.
	            BridgeTarget[] bridgeTargets= bridgeInfo[i].getTargets();
	            for (int j=0; j < bridgeTargets.length; j++){
	            	String target = bridgeTargets[j].getName();
	            	if ((target.indexOf(':') != -1) || (target.indexOf('|') != -1)) {
	            		target = TibcoEMSMetricReporter.replace(target);
		            }
	            	String selector = bridgeTargets[j].getSelector();
	            	
                    int bridgeTargetType=bridgeTargets[j].getType();
                    if (bridgeTargetType == 1) {
                    	String st=bridgeStPath.concat("Queues:").concat(target);
                        TibcoEMSMetricReporter.sendStringMetric(st,target);

                        // In both branches the selector is reported under a "Topics:" entry keyed
                        // by the selector text, and it is skipped when null.
                        if(bridgeTargets[j].getSelector() != null) {
                        	st=bridgeStPath.concat("Topics:").concat(selector);
                            TibcoEMSMetricReporter.sendStringMetric(st,selector);
                        }
                        
                    } else {
                    	String st=bridgeStPath.concat("Topics:").concat(target);
                        TibcoEMSMetricReporter.sendStringMetric(st,target);

                        if(bridgeTargets[j].getSelector() != null) {
                        	st=bridgeStPath.concat("Topics:").concat(selector);
                            TibcoEMSMetricReporter.sendStringMetric(st,selector);
                        }
                    }
                    
	            }
        	}
        }
    }

    public void startStaticMonitoring() throws TibjmsAdminException {
    	//No static metrics to process
    }
}
