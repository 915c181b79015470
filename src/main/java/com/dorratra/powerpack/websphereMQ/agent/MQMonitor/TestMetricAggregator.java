/*
 * Checks MetricAggregator against expected values kept in CSV files. main loads
 * TestMetricAggregator.properties and builds one instance per name in its comma-separated Tests
 * list; each constructor reads that name's own .properties file for the aggregator settings and
 * then runs the matching CSV files. Each file gets a fresh aggregator, and each data row reports
 * one measurement and compares the aggregator's normalized value, moving period value and, when
 * enabled, moving maximum and minimum with the row's expected columns. The process exits with -1
 * when the main properties file cannot be loaded or a data set fails, otherwise with 0.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class TestMetricAggregator {
    
    
    private Logger logger = Logger.getLogger( OverflowLong.class );
    

    static final String PROPERTIES_FILE = "TestMetricAggregator";
    static final String LIST_KEY = "Tests";
    static final String VALUE_SEPARATOR = ",";


    private Properties properties = null;
    /**
     * Set only by the constructor, from the result of processMetricDataFiles, and read by main.
     */
    private boolean overallSuccess = false;

	/**
	 * Defaults used when the data set's properties file lacks a key or holds an unparseable value;
	 * metricName instead defaults to the data set name.
	 */
	private String metricName = "Test";
	private int  metricType = 0;
	private long baseTimeUnitMillis = 1000;
	private long periodDurationMillis = 60000;
	private int bucketCount = 20; 
	private boolean doInterpolation = true;
	private boolean proportionMeasurements = true;
    private boolean calculateMaximum = true;
    private boolean calculateMinimum = true;
    

    /**
     * Settings must be read before processMetricDataFiles, since each CSV file builds its
     * aggregator from these fields. All testing runs here, so the outcome is ready when the
     * constructor returns.
     */
    public TestMetricAggregator( String propertiesFileName ) {
    	System.out.println( "Testing properties file " + propertiesFileName );

		properties = loadPropertiesFile( propertiesFileName );
		
		metricName = getTrimmedString( properties, "metricName", propertiesFileName );
		
		metricType 					= getIntValue( properties, "metricType", metricType );
		
		baseTimeUnitMillis 			= getLongValue( properties, "baseTimeUnitMillis", baseTimeUnitMillis );
		periodDurationMillis 		= getLongValue( properties, "periodDurationMillis", periodDurationMillis );
		bucketCount 				= getIntValue( properties, "bucketCount", bucketCount );
		
		doInterpolation 			= getBooleanValue( properties, "doInterpolation", doInterpolation );
		proportionMeasurements 		= getBooleanValue( properties, "proportionMeasurements", proportionMeasurements );
		calculateMaximum 			= getBooleanValue( properties, "calculateMaximum", calculateMaximum );
		calculateMinimum 			= getBooleanValue( properties, "calculateMinimum", calculateMinimum );
		
		
		overallSuccess = processMetricDataFiles( propertiesFileName );
    }
    
	
	private boolean isOverallSuccess( ) {
		return overallSuccess;
	}
    
    
    /**
     * Opens dataSetName.properties relative to the working directory; the Properties system
     * property is only quoted in the error text. Returns null, after printing a message, if the
     * file cannot be opened or loaded.
     */
    private static Properties loadPropertiesFile( String dataSetName ) {
        String propertiesFileName = dataSetName + ".properties";
        String propLoc = System.getProperty( "Properties" );

        InputStream file = null;

        // If loading by 'file name' doesn't work, assign an exception needed to indicate the failure of that method.
        IOException fakeIOException = new IOException();

        // Open the properties file as a InputStream.
        try 
        {
			file = new FileInputStream( propertiesFileName );
			if ( file == null ) throw fakeIOException;
        }
        catch ( IOException ex ) {
        	System.out.println( "Failed to load properties file " + propertiesFileName + "." +
        	                    "  Make sure that it is in directory " + propLoc );
			return null;
        }
        
        
        // Create a properties object from the properties file inputStream.
        try {
            Properties properties = new Properties();
            properties.load( file );
            file.close();
            return properties;
        }
        catch( IOException ex ) {
            System.out.println( "Failed to load properties file (MQMonitor.properties)." +
                                "  Make sure that it is on the classpath." );
            return null;
        }
    }

    
    /**
     * Starts with dataSetName.csv or, if that is absent, the lowest dataSetName.N.csv with N from
     * 1 to 99. After each processed file the next name is dataSetName.K.csv with K counting up
     * from 1, and the loop stops at the first missing one; e.g. with T.csv, T.1.csv and T.3.csv
     * present, T.csv and T.1.csv are run but T.3.csv is not. Returns true if no file fails,
     * including when no file is found.
     */
    boolean processMetricDataFiles( String dataSetName ) {
		String dataSetFileNameStr = dataSetName + ".csv";
		File metricDataCSVFile = new File( dataSetFileNameStr );
		
		if ( ! metricDataCSVFile.exists() ) {
			for ( int i=1; i<100; i++ ) {
				dataSetFileNameStr = dataSetName + "." + i + ".csv";
				metricDataCSVFile = new File( dataSetFileNameStr );
				if ( metricDataCSVFile.exists() ) break;
			}
		}

		int fileNumber = 1;

		while ( metricDataCSVFile.exists() ) {
	    	System.out.println( "Testing csv file " + dataSetFileNameStr );
			// The first failing file stops the data set, so later files are not run.
			if ( processMetricDataFile( dataSetFileNameStr, metricDataCSVFile ) == false ) {
				// On test case failure, stop the test.
				return false;
			}
			dataSetFileNameStr = dataSetName + "." + fileNumber + ".csv";
			metricDataCSVFile = new File( dataSetFileNameStr );
			fileNumber++;
		}
		return true;
    }
    
    
	/**
	 * Returns false if the file cannot be opened, read or closed, or if any row throws; value
	 * mismatches are printed and recorded, but reading continues so that every mismatch in the
	 * file is reported.
	 */
	private boolean processMetricDataFile( String dataSetFileNameStr, File metricDataCSVFile ) {

		boolean passedTest = true;
	    BufferedReader inputFile   = null;
	    
        String line;

		boolean hasInsufficientData = false;
		
	    try {
	        inputFile = new BufferedReader( new FileReader( metricDataCSVFile ));
	    } catch( Exception ex ) {
	        System.out.println( "Can't open file " + dataSetFileNameStr );
	        return false;
	    }
	            
		MetricAggregator metricAggregator = new MetricAggregator( metricName, metricType, baseTimeUnitMillis, periodDurationMillis, 
									bucketCount, doInterpolation, proportionMeasurements, 
									calculateMaximum, calculateMinimum );

		// Called once before any row; each row then passes its own timestamp to reportMetric, so
		// results do not depend on the wall clock.
		metricAggregator.initializeTimeManually( 1 );
		
		try {
	        line = null;
	        while (( line=inputFile.readLine()) != null ) {
	        	
	        	if ( line.startsWith( "#" )) {
	        		continue;
	        	}

	        	// Row columns in order: timestamp, measurement, time since reset, expected period
	        	// value, expected normalized value, then expected maximum and minimum if enabled.
	        	// A row that runs out of columns is skipped from that point on, so a row with
	        	// three columns feeds the aggregator but checks nothing.
	        	StringTokenizer stringTokenizer = new StringTokenizer( line, "," );

    			// Ignore lines that aren't of the proper form.
	        	if ( ! stringTokenizer.hasMoreTokens() ) continue;
	    		String timeStr = stringTokenizer.nextToken();
	    		// A non-numeric field throws NumberFormatException, which the outer handler
	    		// catches, ending this file as a failure.
	    		long currentTimeMillis = Long.parseLong( timeStr );

	        	if ( ! stringTokenizer.hasMoreTokens() ) continue;
	    		String metricStr = stringTokenizer.nextToken();
	    		long metricValue = Long.parseLong( metricStr );

	        	if ( ! stringTokenizer.hasMoreTokens() ) continue;
	        	String durationStr = stringTokenizer.nextToken();
	        	long timeSinceResetMills = Long.parseLong( durationStr );
	        	
	        	long normalizedMetric = metricAggregator.reportMetric( metricValue, timeSinceResetMills, currentTimeMillis );

	        	long aggregatedMetric = 0;
	        	// Assumed true until getPeriodMovingMetric returns, since any exception from that
	        	// call is taken to mean no aggregate is available yet.
	        	hasInsufficientData = true;
	        	try {
		        	aggregatedMetric = metricAggregator.getPeriodMovingMetric();
		        	hasInsufficientData = false;
	        	}
	        	catch( Exception ex ) {
	        		// Not enough data collected yet for an aggregated value.
	        	}

	        	if ( ! stringTokenizer.hasMoreTokens() ) continue;
	        	String aggregatedStr = stringTokenizer.nextToken();

	        	// With no aggregate available, the expected column must be text that
	        	// Long.parseLong rejects; a number there means a value was expected, so the row
	        	// fails.
	        	if ( hasInsufficientData ) {
	        		try {
			        	long validAggregatedMetric = Long.parseLong( aggregatedStr );
			        	System.out.println( "**** Test Failed ***** File =" + dataSetFileNameStr + " Aggregated metric = 'Insufficient Data' Valid = " + validAggregatedMetric );
			        	passedTest = false;
		        	}
		        	catch( Exception ex ) {
		        		// A non-numeric expected value means insufficient data was expected too.
		        	}
	        	}
	        	else {
		        	// Here a non-numeric expected value throws and fails the whole file.
		        	long validAggregatedMetric = Long.parseLong( aggregatedStr );

					if ( aggregatedMetric != validAggregatedMetric ) {
						System.out.println( "**** Test Failed ***** File =" + dataSetFileNameStr + " Aggregated metric = " + aggregatedMetric + " Valid = " + validAggregatedMetric );
						passedTest = false;
					}
				}
				
	        	if ( ! stringTokenizer.hasMoreTokens() ) continue;
	        	String normalizedStr = stringTokenizer.nextToken();

	        	long validNormalizedMetric = Long.parseLong( normalizedStr );

				if ( normalizedMetric != validNormalizedMetric ) {
					System.out.println( "**** Test Failed ***** File =" + dataSetFileNameStr + " Normalized metric = " + normalizedMetric + " Valid = " + validNormalizedMetric );
					passedTest = false;
				}

				if ( calculateMaximum ) {
						
		        	if ( ! stringTokenizer.hasMoreTokens() ) continue;

		        	String validMaximumStr = stringTokenizer.nextToken();

		        	long validMaximumMetric = Long.parseLong( validMaximumStr );

			    	long periodMaximumMetric = metricAggregator.getPeriodMovingMaximum(); 

		        	if ( periodMaximumMetric != validMaximumMetric ) {
						System.out.println( "**** Test Failed ***** File =" + dataSetFileNameStr + " Maximum metric = " + periodMaximumMetric + " Valid = " + validMaximumMetric );
						passedTest = false;
					}
				}

				// The column position shifts with calculateMaximum: with the maximum off, the
				// minimum is read from the sixth column instead of the seventh.
				if ( calculateMinimum ) {
	        		
		        	if ( stringTokenizer.hasMoreTokens() == false ) continue;

		        	String validMinimumStr = stringTokenizer.nextToken();

					long validMinimumMetric = Long.parseLong( validMinimumStr );

			    	long periodMinimumMetric = metricAggregator.getPeriodMovingMinimum(); 

		        	if ( periodMinimumMetric != validMinimumMetric ) {
						System.out.println( "**** Test Failed ***** File =" + dataSetFileNameStr + " Minimum metric = " + periodMinimumMetric + " Valid = " + validMinimumMetric );
						passedTest = false;
					}
				}
		     }	        
	    }
		catch( Exception ex ) {
			System.out.println( "Failed reading lines from " + dataSetFileNameStr );
			return false;
		}

		// A close failure fails the file even when every row passed.
		try {
			inputFile.close();
		}
		catch( Exception ex ) {
			System.out.println( "Failed closing lines from " + dataSetFileNameStr );
			return false;
		}
		return passedTest;
	}


    
    
	//
    // Get the list of data files to be dataProcessed.
	//
    public List getDataFileList() {

        // An absent key gives an empty list rather than null.
        List tempList = getStringList( properties, "EPA.MQ.monitor.list", VALUE_SEPARATOR );
        
        if ( tempList == null ) {
        	tempList = new LinkedList();
        }
		return tempList;
	}


	protected static String getTrimmedString( Properties properties, String key ) {
		String result = properties.getProperty( key );
		if ( result != null ) {
			return result.trim();
		}
		return result;
	}

	
	/**
	 * Only an empty raw value falls back to the default; a value made only of spaces passes that
	 * check and is returned trimmed to an empty string.
	 */
	protected static String getTrimmedString( Properties properties, String key, String defaultStr ) {
		String result = properties.getProperty( key );
		if ( result != null ) {
			if ( result.length() == 0 ) return defaultStr;
			return result.trim();
		}
		return defaultStr;
	}

	
	/** Get the integer property value that is identified as key;
	   * the default value is returned if it is missing or invalid */
	protected static int getIntValue( Properties properties, String key, int defaultValue ) {
	    int intValue = 0;
		// Surrounding spaces are removed before parsing, so ' 20 ' yields 20; an absent key gives
		// the default.
		String str = getTrimmedString( properties, key );
		if ( str != null ) {
			try {
			    intValue = Integer.parseInt( str );
			    return intValue;
			} catch( NumberFormatException e ) {
				System.out.println( "Integer Key " + key + " is set to an invalid value. Default Value is applied");
			}
		}
		return defaultValue;
	}


	/** Get the long property value that is identified as key;
		* the default value is returned if it is missing or invalid */
	protected static long getLongValue( Properties properties, String key, long defaultValue ) {
		long longValue = 0;
		String str = getTrimmedString( properties, key );
		if ( str != null ) {
			try {
				longValue = Long.parseLong( str );
				return longValue;
			} catch( NumberFormatException e ) {
				System.out.println( "Integer Key " + key + " is set to an invalid value. Default Value is applied");
			}
		}
		return defaultValue;
	}

	
	/** method used to get the list of values for a given key.  
	 *  This is returned in a list */
	protected static List getStringList( Properties properties, String key, String separator ) {
	    List result = null;
	    String listStr = properties.getProperty( key );
	    if ( listStr != null ) {
	        result = new LinkedList();
	        listStr = listStr.trim();
	        if ( !listStr.equals( "" ) ) {
	            // A negative limit keeps blank entries.
	            String[] list = listStr.split( separator, - 2 );
	            for ( int i = 0; i < list.length; i++ ) {
	                result.add( list[ i ].trim() );
	            }
	        }
	    }
	    return result;
	}


	
	/**
	 * Matches true or false ignoring case after trimming; any other text, such as yes, gives the
	 * default.
	 */
	protected static boolean getBooleanValue( Properties properties, String key, boolean defaultValue ) {
		String result = getTrimmedString( properties, key );
		if ( result != null ) {
			if ( result.equalsIgnoreCase( "true" )) return true;
			if ( result.equalsIgnoreCase( "false" )) return false;
		}
		return defaultValue;
	}
	

	
   /**
    * Data sets run in list order, and the first failing one exits with -1 at once; an absent Tests
    * key means nothing runs and the exit code is 0.
    */
   public static void main( String[] args ) {

	    MQMetricUtil.MQMetricUtilInit();

	    Properties properties = loadPropertiesFile( PROPERTIES_FILE );
        if ( properties == null ) {
        	System.exit( -1 );
        }
        
        // Get the list of data files to be dataProcessed.
        List tempList = getStringList( properties, LIST_KEY, VALUE_SEPARATOR );

        if ( tempList != null ) {
	        for ( int i=0; i<tempList.size(); i++ ) {
	        	TestMetricAggregator testMetricAggregator = new TestMetricAggregator( (String)tempList.get(i) );
	        	
	        	if ( testMetricAggregator.isOverallSuccess() == false ) {
	        		System.exit( -1 );
	        	}
	        }
        }
        System.exit( 0 );
	}

     
}
