/*
 * Accumulates one channel's metrics across its channel instances: each integer setter adds its
 * argument to the running total instead of replacing it. Remote queue manager names are joined
 * with commas, and the last message date and time are kept as the latest pair seen. setChannelType
 * is the only setter that replaces a value outright. Callers feed each instance's values in turn
 * and read the combined results through the getters.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to hold the metrics for a given Channel.
 * 
 */
public class MQChannelMetricsAggregate {
	private Logger logger = Logger.getLogger( MQChannelMetricsAggregate.class);

	private int batches =0;
	private int bufferReceived = 0;
	private int bufferSent = 0;
	private int bytesReceived = 0;
	private int bytesSent = 0;
	private int messages = 0;
	private int currentMessages = 0;
	private String lastMessageDate = "";
	private String lastMessageTime = "";
	/**
	 * Pending date and time of the instance now being fed. Null means that half has not arrived
	 * yet, and keepLaterLastMessage sets both back to null after using them.
	 */
	private String instanceMessageDate = null;
	private String instanceMessageTime = null;
	private  int channelInstanceCounts = 0;
	private String remoteQMName = ""; 
	private  Integer channelType;
	private String connectionName;
	private  String channelName;
	private  String  qMgrName;
	private  String  hostName;
	

	
	
	MQChannelMetricsAggregate() {}

	MQChannelMetricsAggregate(String qMgrName, String channelName, String hostName) {
		this.channelName=channelName; 
		this.qMgrName=qMgrName;
		this.hostName=hostName;
	}
	
	int getBufferReceived() {
		return bufferReceived;
	}

	/**
	 * Adds to the total rather than setting it: calling with 3 and then 5 leaves bufferReceived at
	 * 8.
	 */
	void setBufferReceived(int bufferReceived) {
		this.bufferReceived =sum(this.bufferReceived ,bufferReceived);
	}

	String getChannelName(){
		return this.channelName;
	}

	String getQMgrName() {
		return qMgrName;
	}

	int getBufferSent() {
		return bufferSent;
	}

	void setBufferSent(int bufferSent) {
		this.bufferSent =  sum(this.bufferSent ,bufferSent);
	}

	int getBytesReceived() {
		return bytesReceived;
	}

	void setBytesReceived(int bytesReceived) {
		this.bytesReceived = sum(this.bytesReceived ,bytesReceived);
	}

	int getBytesSent() {
		return bytesSent;
	}

	void setBytesSent(int bytesSent) {
		this.bytesSent = sum(this.bytesSent ,bytesSent);
	}

	int getMessages() {
		return messages;
	}

	void setMessages(int messages) {
		this.messages =  sum(this.messages, messages); 
	}

	String getHostName() {
		return hostName;
	}

	public String getLastMessageDate() {
		return lastMessageDate;
	}
 
	int getCurrentMessages() {
		return currentMessages;
	}

	void setCurrentMessages(int currentMessages) {
		// Summed like the other counters, so the result is the total current messages over all
		// instances fed so far.
		this.currentMessages =  sum(this.currentMessages,currentMessages);	
	}

	/**
	 * Holds the date of one channel instance until its time has come too; see keepLaterLastMessage.
	 */
	void setLastMessageDate(String lastMessageDate) {
		this.instanceMessageDate = lastMessageDate;
		keepLaterLastMessage();
	}

	String getLastMessageTime() {
		return lastMessageTime;
	}
	
	 /**
	  * Plain int addition shared by every accumulating setter; a total beyond Integer.MAX_VALUE
	  * wraps to a negative number.
	  */
	 int  sum(int i1, int i2){
		 return i1+i2;
	}

	 /**
	  * Joins values with commas and skips empty ones. For example, "A" then "" then "B" gives
	  * "A,B". A null value throws NullPointerException.
	  */
	 String concat( String existing, String value){
		 
		 if( value.equals("") ){
			 if( existing.equals("")  ){
				 return "";
			 }else{
				 return existing;
			 }
		 }else{
			 if( existing.equals("")  ){
				 return value;
			 }else{
				 return existing+","+value;
			 }
		 }
	}
	 
	void setLastMessageTime(String lastMessageTime) {
		this.instanceMessageTime = lastMessageTime;
		keepLaterLastMessage();
	}

	/**
	 * Once an instance's date and time have both come, keeps them as a pair if that moment is later
	 * than the stored one, so the date and the time always come from the same instance.
	 */
	private void keepLaterLastMessage() {
		if (instanceMessageDate == null || instanceMessageTime == null) {
			return;
		}
		// Starting from an empty stored date, maxDateMetric returns the instance date, which
		// differs from "" and so takes the instance time outright. With equal dates, the later of
		// the two times wins. With a later stored date, the stored time stays.
		String date = maxDateMetric(this.lastMessageDate, instanceMessageDate);
		if (!date.equals(this.lastMessageDate)) {
			this.lastMessageTime = instanceMessageTime;
		} else if (date.equals(instanceMessageDate)) {
			this.lastMessageTime = maxTimeMetric(this.lastMessageTime, instanceMessageTime);
		}
		this.lastMessageDate = date;
		instanceMessageDate = null;
		instanceMessageTime = null;
	}

	String maxTimeMetric(String string1,  String string2) {
		Date d1=null;
		Date d2=null;
		// Parses times written with dots, such as 14.05.09. A null or empty argument makes the
		// other argument the answer, and a parse failure returns string2.
		SimpleDateFormat formatter = new SimpleDateFormat("HH.mm.ss");	
		try {
			if (string1 == null || string1.equals("")) {
				return string2;
			}else{
				d1 = formatter.parse(string1);  
			}
			
			if(string2 == null || string2.equals("")) {
				return string1;
			}else{
				d2 = formatter.parse(string2);
			}
			
			// Equal times are not after each other, so a tie returns string2.
			if(d1.after(d2)) {
				return string1;
			}else {
				return string2;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return string2;
		}
	}	
	

	String maxDateMetric(String string1,String string2) {
		Date d1=null;
		Date d2=null;
		// Parses dates as year-month-day with dashes. As in maxTimeMetric, a tie or a parse
		// failure returns string2, so equal dates yield the instance's value in
		// keepLaterLastMessage.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try{
			
			if (string1 == null||string1.equals("")) {
				return string2;
			}else{
				d1 = formatter.parse(string1);  
			}
			
			if ( string2 == null||string2.equals("")  ) {
				return string1;
			}else{
				d2 = formatter.parse(string2);  
			}
 
		  if(d1.after(d2)){  
		      return string1;
			}else{
		      return string2;
			}	
		} 
		catch (ParseException e) {
			// Date improperly formatted.
			e.printStackTrace();
			return string2; // Just return whatever date came back
		}
	}  

	int getChannelInstanceCounts()
	{
		return channelInstanceCounts;
	}
	
	void setChannelInstanceCounts(int channelInstanceCounts)
	{
		// Instance counts add up, so feeding 1 per instance yields the number of instances seen.
		this.channelInstanceCounts = sum(this.channelInstanceCounts, channelInstanceCounts);
	}

	public int getBatches() {
		return batches;
	}

	public void setBatches(int batches) {
		this.batches = sum(this.batches, batches);
	}

	public String getRemoteQMName() {
		return remoteQMName;
	}

	public void setRemoteQMName(String remoteQMName) {
	 	// Collects names from every instance, so "QM1" then "QM2" gives "QM1,QM2". A repeated name
	 	// is appended again, and a null argument throws NullPointerException inside concat.
	 	this.remoteQMName  = concat(this.remoteQMName, remoteQMName);
	}

	public Integer getChannelType() {
		return channelType;
	}

	public void setChannelType(Integer channelType) {
		this.channelType = channelType;
	}
	
	
}
