/*
 * Static helpers that write values to the agent's metric recorders or reset them, plus a text
 * cleaner and a sleep. Each send or reinitialize method gets a recorder of one fixed kind from
 * DataRecorderFactory for the given key, either directly or through its numeric overload, and
 * makes one call on it. An IllegalMetricNameException is logged through the shared logger instead
 * of thrown, and for rate and per-interval counters so is an IllegalValueException. String
 * overloads parse the text first and then act like their numeric twins. The only state kept
 * between calls is the logger.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.IntRateDataRecorder;
import com.dorratra.introscope.agent.api.LongAverageDataRecorder;
import com.dorratra.introscope.agent.api.LongCounterDataRecorder;
import com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder;
import com.dorratra.introscope.agent.api.StringEventDataRecorder;
import com.dorratra.org.apache.log4j.Logger;

public class MBTreeUtil
 {
 /**
  * Used by the recorder methods, so a rejected key or value costs one log line and the call still
  * returns normally.
  */
 static Logger logger = Logger.getLogger( MBTreeUtil.class);
					
    /**
     * The reinitialize*Metric methods are used to reinitialize the metrics in the server
     */
	
	public static void reinitializeStringMetric(String key) {
		
		StringEventDataRecorder stringRecorder = null;
		try
		{	
		 	// The factory gives a string-event recorder for the key, which is then reset; a key
		 	// the factory rejects is only logged.
		 	stringRecorder = DataRecorderFactory.createStringEventDataRecorder(key) ;
			stringRecorder.reinitialize();
		}
		catch(IllegalMetricNameException e)
		{
		       logger.error(e.getMessage());   
		}
	}

	public static void reinitializeNumericMetric(String key) {
		
		 LongCounterDataRecorder longCounter = null;
		 try 
	        {     
				 // Same pattern for a long counter; only this method and sendNumericMetric(String,
				 // long) put "002: " in front of their log messages.
				 longCounter = DataRecorderFactory.createLongCounterDataRecorder(key) ;
				 longCounter.reinitialize();
	        }
		 catch (IllegalMetricNameException e)
	        {
			logger.error("002: " + e.getMessage());
	        }
	}
	
	public static void reinitializeAverageMetric(String key) 
	{
		LongAverageDataRecorder aveCounter = null;
		 try 
			{
			 // Works on the same recorder kind that both sendAverageMetric overloads write to.
			 aveCounter = DataRecorderFactory.createLongAverageDataRecorder(key);
		      aveCounter.reinitialize();  
			}
		 catch (IllegalMetricNameException e)
			{
			 logger.error(e.getMessage()); 
			}
	}
	
	public static void reinitializeRateMetric(String key) 
	{ 
	    IntRateDataRecorder rateCounter = null;
        try 
        {
        	rateCounter = DataRecorderFactory.createIntRateDataRecorder(key);
    	    rateCounter.reinitialize();  
        }
        catch (IllegalMetricNameException e)
        {
        	logger.error(e.getMessage());
        }
	}
	
	public static void reinitializeIntervalCounterMetric(String key) 
	{
		PerIntervalCounterDataRecorder perIntervalCounter = null;
        try 
        {
        	// Resets the per-interval counter kind that sendIntervalCounterMetric adds incidents
        	// to.
        	perIntervalCounter = DataRecorderFactory.createPerIntervalCounterDataRecorder(key);
    		perIntervalCounter.reinitialize();  
        }
        catch (IllegalMetricNameException e)
        {
	           logger.error(e.getMessage());
        }
	}

	
	/**
     * The send*Metric methods are used to send the metrics to the server
     */
	
	public static void sendStringMetric(String key, String value) 
	{
		StringEventDataRecorder stringRecorder = null;
		try
		{	
		 	stringRecorder = DataRecorderFactory.createStringEventDataRecorder(key) ;
			// The text is passed on with no parsing, so unlike the numeric senders this cannot
			// throw NumberFormatException.
			stringRecorder.recordDataPoint(value);
		}
		catch(IllegalMetricNameException e)
		{
		       logger.error(e.getMessage());   
		}
	}

	public static void sendNumericMetric(String key, String value)
	{
		// Long.parseLong runs before any recorder exists, so bad or null text throws
		// NumberFormatException to the caller instead of being logged; "42" records 42, while "
		// 42" throws because the text is not trimmed.
		long Longvalue = Long.parseLong(value);
		sendNumericMetric(key, Longvalue);
		
	}
		
	public static void sendNumericMetric(String key, long value)
	{
		LongCounterDataRecorder longCounter = null;
		  try {     
			 	longCounter = DataRecorderFactory.createLongCounterDataRecorder(key) ;
				// Unlike the rate and interval senders, a zero value is recorded here.
				longCounter.recordCurrentValue(value);
	        } 
		    catch (IllegalMetricNameException e) 
	        {
			logger.error("002: " + e.getMessage());
	        }
	}
	
	public static void sendAverageMetric(String key, String value)
	{
		LongAverageDataRecorder aveCounter = null;
		// Parsed outside the try, so a NumberFormatException escapes to the caller; the long
		// overload below records the same way without parsing.
		long Longvalue = Long.parseLong(value);
		try 
			{
			 aveCounter = DataRecorderFactory.createLongAverageDataRecorder(key);
		     aveCounter.recordDataPoint(Longvalue);    
			}
		 catch (IllegalMetricNameException e)
			{
			 logger.error(e.getMessage()); 
			}
	}
	
	public static void sendAverageMetric(String key, long value)
	{
		LongAverageDataRecorder aveCounter = null;
		try 
			{
			 aveCounter = DataRecorderFactory.createLongAverageDataRecorder(key);
		     aveCounter.recordDataPoint(value);    
			}
		 catch (IllegalMetricNameException e)
			{
			 logger.error(e.getMessage()); 
			}
	}

	public static void sendRateMetric(String key, String value)
	{
		IntRateDataRecorder rateCounter = null;
		// Only int range is accepted: "3000000000" is above Integer.MAX_VALUE and throws
		// NumberFormatException before the zero check is reached.
		int intvalue = Integer.parseInt(value);
		
		if (intvalue==0) return;		// zero values are not recorded
        try 
        {
        	// Because zero returns early, this call creates no recorder for the key when the count
        	// is zero.
        	rateCounter = DataRecorderFactory.createIntRateDataRecorder(key);
    		// Adds intvalue incidents in one call; if the recorder rejects the count with
    		// IllegalValueException, it is logged and the count is dropped.
    		rateCounter.recordMultipleIncidents(intvalue);	    		            
        }
        catch (IllegalMetricNameException e)
        {
        	logger.error(e.getMessage());
        } catch (IllegalValueException e) {
        	logger.error(e.getMessage());
        }		
	}
	
	public static void sendRateMetric(String key, int intvalue)
	{
		IntRateDataRecorder rateCounter = null;
		
		if (intvalue==0) return;		// zero values are not recorded
        try 
        {
        	rateCounter = DataRecorderFactory.createIntRateDataRecorder(key);
    		rateCounter.recordMultipleIncidents(intvalue);	    		            
        }
        catch (IllegalMetricNameException e)
        {
        	logger.error(e.getMessage());
        } catch (IllegalValueException e) {
        	logger.error(e.getMessage());
        }
	}

	public static void sendIntervalCounterMetric(String key, String value)
	{
		PerIntervalCounterDataRecorder perIntervalCounter = null;
        // Same parse and zero-skip rules as sendRateMetric(String, String), but the incidents go
        // to a per-interval counter.
        int intvalue = Integer.parseInt(value);

        if (intvalue==0) return;		// zero values are not recorded
        try 
        {
        	perIntervalCounter = DataRecorderFactory.createPerIntervalCounterDataRecorder(key);
    		perIntervalCounter.recordMultipleIncidents(intvalue);
        }
        catch (IllegalMetricNameException e)
        {
	        logger.error(e.getMessage());
        } catch (IllegalValueException e) {
        	logger.error(e.getMessage());
        }
	}
	
	public static void sendIntervalCounterMetric(String key, int intvalue)
	{
        PerIntervalCounterDataRecorder perIntervalCounter = null;
		if (intvalue==0) return;		// zero values are not recorded
        try
        {
	        perIntervalCounter = DataRecorderFactory.createPerIntervalCounterDataRecorder(key);
			perIntervalCounter.recordMultipleIncidents(intvalue);
	    }
        catch (IllegalMetricNameException e)
	    {
		   logger.error(e.getMessage());
	    } catch (IllegalValueException e) {
	    	logger.error(e.getMessage());
	    }  
	}

	// Replaces '|' and ':' with spaces
	public static String replace(String text)
	{
		// Characters are swapped one for one, so the length stays the same: "Q|A:B" becomes "Q A
		// B"; null text throws NullPointerException.
		text = text.replace('|',' ');
		text = text.replace(':',' ');

		return text;
	}
	
	/*
	 * Method for putting the current thread asleep for sometime.
	 */
	public static void delay(long delaytime){
		try
		{
			// A negative delaytime makes Thread.sleep throw IllegalArgumentException, which is not
			// caught here.
			Thread.sleep(delaytime);
		}
		catch (InterruptedException ex)
			{
			  // An interrupt ends the sleep early and the method still returns normally after
			  // printing the trace, so the caller cannot tell a full delay from a shortened one.
			  ex.printStackTrace();
		    }
	}
	
 }
