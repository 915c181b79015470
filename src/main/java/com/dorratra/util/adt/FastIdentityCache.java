package com.dorratra.util.adt;

import com.dorratra.util.adt.identityMap.IdentityMap;

/**
   A fast, approximately least-recently-used cache with a fixed maximum
   size for objects identified by their identity.
   <p>Two maps are used. When the current map is full, the other map is
   replaced by a fresh, empty one which becomes the current map, so the
   oldest half of the entries is discarded.
 */
public class FastIdentityCache
{
	private final IdentityMap[] maps = new IdentityMap[2];
	private int currentMap;
	private final int mapSize;
	
	public FastIdentityCache(int size){
		initMaps();
		// Each map gets half the size, with a minimum of 1. For example, size 7 gives 3 per map (6
		// in total), and size 1 gives 1 per map (2 in total).
		mapSize = size/2<1?1:size/2;
	}
	private final void initMaps(){
		maps[0] = new IdentityMap();
		maps[1] = new IdentityMap();
		currentMap = 0;
	}
	public int size(){
		// Returns the capacity, not the number of stored entries.
		return maps.length*mapSize;
	}
	public void put(Object key, Object value){
		// The switch happens even if the key is already in the full map. Replacing the other map
		// drops all of its entries at once.
		if (maps[currentMap].size() == mapSize){
			currentMap = 1-currentMap;
			maps[currentMap] = new IdentityMap();
		}
		maps[currentMap].put(key, value);
	}
	public Object get(Object key){
		Object value = maps[currentMap].get(key);
		// The current map is checked first, so a newer value wins over an older one. A stored null
		// value cannot be told apart from a missing key.
		if(value == null){
			value = maps[1-currentMap].get(key);
		}
		return value;
	}
	public void clear(){
		initMaps();
	}
}
