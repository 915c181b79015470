package com.dorratra.util.adt;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Decorates a Map so that get(key) returns a default value
 * when the key is not in the map.</br>
 * </br>
 * For example:</br>
 * </br>
 * ((Map) m).get(key) returns null when key is not in the map </br>
 * and</br>
 * ((DefaultedMap) m).get(key) returns the default value </br>
 * when key is not in the map.</br>
 * <br>
 * All other operations are passed through to the decorated map.
 * @composed -y- 1 Map
 */
public class DefaultedMap implements Map {
	
	/**
	 * A null defaultValue is allowed; get then behaves like the plain map.
	 */
	public static Map decorate(Map map, Object defaultValue){
		return new DefaultedMap(map, defaultValue);
	}
	
	private final Map fDelegate;
	private final Object fDefaultValue;

	@SuppressWarnings("unchecked")
	private DefaultedMap (Map delegate, Object defaultValue){
		// Rejected here so that no later call can fail on a missing delegate.
		if(delegate == null)
			throw new NullPointerException("A null map is not allowed.");
		fDelegate = delegate;
		fDefaultValue = defaultValue;
	}

	/** [non-Javadoc]
	 * @see java.util.Map#clear()
	 * 
	 * simple pass through
	 */
	public void clear() {
		fDelegate.clear();
	}

	/** [non-Javadoc]
	 * @see java.util.Map#containsKey(java.lang.Object)
	 * 
	 * simple pass through
	 */
	public boolean containsKey(Object key) {
		return fDelegate.containsKey(key);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#containsValue(java.lang.Object)
	 * 
	 * simple pass through
	 */
	public boolean containsValue(Object value) {
		return fDelegate.containsValue(value);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#entrySet()
	 * 
	 * simple pass through
	 */
	public Set entrySet() {
		// The entrySet, keySet and values views are the delegate's own, so changes made through
		// them reach the delegate directly.
		return fDelegate.entrySet();
	}

	/** [non-Javadoc]
	 * @see java.util.Map#equals(java.lang.Object)
	 * 
	 * simple pass through
	 */
	public boolean equals(Object o) {
		// equals and hashCode both delegate, so they stay consistent with each other.
		return fDelegate.equals(o);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#get(java.lang.Object)
	 * 
	 * Returns the default value when there is no value in the map for the key
	 * otherwise follows the delegate specs.
	 * 
	 * @see java.util.Map#get(Object)
	 * @return Object
	 */
	public Object get(Object key) {
		// The default is returned only for absent keys. A key mapped to null still returns null,
		// because containsKey is true for it.
		if(!this.containsKey(key))
			return fDefaultValue;
		else
			return fDelegate.get(key);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#hashCode()
	 * 
	 * simple pass through
	 */
	public int hashCode() {
		return fDelegate.hashCode();
	}

	/** [non-Javadoc]
	 * @see java.util.Map#isEmpty()
	 * 
	 * simple pass through
	 */
	public boolean isEmpty() {
		return fDelegate.isEmpty();
	}

	/** [non-Javadoc]
	 * @see java.util.Map#keySet()
	 * 
	 * simple pass through
	 */
	public Set keySet() {
		return fDelegate.keySet();
	}

	/** [non-Javadoc]
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 * 
	 * simple pass through
	 */
	public Object put(Object key, Object value) {
		// The returned previous value is the delegate's raw one, so it is null rather than the
		// default when nothing was mapped.
		return fDelegate.put(key, value);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#putAll(java.util.Map)
	 * 
	 * simple pass through
	 */
	public void putAll(Map t) {
		fDelegate.putAll(t);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#remove(java.lang.Object)
	 * 
	 * simple pass through
	 */
	public Object remove(Object key) {
		return fDelegate.remove(key);
	}

	/** [non-Javadoc]
	 * @see java.util.Map#size()
	 * 
	 * simple pass through
	 */
	public int size() {
		return fDelegate.size();
	}

	/** [non-Javadoc]
	 * @see java.util.Map#values()
	 * 
	 * simple pass through
	 */
	public Collection values() {
		return fDelegate.values();
	}
}
