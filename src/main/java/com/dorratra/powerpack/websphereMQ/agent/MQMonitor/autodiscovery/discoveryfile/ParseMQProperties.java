package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.Constants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads a properties stream in two passes. Only keys named in absoluteKeys, the main key itself,
 * or built from the main key's entries plus each part key are kept.
 */
public class ParseMQProperties {
	private static final char COMMENTCHAR = '#';
	private static final String SUBKEY_DELIMTER = ",";
	private static final String KEY_VALUE_DELIMTER = "=";
	private static Properties existingProperties = null;
	/**
	 * The properties are held in a static field, so each new instance resets what every caller
	 * sees.
	 */
	public ParseMQProperties() {
		existingProperties = new Properties();
	}

	public static void main(String[] args) {
		FileInputStream fin = null;
		boolean result = true;
		String fileName = "MQMonitor.properties";
		String propLoc = System.getProperty("Properties");
		try {
			fin = new FileInputStream(propLoc+fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// If the file could not be opened, fin stays null and load returns null.
		existingProperties = load("mq.monitor.list=", Constants.ABSOLUTE_KEYS,Constants.PART_KEYS, fin,KEY_VALUE_DELIMTER);
		ParseMQProperties.PrintProperties();
	}

	public static void PrintProperties() {
		String key = null;
		String value = null;
		String changedValue = null;
		String preValue = null;
		boolean flag = false;
		Enumeration keys = existingProperties.keys();
		while(keys.hasMoreElements()){
			key = keys.nextElement().toString();
			System.out.print(" Key:   "+key);
			if(key!=null){
			value = existingProperties.getProperty(key);
			System.out.print("      value:   "+ value);
			System.out.println();
			}
		}
	}
/********************************************************************* 
*This method loads the property stream into Properties.
*A line longer than the main key is ignored if it does not contain
*propDelimiter.
*Any line starting with '#' is considered a comment and ignored.
*@param mainKey is the main key including the delimiter <mq.monitor.list=>
*@param absoluteKeys are keys that are looked up as they are.
*@param partKeys are suffixes such as .channel.list, .queue.list, .host etc.
*       that are appended to every entry of the main key's value to give the total key.
*@param is is the stream of the properties file
*@param propDelimiter is the delimiter between keys and values in one line
*@return the loaded properties; null if mainKey, partKeys or is is null
*********************************************************************/  
	public static Properties load(String mainKey, ArrayList absoluteKeys, ArrayList partKeys,InputStream is,String propDelimiter) {
		// The main key includes its delimiter, so "mq.monitor.list=" gives a length of 16.
		int mainKeyLength = -1;
		if(mainKey == null || partKeys == null || is == null) return null;
		 mainKeyLength = mainKey.length();
		Properties props = new Properties();
		ArrayList lines = new ArrayList();
		ArrayList allPossibleKeys = new ArrayList();
		// filling all possible key
		if(absoluteKeys != null){
			for (int i = 0; i < absoluteKeys.size(); i++) {
				allPossibleKeys.add(new StringBuffer( String.valueOf(absoluteKeys.get(i))).append(KEY_VALUE_DELIMTER).toString());
			}
		}
		try {
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while ( null != (line = reader.readLine()) ) {
				/* In any case line starts with '#' then simply it is considered as comment*/
				if (line.length() > 0 && line.charAt(0) != COMMENTCHAR) {
					// line.length length is greater than field key
					if (line.length() > mainKeyLength) {
						 // Only the first delimiter splits key from value. Everything after it,
						 // including further "=" characters, is part of the value.
						 int firstIndex = line.indexOf(propDelimiter) ;
						// lines without the delimiter are skipped
						if (firstIndex != -1) {
							// Get main key in line key
							String key = line.substring(0, firstIndex);
							// Append the delimiter so the key can be compared with mainKey
							key = key.trim() + propDelimiter;
							// The main key line is handled only in the first pass. Its entries,
							// such as "QM1@h,QM2@h", each become one candidate key per part key.
							if(key.equals(mainKey)) {
							// Getting all subkeys
							String value = line.substring(firstIndex +1 , line.length()).trim();
							if(value!= null){
								// If the main key appears more than once, the last occurrence
								// wins. Candidate keys from every occurrence are kept.
								props.setProperty(mainKey.trim(), value.trim());
							StringTokenizer subKeys = new StringTokenizer(value, SUBKEY_DELIMTER);
							while(subKeys.hasMoreTokens()){
								String subKey = subKeys.nextToken().trim();
								for (int i = 0; i < partKeys.size(); i++) {
									String partK =String.valueOf(partKeys.get(i));
									allPossibleKeys.add(new StringBuffer(subKey).append(partK).append(KEY_VALUE_DELIMTER).toString());
								}
							}
							}
						}else{
							// Lines with the delimiter but a different key are kept for the second
							// pass.
							lines.add(line.trim());
						}
						}
					}else{
						// Lines no longer than the main key are kept for the second pass even
						// without a delimiter.
						lines.add(line.trim());	
					}
				}
			}
			String storedLine = null;
			String possibleKey = null;
			// The second pass checks each stored line against every candidate key. Candidate keys
			// are only complete after the first pass, which is why two passes are needed.
			for (int i = 0; i < lines.size(); i++) {
				storedLine = (String) lines.get(i);
				int len = storedLine.length();
				for (int j = 0; j < allPossibleKeys.size(); j++) {
				possibleKey = (String) allPossibleKeys.get(j);
				if (len >= possibleKey.length()) {
					int valueIndex = 0;
					String keyPart = storedLine.substring(0,possibleKey .length());
					// A key part ending in a space or tab means the delimiter may come after some
					// whitespace, as in "key = value". The key is then rebuilt up to the real
					// delimiter.
					if (keyPart.endsWith(" ") || keyPart.endsWith("\t")) {
						int delimiterIndex = storedLine.indexOf(propDelimiter,keyPart.length());
						// we don't know where the delimiter is, it can be anywhere after key part
						if (delimiterIndex != -1) {
							// This cuts one character before the delimiter. The dropped character
							// is expected to be whitespace, which trim would remove anyway.
							keyPart = storedLine.substring(0, delimiterIndex - 1);
							// Append the delimiter so the key can be compared with possibleKey
							keyPart = keyPart.trim() + propDelimiter;
							valueIndex = delimiterIndex + 1;
						} else {
							valueIndex = possibleKey.length();
						}
					} else {
						valueIndex = possibleKey.length();
					}
					if (keyPart.equals(possibleKey)) {
						String value = storedLine.substring(valueIndex).trim() ;
						props.setProperty(keyPart.substring(0, keyPart.length() - 1).trim(),value.trim());
						// A matched key is removed, so a later line with the same key is ignored
						// and the first occurrence wins. The break then moves on to the next line.
						allPossibleKeys.remove(possibleKey);
						break;
					}
				}
			}
			}
		}
		catch (IOException e) {
			 // On a read error, the properties collected so far are still returned.
			 e.printStackTrace();
		}
		return props;
	}

}
