/*
 * Cached state of one monitored file, holding its spec, length, last-modified time and optional
 * digest. The agent addition and modification events create these entries. Entries are saved and
 * restored through Externalizable, with the digest length written before the digest bytes. A
 * length of zero marks "no digest", so a null digest and an empty digest both read back as null.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * FileCacheEntry keeps track of the cache information on individual files.
 * 
 * 
 */
public class FileCacheEntry implements Externalizable {

	private static final long serialVersionUID = 1L;
	
	/* Generic Agent File Specification */
	private AFileSpec fFileS;

	private long fLength;

	private long fLastModified;

	/**
	 * Null when no digest was taken; hasDigest treats an empty array the same as null.
	 */
	private byte[] fDigest;

	/**
	 * Constructor
	 */
	public FileCacheEntry() {
	}

	/**
	 * Constructor
	 * 
	 * @param fileLength
	 * @param lastModified
	 */
	public FileCacheEntry(AFileSpec fileS, long fileLength, long lastModified) {
		fFileS = fileS;
		fLength = fileLength;
		fLastModified = lastModified;
	}

	/**
	 * Constructor
	 * 
	 * @param fileLength
	 * @param lastModified
	 * @param digest
	 */
	public FileCacheEntry(AFileSpec fileS, long fileLength, long lastModified, byte digest[]) {
		fFileS = fileS;
		fLength = fileLength;
		fLastModified = lastModified;
		fDigest = digest;
	}

	public long getLength() {
		return fLength;
	}

	public long getLastModified() {
		return fLastModified;
	}

	public boolean hasDigest() {
		return fDigest != null && fDigest.length != 0;
	}

	public byte[] getDigest() {
		return fDigest;
	}
	
	public AFileSpec getFileS() {
		return fFileS;
	}

	/**
	 * Reads the fields in exactly the order writeExternal writes them.
	 */
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		fFileS = (AFileSpec)oi.readObject();
		fLength = oi.readLong();
		fLastModified = oi.readLong();
		// The length is stored as a boxed Integer object rather than a raw int, and both methods
		// must use that form. A value of 0 means no digest bytes follow.
		int digestBytes = ((Integer)oi.readObject()).intValue();
		if(digestBytes == 0) {
			fDigest = null;
		} else {
			fDigest = new byte[digestBytes];
			oi.readFully(fDigest);
		}
	}
	
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(fFileS);
		oo.writeLong(fLength);
		oo.writeLong(fLastModified);
		// For example, a 16-byte MD5 digest writes Integer 16 followed by the 16 bytes, while a
		// null digest writes Integer 0 and nothing more.
		oo.writeObject((fDigest != null) ? new Integer(fDigest.length) : new Integer(0));
		if(fDigest != null) {
			oo.write(fDigest);
		}
	}

}
