/*
 * Adds owner lookup through the native library: the constructor stores a native handle for the
 * path, and getOwner queries it only while the file exists, otherwise returning null.
 */
package com.dorratra.rave.agent.ds.file.fileSpec;

public class NativeFile extends JavaDefaultFile {
	private static final long serialVersionUID = 1L;
	private final long fileInfoPtr;
	
	public NativeFile(String path) {
		super(path);
		fileInfoPtr = nativeConstructor(path);
	}
	public String getOwner() throws UnsupportedOperationException {
		if (exists()) {
			return nativeGetOwner(fileInfoPtr);
		}
		return null;
	}

	private native long nativeConstructor(String path);
	private native String nativeGetOwner(long fileInfoPtr);
}
