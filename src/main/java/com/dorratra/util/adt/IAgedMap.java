/*
 * Object-keyed add, lookup and add-if-absent operations for aged entries.
 */
package com.dorratra.util.adt;

public interface IAgedMap {
	public Object addAged(Object key, Object value);
	
	public Object getAged(Object key);
	
	public Object addAgedIfAbsent(Object key, Object value);
}
