/*
 * Reads an input stream fully into a byte array.
 */
package com.dorratra.rave.utils;

import com.dorratra.util.io.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utilities {
	private Utilities() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		// A null stream is reported as an IOException, like a read failure.
		if (in == null) {
			throw new IOException("No stream to read");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			StreamCopier.copy(in, out);
		} finally {
			// Closed even when the copy throws, and before the bytes are returned.
			in.close();
		}
		return out.toByteArray();
	}
}
