/*
 * Maps integer codes to display strings and falls back to one fixed default for any code that has
 * no entry. The key string names the map itself and is separate from the integer keys stored in
 * it.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType;

import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class MQIntegerMap {

	
	private Logger logger = Logger.getLogger(MQIntegerMap.class);
	private String key;
	private String defaultValue;
	private Map map = null;

	
	public MQIntegerMap(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}
	
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getKey() {
		return key;
	}
	
	public void addToMap(int key, String value) {
		if (map == null) {
			map = new HashMap();
		}

		map.put(new Integer(key), value);
	}

	
	public String getValue(Integer key) {
		// A code with no entry, or one stored with a null value, yields defaultValue.
		String result = (String)map.get(key);
		if (result == null) {
			return defaultValue;
		}
		
		return result;
	}
	
	
	public void setMap(Map map) {
		this.map = map;
	}
}
