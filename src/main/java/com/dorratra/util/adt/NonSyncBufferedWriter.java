package com.dorratra.util.adt;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Buffered writer.
 * The underlying writer cannot be null while the buffered writer has its same natural scope
 */
public final class NonSyncBufferedWriter extends FilterWriter {

	/** 
	 * Buffered text storage
	 */
	private char[] fBuffer;

	/** 
	 * Index of the current location in the buffer
	 */
	private int fBufferIndex;

	/**
	 * BufferedWriter constructor comment.
	 * @param output the wrapped output
	 */
	public NonSyncBufferedWriter(Writer output) { 
		this(output, 8192); 
	}

	/**
	 * BufferedWriter constructor comment.
	 * @param output the wrapped output
	 * @param bufferSize the size of the text buffer
	 */
	public NonSyncBufferedWriter(Writer output, int bufferSize) { 
		super(output); 
		fBuffer = new char[bufferSize]; 
	}

	/**
	 * Close the filtered writer and set it to null
	 */
	public void close() throws IOException {
		checkWriter();

		// Only flush if there is buffered text
		if (fBufferIndex != 0) {
			flush();
		}

		// Close down this writer
		out.close();

		// Drop reference to inner writer to make it eligible for GC
		out = null;
	}

	/**
	 * Flushes the text buffer.
	 */
	public void flush() throws IOException {
		checkWriter();

		if (fBufferIndex > 0) {
			// Flushes the inner writer too, not just this buffer.
			out.write(fBuffer, 0, fBufferIndex);
			out.flush();
			fBufferIndex = 0;		
		}
	}

	/**
	 * Writes a portion of an array of characters to a text buffer.
	 * @param cbuf array of characters to write to the text buffer
	 * @param off offset from which to start writing characters
	 * @param len number of characters to write
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		checkWriter();
		// The loop runs at least once; when len is zero nothing is copied.
		do {
			// Make sure there is space in the text buffer
			if ( fBufferIndex == fBuffer.length ) {
				flush();
			}

			int toCopy = Math.min(len, fBuffer.length - fBufferIndex);					
			System.arraycopy(cbuf, off, fBuffer, fBufferIndex, toCopy);

			// Update the offsets and number of characters still to write
			off += toCopy;
			fBufferIndex += toCopy;
			len -= toCopy;             	
		} while(len > 0);
	}

	public void write(int c) throws IOException {
		checkWriter();

		// Make sure there is space in the text buffer
		if (fBufferIndex == fBuffer.length) {
			flush();
		}

		// Do it
		fBuffer[fBufferIndex++]= (char)c;
	}

	/**
	 * Writes a portion of a string to the text buffer.
	 * @param str string containing data to be written to the text buffer
	 * @param off offset in the string from which to start
	 * @param len number of characters to write
	 * @exception IOException if an I/O error occurs
	 */
	public void write(String str, int off, int len) throws IOException {
		checkWriter();
		do {
			// Make sure there is space in the text buffer			
			if (fBufferIndex == fBuffer.length) {
				flush();
			}

			// Do it
			int toCopy = Math.min(len, fBuffer.length - fBufferIndex);
			str.getChars(off, off + toCopy, fBuffer, fBufferIndex);

			// Update the offsets
			off   += toCopy;
			fBufferIndex += toCopy;
			len   -= toCopy;

		} while(len > 0);
	}

	private void checkWriter() throws IOException {
		if (out == null) {
			throw new IOException("Writer may have been closed");			
		}
	}
}
