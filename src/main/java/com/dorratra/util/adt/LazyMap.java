package com.dorratra.util.adt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * a map implementation where either some or all of the keys are 
 * know a priori but their specific value is provided later as 
 * the client requests it.
 * 
 * In addition the lazy map can exist with keys that are 
 * added after initialization time.
 */
public class LazyMap implements Map {
	
	/**
	 * Supplies the fixed key universe once at construction and produces values on demand; get may
	 * throw to signal that a key is not in the map.
	 */
	public static interface ILazyMapProvider{
		/**
		 * Module specific warning message
		 * @param message
		 */
		public void warn(String message);
		
		/*A set is before anything else an unordered collection.
		Our need is to build an arbitrary field of keys being part of the universe 
	    of the answer. So whatever the set implementation is, if it overcome the 
	    duplicates problem is ok*/
		public Set getKeySet();
		/**
		 * get is asked when a key not in the former fixed universe has been asked.
		 * It is asked as last resort so the implementation of this 
		 * method is responsible of any caching browsing through previous fixed set.
		 * It can throw an exception when is not capable of producing a result for the 
		 * key marking that it has not been able to produce a result because the requested 
		 * key is not a key in the map.
		 * It is conversely responsibility of the implementation of the lazy map to handle 
		 * that case.
		 * @param key
		 * @return
		 * @throws DoesNotHaveTheKeyException
		 */
		public Object get(Object key) throws DoesNotHaveTheKeyException;
		
	}
	/**
	 * Read-only snapshot entry built by entrySet; setValue changes nothing in the map and only
	 * hands back its argument.
	 */
	private static final class LazyMapEntry implements Map.Entry{
		final Object key;
		final Object value;
		
		LazyMapEntry(Object _key, Object _value){
			this.key = _key;
			this.value = _value;
		}
		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public Object setValue(Object _value) {
			return _value;
		}

	}
	public static final class DoesNotHaveTheKeyException extends Exception{
		
	}
	private static abstract class DoWithKeyValue{
		public abstract Object doWithKeyValue(Object key,Object value);
	}
	
	/**
	 * Shared strategy for deVirtualize: yields the entries for entrySet and values().
	 */
	private static final DoWithKeyValue createEntry = new DoWithKeyValue(){
		public Object doWithKeyValue(Object key, Object value) {
			return new LazyMapEntry(key,value);
		}
	};
	/**
	 * returned when the value is a null pointer.
	 */
	public static final Object NULL = new Object();
	
	private final ILazyMapProvider provider;	
	private final Set fAdditionalKeys;
	private final Set fKeys;
	
	protected volatile Map fMap;
	
	private volatile boolean hasBeenDevirtualized = false;
	private volatile int devirtualizedElementsCount =0;
	private final boolean hasStrictKeyCheck;
	private volatile int staticSize;
	
	public LazyMap(ILazyMapProvider provider){
		this(provider,new HashMap(),new HashSet(),true);
	}
	
	public LazyMap(ILazyMapProvider provider,Map internalRep){
		this(provider,internalRep,new HashSet(),true);
	}
	
	/**
	 * real constructor.
	 * The map is created with default sizes for the virtual map 
	 * but an external map can be passed to handle concretization
	 *  
	 * @param provider
	 * @param additionalKeys
	 * @param hasStrictKeyCheckAndSize whether the constructor 
	 * 								      should check for not repeating 
	 * 									  keys and so not repeat entries in 
	 * 									  the final map or not.
	 */
	public LazyMap(ILazyMapProvider provider,Map map,Set additionalKeys,boolean hasStrictKeyCheckAndSize){
		this.provider = provider;
		this.fMap = map;
		this.fAdditionalKeys = additionalKeys;		
		hasStrictKeyCheck = hasStrictKeyCheckAndSize;
		// The provider key set is read once here; later changes to the provider do not change this
		// reference, only its contents.
		fKeys = provider.getKeySet();
		if(!hasStrictKeyCheckAndSize) provider.warn("Lazy map initialized with not strict check on keys. Size() method will not be reliable");
	}
	
	/**
	 * simplified construction with a fresh support map 
	 * and strict key checking.
	 * @param provider
	 * @param additionalKeys
	 */
	public LazyMap(ILazyMapProvider provider,Set additionalKeys){
		this(provider,new HashMap(),additionalKeys,true);	
	}
	
	
	public int size() {
		//note this is the reason for which the 
		//constructor not strict must warn about 
		//not providing unique keys
		if(hasBeenDevirtualized)
		    return fMap.size();
		else 
			return fMap.size() + getStaticSize() - devirtualizedElementsCount ;
	}
	private int getStaticSize(){
		// Zero doubles as "not computed", so empty key sets are recounted on every call.
		if(staticSize==0){
			staticSize = fKeys.size()+fAdditionalKeys.size();
		}
		return staticSize;
	}
	
	/**
	 * Answers false even when both key sets and fMap are empty.
	 */
	public boolean isEmpty() {
		//obviously is a static map with lots of keys to be concretized
		//can never be empty.
		return false;
	}

	
	public boolean containsKey(Object key) {
		// if it contains the key asked to the static map we answer true
		// otherwise we get the answer from the other collection
		if (fMap.containsKey(key)
				|| containsVirtualKey(key)) {
			return true;
		}
		return false;
	}

	private boolean containsVirtualKey(Object key){
		//we check if any of the two virtual collection backing the map 
		//contains the key.
		if(fAdditionalKeys.contains(key)
						  ||
		   fKeys.contains(key)){
			return true;
		}
		return false;
	}
	
	public boolean containsValue(Object value) {
		provider.warn("containsValue is not implemented");
		return false;
	}

	public Object get(Object key) {
		//the key has been devirtualized and satisfied so 
		//the value is returned
		if(fMap.containsKey(key)){
			// Resolved values are cached in fMap, so the provider is asked at most once per key
			// until clear or changeMap.
			Object inTheMap = fMap.get(key);
			if(inTheMap==NULL) return null;			
		    return inTheMap;
        }

		//if the key has not been devirtualized and devirtualization 
		//is guaranteed of still admitted values only if the key is part
		//of the virtual maps 
		if(this.hasStrictKeyCheck){
			if (containsVirtualKey(key)) {
			    try {
                    // A null result is stored as NULL but returned as null to the caller.
                    Object inTheProvider = provider.get(key);
                    //we verified that this has to be a key
                    //otherwise exception was thrown
                    //so if the value is null, adding a marker in the map
                    if(inTheProvider == null){
                        fMap.put(key,NULL);
                    }else{
                        fMap.put(key, inTheProvider);
                    }
                    //when we are here now the fields 
                    //are not coherent. We have a new element 
                    //in the static field that has now been transferred to 
                    //the inner map, but the key sets are left 
                    //untouched: we just count it so that 
                    //future queries on size will use this info.
                    devirtualizedElementsCount++;
                    return inTheProvider;
                } catch (DoesNotHaveTheKeyException err) {
                    //this should not happen since 
                    //we have been checking with the virtual map 
                    //described on the containsVirtualKey pattern
                    provider.warn(new StringBuffer("The key ").append(key)
                                            .append(" is marked in the virtual set of keys but it has not been satisfied by the virtual provider")
                                            .toString());
                    // The key stays unresolved, so a later get asks the provider again.
                    return null;
                }
			}else{
				//it means that the caller is concluded passing 
				//a key that was never here or neither created later.
				//so we just return null without asking the provider
				return null;
			}
		}
		else{
			//if the key is not marked in the virtual set 
			//it could has been created after the initialization.
			//we transfer it to the map if it does not throw and exception.
			try {
				// Without the strict check any key is offered to the provider, including keys
				// outside both sets; each success adds one to the resolved count.
				Object inTheProvider = provider.get(key);
				if(inTheProvider == null){
					fMap.put(key,NULL);
				}else{
					fMap.put(key, inTheProvider);
				}
				devirtualizedElementsCount++;
				return inTheProvider;
			} catch (DoesNotHaveTheKeyException e) {
				//at least we try to produce a result from the provider
				return null;
			}			
		}
	}
	

	
	public Object put(Object key, Object value) {
		// fMap.put returning null also happens when the earlier value was null, so a key
		// overwritten this way can be counted again.
		Object result = fMap.put(key, value);
		//if the map checks keys in an strict way then when a call 
		//add a totally new key this is going to cause a devirtualization
		//of one of the lazily presented keys.
		//so we increment the devirtualized count.
		if(this.hasStrictKeyCheck && containsVirtualKey(key) && result==null){
			devirtualizedElementsCount++;
		}
		return result;
	}

	public Object remove(Object key) {
		//this map in its simplified status cannot remove any key.
		throw new UnsupportedOperationException("LazyMap does not support remove");		
	}

	public void putAll(Map t) {
		Iterator i = t.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			put(e.getKey(), e.getValue());
		}
	}

	public void clear() {
		// Virtual keys are not dropped: after clear, get resolves them again from the provider.
		hasBeenDevirtualized = false;
		devirtualizedElementsCount = 0;
		fMap.clear();		
	}
	//build the set of keys based on the idea of three different collections for keys, part of the universe 
    public Set keySet() {
		// A fresh set on every call; changes to it do not reach the map.
		Set result = new HashSet();
		result.addAll(fMap.keySet());
		result.addAll(fAdditionalKeys);
		result.addAll(fKeys);
		return result;
	}

    protected Set getProviderKeys(){
    	return fKeys;
    }
    
    protected Set getAdditionalKeys(){
    	return fAdditionalKeys;
    }
    
	public Collection values() {
		Collection result = new ArrayList();
		Iterator i = deVirtualize(createEntry).iterator();
		while (i.hasNext()) {
			result.add(((Map.Entry) i.next()).getValue());
		}
		return result;
	}

	
	/**
	 * Resolves every virtual key through get, which fills fMap; keys whose value is null are left
	 * out of the result.
	 */
	private Set deVirtualize(DoWithKeyValue createValue){
		// Set before the loops, so size() changes its formula even if resolution later throws.
		hasBeenDevirtualized = true;
		Set result = new HashSet();
		Set addedKeys = new HashSet();		
		Iterator i = fKeys.iterator();
		while(i.hasNext()){
			Object key = i.next();
			// get turns NULL back into null, so the NULL check below only guards against a caller
			// storing NULL directly.
			Object value = get(key);
			addedKeys.add(key);
			if(value!=null && value!=NULL){
			   result.add(createValue.doWithKeyValue(key,value));	
			}
		}
		Iterator i2 = fAdditionalKeys.iterator();
		while(i2.hasNext()){
			Object key = i2.next();
			Object value = get(key);
		    addedKeys.add(key);
		    if(value!=null && value!=NULL){
		    	result.add(createValue.doWithKeyValue(key,value));		    	
		    }
		}
		// Picks up keys that were put directly and are in neither virtual set.
		Iterator i3 = fMap.entrySet().iterator();
		while (i3.hasNext()) {
			Map.Entry e = (Map.Entry) i3.next();
			//entries already produced from the key sets are skipped.
            if(addedKeys.contains(e.getKey())) continue;
            result.add(createValue.doWithKeyValue(e.getKey(),e.getValue()));
		}
		return result;
		
	}
	public Set entrySet() {
		return deVirtualize(createEntry);
	}

	/**
	 * we might feel the need to change the current
	 * map to a new map, in this case we keep the 
	 * previous entries as well as dropping the old fMap 
	 * @param newSupportMap
	 */
	public void changeMap(Map newSupportMap) {
		if(newSupportMap==this){
			throw new IllegalArgumentException("Cannot have myself as support map");
		}
		// Entries cached so far are copied into the new map before switching; any NULL markers are
		// carried over as they are.
		newSupportMap.putAll(fMap);
        fMap = newSupportMap;
        // The resolved count is recomputed from the virtual keys the new map already holds.
        hasBeenDevirtualized = false;
		devirtualizedElementsCount = 0;
		Iterator i = fMap.keySet().iterator();
		while (i.hasNext()) {
			if (containsVirtualKey(i.next())) devirtualizedElementsCount++;
		}
	}
	

}
