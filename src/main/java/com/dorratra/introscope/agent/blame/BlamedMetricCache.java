/*
 * put and get both derive a bucket from calculateHashCode and search or extend that bucket's
 * chain, and rehash relinks every entry into a larger table using the hash stored in each entry.
 * The class does no locking of its own.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.util.HashCodeUtils;

/**
 * Chained hash table mapping <component, blamed metric, type> to a data
 * accumulator, growing once the load factor is exceeded.
 */
final class BlamedMetricCache {
	/**
	 * With 95 buckets and a 0.75 load factor, the first rehash happens when the 72nd entry is
	 * added, because 72 > 71.25.
	 */
	private static final int kDefaultInitialCapacity = 95;
	private static final float kLoadFactor = 0.75f;
	
	private Entry[] fTable;
	private int fCount;
	
	public BlamedMetricCache() {
		fTable = new Entry[kDefaultInitialCapacity];
		fCount = 0;
	}
	
	public int size() {
		return fCount;
	}
	
	/**
	 * A new entry is always put at the head of its chain with no search for an equal key. A later
	 * put for the same key therefore shadows the earlier one in get, and both count toward size.
	 */
	public void put(String component, String blamedMetric, int type, IDataAccumulator accumulator) {
		int hashcode = calculateHashCode(component, blamedMetric, type);
		// Masking the sign bit keeps the index non-negative even when the combined hash is
		// negative.
		int index = (hashcode & 0x7FFFFFFF) % fTable.length;
		Entry e = fTable[index];
		Entry newEntry = new Entry(hashcode, component, blamedMetric, type, accumulator, e);
		
		fTable[index] = newEntry;
		fCount++;
		
		if (fCount > (fTable.length * kLoadFactor)) {
			rehash();
		}
	}
	
	public IDataAccumulator get(String component, String blamedMetric, int type) {
		int hashcode = calculateHashCode(component, blamedMetric, type);

		for (Entry e = fTable[(hashcode & 0x7FFFFFFF) % fTable.length]; e != null; e = e.fNext) {
			if (e.fComponent.equals(component) &&
					e.fBlamedMetric.equals(blamedMetric) &&
					e.fType == type) {
				return e.fValue;
			}
		}
		
		return null;
	}
	
	/**
	 * component and blamedMetric must be non-null, since their hashCode is called.
	 */
	private int calculateHashCode(String component, String blamedMetric, int type) {
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result, component.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, blamedMetric.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, HashCodeUtils.hashInt(type));
		
		return result;
	}
	
	private void rehash() {
		// Capacity grows as 2n+1 and stays odd, so 95 becomes 191 and then 383.
		Entry[] newTable = new Entry[(fTable.length * 2) + 1];
		
		for (int i = 0; i < fTable.length; i++) {
			Entry e = fTable[i];
			for (Entry nextE = null; e != null; e = nextE)
	        {
	            // The old next link is saved first, because relinking e into the new bucket
	            // overwrites fNext.
	            nextE = e.fNext;
	            int newIndex = (e.fHashcode & 0x7FFFFFFF) % newTable.length;
	            
	            Entry newNext = newTable[newIndex];
	            e.fNext = newNext;
	            newTable[newIndex] = e;
	        }
		}
		
		fTable = newTable;
	}
	
	private static final class Entry {
		public final int fHashcode;
		public final String fComponent;
		public final String fBlamedMetric;
		public final int fType;
		public final IDataAccumulator fValue;
		public Entry fNext;
		
		private Entry(int hashcode, String component, String blamedMetric, int type, IDataAccumulator value, Entry next) {
			fHashcode = hashcode;
			fComponent = component;
			fBlamedMetric = blamedMetric;
			fType = type;
			fValue = value;
			fNext = next;
		}
	}
}
