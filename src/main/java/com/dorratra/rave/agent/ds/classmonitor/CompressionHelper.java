package com.dorratra.rave.agent.ds.classmonitor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A ZIP compression tool that reduces the memory held by large numbers of classes
 * that only need to be processed a single time.
 * <p>
 * A compressed entry is meant to be decompressed exactly once; after decompression its
 * stored bytes are replaced by an empty array.
 */
public class CompressionHelper {
	/**
	 * The holder class makes the instance be created lazily and in a thread-safe way on first use.
	 */
	private static class CompressionHelperHolder {
		private final static CompressionHelper instance = new CompressionHelper();
	}
	
	private static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * This constant is not referenced anywhere in this class.
	 */
	private static final int kMaxBufferLength = 1048576;
	
	/**
	 * The inflater, deflater and buffers are shared by all callers, which is why every method
	 * using them is synchronized.
	 */
	private final Inflater inflater = new Inflater();
	private final Deflater deflater = new Deflater();
	
	private final byte[] buffer;
	private final ByteArrayOutputStream outZipped;
	
	private CompressionHelper() {
		deflater.setLevel(Deflater.BEST_SPEED);
		buffer = new byte[1024];
		outZipped = new ByteArrayOutputStream(16*1024);
	}
	
	public static final CompressionHelper getInstance() {
		return CompressionHelperHolder.instance;
	}
	
	/**
	 * Input that is not deflate data is returned unchanged.
	 */
	public synchronized byte[] decompress(byte[] classBytes) {
		inflater.reset();
		outZipped.reset();
		
		inflater.setInput(classBytes);
		
		// Truncated input could leave the inflater unfinished while producing 0 bytes, so this
		// loop relies on the input being complete.
		while (!inflater.finished()) {
			int count;
			
			try {
				count = inflater.inflate(buffer);
			} catch (DataFormatException e) {
				return classBytes; //we rely heavily on the assumption that the entire content is compressed, if it's not then the compressed byte array will be returned as is.
			}
			
			outZipped.write(buffer, 0, count);
		}
		
		final byte[] result = outZipped.toByteArray();
		
		return result;
	}
	
	/**
	 * The argument is ignored; the shared empty array is always returned.
	 */
	public byte[] substituteBytes(byte[] classBytes) {
		return EMPTY_BYTES;
	}
	
	public synchronized ClassInfoContainer compress(ClassInfoContainer c) {
		try {
			if (c.isCompressed()) {
				return c;
			}
			
			byte[] code = c.getClassBytes();
			
			if (code == null) {
				return c;
			}

			outZipped.reset();
	        
			deflater.reset();
			deflater.setInput(code);
			// finish must come before the deflate loop, or finished would never become true.
			deflater.finish();
			
			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				
				outZipped.write(buffer, 0, count);
			}
			
			final byte[] result = outZipped.toByteArray();
			
			// getClassName already includes any assembly path prefix, and the path is passed again
			// here, so a second getClassName doubles the prefix.
			return new ClassInfoContainer(c.getAssemblyPath(), c.getAssemblyVersion(), c.getClassloader(), c.getClassName(), result, true);
		} catch (Throwable t) {
			return c;
		}
	}
}
