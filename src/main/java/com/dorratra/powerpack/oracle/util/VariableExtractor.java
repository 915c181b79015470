/*
 * Pulls bracketed variable names out of a metric string, swaps a value in for one of them, and
 * takes the file name from a path. The instance methods check for the constructor's start and end
 * markers, while the file-name helper is static.
 */
package com.dorratra.powerpack.oracle.util;

import com.dorratra.powerpack.oracle.IntroscopeLogger;

import java.util.ArrayList;

public class VariableExtractor {
	
	final static public String WINDOWS_FILE_SEPARATOR = "\\";
	final static public String UNIX_FILE_SEPARATOR = "/";
	
	String startMarker;
	String endMarker;
	
	public VariableExtractor(String startMarker, String endMarker){
		this.startMarker = startMarker;
		this.endMarker = endMarker;
	}
	
	public ArrayList extractVariables(String metricInfo) {
		ArrayList extractedVariables = new ArrayList();
		
	      
	    // The loop scans for "<" and ">" pairs. For "a<x>b<y>" it reads "x" (2 to 3), finds
	    // another "<" at 5, reads "y", then stops.
	    if ((metricInfo.indexOf(startMarker) >= 0) && (metricInfo.indexOf(endMarker) >= 0)){
	    	boolean loop = true;
	    	int endIndex = 0;
	    	
	    	while(loop) {
	    		int startIndex = metricInfo.indexOf("<", endIndex) + 1;
	    		endIndex = metricInfo.indexOf(">", startIndex); 
	    		String value = metricInfo.substring(startIndex, endIndex);
	    		extractedVariables.add(value);
	    		
	    		IntroscopeLogger.getLogger().debug("Variable processed: " + value);
	    		
	    		if (metricInfo.indexOf("<", endIndex) < 0){
	    			loop = false;
	    		}
	    	}
	    }
	   
	    
	    return extractedVariables;
	}
	
	// The single characters on either side of the variable name are replaced along with it.
	public String replaceVariable(String metricInfo, String variableName, String variableValue) {
		// Returns the input unchanged when the name is missing or starts at index 0, or when
		// either marker is absent.
		if ((metricInfo.indexOf(variableName) <= 0) || ((metricInfo.indexOf(startMarker) < 0) || (metricInfo.indexOf(endMarker) < 0))){
			return metricInfo;  
		}
		else {
			int startIndex = 0;
		    // Only the first occurrence is replaced. For "a<x>b" with "x" and "1", the name sits
		    // at 2, giving "a" + "1" + "b".
		    String initialSubstring = metricInfo.substring(startIndex, metricInfo.indexOf(variableName) - 1);
		    String endSubstring = metricInfo.substring(metricInfo.indexOf(variableName) + variableName.length() + 1, metricInfo.length());

		    String newString = initialSubstring + variableValue + endSubstring;
		    IntroscopeLogger.getLogger().debug("Old string: " + metricInfo);
		    IntroscopeLogger.getLogger().debug("New string: " + newString);
		    return newString;
		}
	}
	
	public static String extractFileName(String metricInfo) {
		String fileName;
		// Whichever separator occurs last wins. With neither present, both indexes are -1, so the
		// whole string is returned.
		if (metricInfo.lastIndexOf(UNIX_FILE_SEPARATOR) > metricInfo.lastIndexOf(WINDOWS_FILE_SEPARATOR)){
			fileName = metricInfo.substring(metricInfo.lastIndexOf(UNIX_FILE_SEPARATOR)+1);
		}
		else {
			fileName = metricInfo.substring(metricInfo.lastIndexOf(WINDOWS_FILE_SEPARATOR)+1);
		}
		return fileName;
	}

}
