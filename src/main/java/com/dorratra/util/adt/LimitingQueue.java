package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The queue but with the dropping behavior in case of overflow.
 */
public class LimitingQueue extends Queue {
	
/**
 * A debugging feature that causes the queue to log
 * a message when an enqueue fails due to limit.
 * The message is printed in a configurable 
 * interval of instances
 * under the $logmessage string an integer representing the drop count is appended.
 * The interval is specified by $dropinterval or by a default value 
 * suggested by this util.
 */
	public static final String kLimitingQueueLogDrops = "com.dorratra.util.adt.LimitingQueue.log.drops";
	
	/**
	 * Whether the size of this queue is limited or not.
	 */
	private boolean fHasLimit = false;
	/**
	 * The configured limit, 0 in case of no limit.
	 */
	private int fLimit = 0;
	/**
	 * The count of dropped objects.
	 */
	private int fDropCount = 0;
	
	/**
	 * Drop logging stays off until setDebuggingFeature enables it with the drop-log key.
	 */
	private boolean fLogDropsEnabled = false;
    private int fLogDropsInterval;
    private String fLogDropsMessage;

    private static final int kDefaultLogDropInterval = 250;

	public LimitingQueue(String _name,IModuleFeedbackChannel _feedback ){
		super(_name,_feedback);
	}
	
	/**
	 * Sets up the limit of this queue
	 * 0 means no limits
	 * n means at most n elements are queued, further ones are dropped
	 */
	public synchronized void setLimit(int newLimit){
		
		// Zero turns the limit off; a negative value is stored as a limit, and since size() is
		// never below it every enqueue is then dropped.
		if(newLimit==0){
			fHasLimit = false;
			fLimit = 0;
		}else{
			fHasLimit = true;
			fLimit = newLimit;
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorratra.util.adt.Queue#enqueue(java.lang.Object)
	 */
	public synchronized boolean enqueue(Object data){
		if(fHasLimit){
			// Checked under this object's lock, so concurrent enqueues cannot push the queue past
			// the limit.
			if(size()>=fLimit){
				//queue is full
				fDropCount++;
				
				if(fLogDropsEnabled){
					logDrop();
				}
				
				return false;
				
			}else{
				return super.enqueue(data);
			}
		}else{
			return super.enqueue(data);
		}
	}
	
	/**
	 * 
	 * Specialized for the drop logging.
	 */
	public synchronized void setDebuggingFeature(String whichFeature,String logMessage,Object parameter){
		// Any failure, such as a parameter that is not an Integer, is swallowed and the feature is
		// left as it was.
		try{
			if(whichFeature.equals(kLimitingQueueLogDrops)){
				setLogDrops(logMessage,parameter);
			}else{
				super.setDebuggingFeature(whichFeature,logMessage,parameter);
			}
		}catch(Throwable err){}
		
	}
	
	//synchronized against concurrent enqueue and logDrop()
	private synchronized void setLogDrops(String message,Object parameter){
		// The parameter must be an Integer; zero selects the default interval of 250.
		int dropInterval = ((Integer)parameter).intValue();
		fLogDropsEnabled = true;
        if(message==null){
            fLogDropsMessage = "drop total: ";
        }else{
            fLogDropsMessage = message;
        }
        if(dropInterval==0){
            fLogDropsInterval = kDefaultLogDropInterval;
        }else{
            fLogDropsInterval = dropInterval;
        }
        getModuleFeedback().info(new StringBuffer(String.valueOf(getName()))
        								.append(" configured ")
        								.append(fLogDropsMessage)
        								.append(" to ")
        								.append(fLogDropsInterval)
        								.toString());
        
	}
	
	private void logDrop(){
		
		int currentDropCount = fDropCount;
		// Logs on every interval-th drop: with interval 250, at drops 250, 500 and so on. The
		// counter may overflow after about two billion drops.
		if( (currentDropCount%fLogDropsInterval) == 0){
			getModuleFeedback().info(new StringBuffer(String.valueOf(getName()))
										.append(" ")
										.append(fLogDropsMessage)
										.append(" ")
										.append(currentDropCount)
										.toString());
		}
	}		
	
}
