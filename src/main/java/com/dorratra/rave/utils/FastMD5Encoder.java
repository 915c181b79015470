/*
 * Computes MD5 hashes through one shared instance: a whole file by MD5.getHash, or a byte array
 * through a fresh MD5 per call, so calls share no hashing state.
 */
package com.dorratra.rave.utils;

import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;

/**
 * MD5 digests of files and byte arrays.
 */
public final class FastMD5Encoder {
	private static final FastMD5Encoder sInstance = new FastMD5Encoder();

	private FastMD5Encoder() {
	}

	public static FastMD5Encoder getInstance() {
		return sInstance;
	}

	public byte[] encode(File file) throws IOException {
		return MD5.getHash(file);
	}

	public byte[] encode(byte[] data) {
		MD5 md5 = new MD5();
		md5.Update(data);
		return md5.Final();
	}
}
