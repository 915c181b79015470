/*
 * Cache record for one class: a digest and size that are written out when the entry is
 * externalized, and a class loader that is only held in memory.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class ClassCacheEntry implements Externalizable {
	private static final long serialVersionUID = 1L;
	private byte[] digest;
	private long size;
	/**
	 * writeExternal never writes the loader, so an entry read back from a stream has a null loader
	 * until setClassLoader is called.
	 */
	private transient ClassLoader loader;
		
	/**
	 * Externalizable needs this public no-argument constructor to rebuild entries before
	 * readExternal runs.
	 */
	public ClassCacheEntry() {
		
	}
	
	ClassCacheEntry(byte[] digest, long size, ClassLoader loader) {
		this.digest = digest;
		this.size = size;
		this.loader = loader;
	}
	
	byte[] getDigest() {
		return this.digest;
	}
	
	long getSize() {
		return this.size;
	}
	
	void setDigest(byte[] digest) {
		this.digest = digest;
	}
	
	void setSize(long size) {
		this.size = size;
	}
	
	public ClassLoader getClassLoader() {
		return loader;
	}
	
	public void setClassLoader(ClassLoader loader) {
		this.loader = loader;
	}


	/**
	 * Read order must mirror writeExternal: size, boxed length, then the digest bytes; a length of
	 * 0 restores a null digest, so an empty array comes back as null.
	 */
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		this.size = oi.readLong();
		
		final int digestBytes = ((Integer)oi.readObject()).intValue();
		
		if (digestBytes == 0) {
			this.digest = null;
		}
		else {
			this.digest = new byte[digestBytes];
			
			oi.readFully(this.digest);
		}
	}

	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeLong(this.size);

		// The length goes through writeObject as a boxed Integer, which is why readExternal reads
		// it back with readObject and a cast.
		oo.writeObject(digest != null ? new Integer(digest.length) : new Integer(0));
		
		if (digest != null) {
			oo.write(digest);
		}
	}
}
