/*
 * Holds one snapshot as an array of WilyThreadInfo and derives per-state counts once, either when
 * built from an array or when read back through readExternal. A sorted id array and an
 * id-to-thread map are built lazily on the first lookup under double-checked locking, then reused.
 * The externalized form is the thread count followed by each thread object.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WilyThreadDump extends IWilyThreadDump 
{
	private static final long serialVersionUID = 1729559450570537551L;
	private WilyThreadInfo[] fThreads;
	
	private volatile	int 		fDeadlockedCount 	= 0;
	private volatile	int 		fRunningCount 	= 0;
	private volatile	int 		fBlockedCount 	= 0;
	private volatile	int 		fWaitingCount 	= 0;
	
	public WilyThreadDump() {
	}
	
	public WilyThreadDump(WilyThreadInfo[] threads) {
		this();
		fThreads = threads; 
		calculateStateCounts();
	}

	/**
	 * Deadlocked threads are counted apart from state; blocked, running and waiting are exclusive,
	 * and NEW or TERMINATED threads fall in none of them. The counters are only ever added to, so
	 * this runs once per instance.
	 */
	private void	calculateStateCounts() {
		for (int i = 0; i < fThreads.length; ++i) {
			if (fThreads[i].isDeadlocked()) {
				fDeadlockedCount++; }
			if (fThreads[i].isBlocked()) {
				fBlockedCount++; }
			else if (fThreads[i].isRunning()) {
				fRunningCount++; }
			else if (fThreads[i].isWaiting()) {
				fWaitingCount++; } }
	}

	public WilyThreadInfo[] getThreads() {
		// Shallow copy: callers cannot reorder this dump's array, but the WilyThreadInfo objects
		// themselves are shared.
		return fThreads.clone(); 
	}

	public int getTotalThreadCount() {
		return fThreads.length; 
	}

	public int getDeadlockedThreadCount() {
		return fDeadlockedCount;
	}


	public int getRunningThreadCount() {
		return fRunningCount;
	}


	public int getBlockedThreadCount() {
		return fBlockedCount;
	}

	public int getWaitingThreadCount() {
		return fWaitingCount;
	}

	public WilyThreadInfo getDependencyThread(WilyThreadInfo thread) {
		// A negative owner id means the thread waits on no owned lock; otherwise a linear search
		// finds the owner in this dump, or returns null if the owner is not part of it.
		if (thread.getLockOwnerID() < 0) {
			return null; }
		for (int i = 0; i < fThreads.length; ++i) {
			if (fThreads[i].getThreadID() == thread.getLockOwnerID()) {
				return fThreads[i]; } }
		return null;
	}
	
	private volatile	long[]	 			fThreadIDs			= null;
	private volatile	Map<Long, WilyThreadInfo> fThreadIDMap;



	private void buildThreadIDMapAndCache() {
		if (fThreadIDs == null) {
			synchronized(this) {
				if (fThreadIDs == null) {
					long[] ids = new long[fThreads.length];
					Map<Long, WilyThreadInfo> map = new HashMap<Long, WilyThreadInfo>();					
					for (int i = 0; i < fThreads.length; ++i) {
						ids[i] = fThreads[i].getThreadID();
						map.put(fThreads[i].getThreadID(), fThreads[i]);
					}
					Arrays.sort(ids);
					fThreadIDMap = map;
					// fThreadIDs is assigned last, so a non-null volatile read also guarantees
					// that the finished map is visible.
					fThreadIDs = ids; }
			}		
		}
	}

	public long [] getThreadIDs() {
		buildThreadIDMapAndCache();
		// Returns the cached sorted array itself, not a copy.
		return fThreadIDs;
	}

	public WilyThreadInfo getThreadInfo(long threadID) {
		buildThreadIDMapAndCache();
		return fThreadIDMap.get(new Long(threadID));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fThreads.length; i++) {
			sb = sb.append(fThreads[i].toString()); }
		return sb.toString();
	}

	public boolean isSerializedVersion() {
		return false;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int array_size = in.readInt();
		fThreads =  new WilyThreadInfo[array_size];
		for(int i=0; i<array_size; i++){
			fThreads[i] = (WilyThreadInfo)in.readObject();
		}
		calculateStateCounts();
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int array_size = fThreads.length;
		out.writeInt(array_size);
		for(int i=0; i<array_size; i++){
			out.writeObject(fThreads[i]);
		}
	}

	@Override
	public boolean getErrorFlag() {
		return false;
	}

}
