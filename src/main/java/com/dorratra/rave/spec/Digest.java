/*
 * Wraps hash bytes so that two digests are equal and hash alike when their bytes match, and print
 * as hex through MD5.asHex.
 */
package com.dorratra.rave.spec;

import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A content digest: the bytes of a hash, shown in hex.
 */
public class Digest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] fBytes;

	public Digest(byte[] bytes) {
		// The array is kept as given, not copied, so later writes to it change this digest.
		fBytes = bytes;
	}

	public byte[] getBytes() {
		return fBytes;
	}

	public boolean equals(Object o) {
		return (o instanceof Digest) && Arrays.equals(fBytes, ((Digest) o).fBytes);
	}

	public int hashCode() {
		return Arrays.hashCode(fBytes);
	}

	public String toString() {
		return MD5.asHex(fBytes);
	}
}
