/*
 * Keeps a key/value HashMap in memory and persists it through a PersistentState file. set, remove
 * and clear mark the memory dirty; writeAndCommit, commit and read clear that flag, while write
 * persists without clearing it. The static deSerialize factories load an existing map and return
 * null when nothing is stored.
 */
package com.dorratra.rave.agent.cache;

import com.dorratra.rave.utils.PersistentState;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class RaveCache implements
		IRaveContentFullCache {

	private PersistentState fPersistedData;

	private HashMap fDataMap;

	/**
	 * True once the map differs from what was last committed or read.
	 */
	private boolean fMemDirty;

	private RaveCache(PersistentState persistedData, HashMap dataMap) {
		fPersistedData = persistedData;
		fDataMap = dataMap;
		fMemDirty = false;
	}

	private RaveCache(String path, String file, HashMap dataMap)
			throws IOException {
		this(new PersistentState(path, file, true), dataMap);
	}

	public RaveCache(String path, String file) throws IOException {
		this(path, file, new HashMap());
	}

	public Serializable get(Serializable key) {
		return (Serializable) fDataMap.get(key);
	}

	public void set(Serializable key, Serializable data) {
		fDataMap.put(key, data);
		fMemDirty = true;
	}

	public void remove(Serializable key) {
		fDataMap.remove(key);
		fMemDirty = true;
	}

	public boolean dirty() {
		return fMemDirty;
	}

	public Set keySet() {
		// Returns the map's live view, so removals made through it skip the dirty flag.
		return fDataMap.keySet();
	}

	public Collection values() {
		return fDataMap.values();
	}

	public void clear() {
		fDataMap.clear();
		fMemDirty = true;
	}

	public void write() throws IOException {
		fPersistedData.write(fDataMap);
	}

	public void writeAndCommit() throws IOException {
		fPersistedData.writeAndCommit(fDataMap);
		fMemDirty = false;
	}

	public void read() throws IOException {
		// Reloads only when memory has unsaved changes, discarding them; a clean map is taken to
		// match the file.
		if (fMemDirty) {
			HashMap stored = (HashMap) fPersistedData.read2(getClass()
					.getClassLoader());
			// A missing stored state becomes an empty map.
			fDataMap = stored != null ? stored : new HashMap();
			fMemDirty = false;
		}
	}

	public void commit() throws IOException {
		if (fPersistedData.isDirty()) {
			fPersistedData.commit();
		}
		fMemDirty = false;
	}

	public static RaveCache deSerialize(String path, String name)
			throws IOException {
		PersistentState cacheFile = new PersistentState(path, name, true);
		HashMap dataMap = (HashMap) cacheFile.read();
		if (dataMap == null) {
			return null;
		}
		return new RaveCache(cacheFile, dataMap);
	}

	public static RaveCache deSerialize2(String path, String name,
			ClassLoader cl) throws IOException {
		PersistentState cacheFile = new PersistentState(path, name, true);
		HashMap dataMap = (HashMap) cacheFile.read2(cl);
		if (dataMap == null) {
			return null;
		}
		return new RaveCache(cacheFile, dataMap);
	}

	/**
	 * Leaves the instance unusable, because every later map access hits the null field.
	 */
	public void destroy() {
		fDataMap = null;
		fPersistedData.destroy();
		fPersistedData = null;
	}
}
