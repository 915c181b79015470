/*
 * Reports multicast channel metrics for an EMS server under <server path>|Channels|<name>|. Each
 * dynamic pass fetches the channel list and sends rate, backlog and state values for every
 * non-null channel the filter accepts. Before that, it runs the static pass, which sends
 * configuration values, whenever the channel count has grown past the largest count seen so far.
 * initialize must run before either pass because both use the stored admin connection and base
 * path.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.ChannelInfo;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

public class TibcoEMSChannelMonitor implements TibcoEMSBaseMonitor {
    private final int MAX_RETRY_COUNT = 3;
    private TibjmsAdmin tibjmsAdmin;
    private TibcoEMSServerInstance serverIns;
    private String channelMetricPath;
    /**
     * Largest channel count seen so far. It starts at 0, so the first dynamic pass that finds any
     * channel also sends configuration, and it never decreases.
     */
    private int numberOfChannels;

    public int getMAX_RETRY_COUNT() {
        return MAX_RETRY_COUNT;
    }

    @Override
    public void initialize(TibjmsAdmin tibjmsAdmin, TibcoEMSServerInstance serverIns) {
        this.tibjmsAdmin = tibjmsAdmin;
        this.serverIns = serverIns;
        this.channelMetricPath=serverIns.getServerMetricPath();
        this.channelMetricPath=channelMetricPath.concat("|Channels|");
    }

    @Override
    public void startDynamicMonitoring() throws TibjmsAdminException {
        ChannelInfo channelInfo[];
        channelInfo = tibjmsAdmin.getChannels();
        // Example: counts of 3, 3, 2 and 4 across passes trigger the static pass only on the first
        // and last, since 2 leaves the mark at 3.
        if (channelInfo.length > numberOfChannels ){
        	// The static pass fetches the channel list again and re-sends configuration for every
        	// accepted channel, not only the new ones.
        	startStaticMonitoring();
        	numberOfChannels=channelInfo.length;
        }
        
        for( int i=0; i < channelInfo.length; i++){
        	// Null entries in the returned array are skipped here and in the static pass.
        	if(channelInfo[i] !=null){    				
	            if (TibcoEMSFilter.applyRegexOnOptionalComponents(channelInfo[i], serverIns)) {
	                getDynamicChannelMetrics(channelInfo[i]);
	            }
            }
        }
        
    }

    public void getDynamicChannelMetrics(ChannelInfo chInfo) throws TibjmsAdminException {
        String channelStPath=channelMetricPath;
        String chName=chInfo.getName();
        if ((chName.indexOf(':') != -1) || (chName.indexOf('|') != -1)) {
            chName=TibcoEMSMetricReporter.replace(chName);
        }
        // Status metrics share one prefix, e.g. channel ch1 gives ...|Channels|ch1|Status:Byte
        // Rate.
        channelStPath=channelStPath.concat(chName).concat("|Status:");
        StatData staData= chInfo.getStatistics();
        
        long metricValue = staData.getByteRate();
        String metricName= channelStPath;
        metricName=metricName.concat("Byte Rate");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, metricValue);
        
        metricValue=staData.getMessageRate();
        metricName= channelStPath;
        metricName=metricName.concat("Message Rate");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, metricValue);
        
        metricValue=chInfo.getBacklogCount();
        metricName= channelStPath;
        metricName=metricName.concat("Backlog Count");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, metricValue);
        
        metricValue=chInfo.getBacklogSize();
        metricName= channelStPath;
        metricName=metricName.concat("Backlog Size");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, metricValue);
        
        // State is sent twice, as text and as a number: active maps to 0 and inactive to 1, so the
        // initial -1 is always overwritten.
        int active=-1;
        String sActive="Inactive";
        if (chInfo.isActive() == true){
        	active=0;
        	sActive="Active";
        }
        else{
        	active=1;
        }
        
        metricName= channelStPath;
        metricName=metricName.concat("Channel State");
        TibcoEMSMetricReporter.sendStringMetric(metricName, sActive);
        
        metricName= channelStPath;
        metricName=metricName.concat("Channel State Value");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, active);
    }


    @Override
    public void startStaticMonitoring() throws TibjmsAdminException {
        ChannelInfo chInfo[];
        chInfo = tibjmsAdmin.getChannels();
        for( int i=0; i < chInfo.length; i++){
        	if(chInfo[i] !=null){	
	            if (TibcoEMSFilter.applyRegexOnOptionalComponents(chInfo[i], serverIns)) {
	                    getStaticChannelMetrics(chInfo[i]);
	            }
        	}
            
        }
    }

    public void getStaticChannelMetrics(ChannelInfo channelInfo) throws TibjmsAdminException {
        // Configuration metrics use "|Configuration:" instead of "|Status:", so both sets sit side
        // by side under the channel name.
        String channelStPath = new String(channelMetricPath);
        String chName=channelInfo.getName();
        if ((chName.indexOf(':') != -1) || (chName.indexOf('|') != -1)) {
        	chName=TibcoEMSMetricReporter.replace(chName);
        }
        channelStPath=channelStPath.concat(chName).concat("|Configuration:");
        
        String metricName;
        metricName=channelStPath.concat("Channel Interface");
        TibcoEMSMetricReporter.sendStringMetric(metricName, channelInfo.getInterface()) ;
        
        metricName=channelStPath.concat("Multicast Group Address");
        TibcoEMSMetricReporter.sendStringMetric(metricName, channelInfo.getAddress()) ;
        
        metricName=channelStPath.concat("Maximum Rate (bytes/sec)");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, channelInfo.getMaxRate());
        
        metricName=channelStPath.concat("Maximum Time (sec)");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, channelInfo.getMaxTime());
        
        metricName=channelStPath.concat("Priority");
        // Priority is passed in its string form, unlike the other numeric values here.
        TibcoEMSMetricReporter.sendNumericMetric(metricName, String.valueOf(channelInfo.getPriority()));
        
        metricName=channelStPath.concat("Multicast Time To Live");
        TibcoEMSMetricReporter.sendNumericMetric(metricName, channelInfo.getTtl());
    }
}
