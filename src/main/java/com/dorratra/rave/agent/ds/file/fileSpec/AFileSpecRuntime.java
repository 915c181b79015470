package com.dorratra.rave.agent.ds.file.fileSpec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a (real) file on disk, regardless of whether it is an archive or
 * an actual file directly.
 */
public abstract class AFileSpecRuntime implements IFileSpecRuntime {

	/**
	 * Set once at construction; the cached flags and content below all describe this spec.
	 */
	protected final AFileSpec fileS;

	/** Cached value of isArchive. */

	private Boolean isArchive;

	/** Cached value of isASCII. */

	private Boolean isASCII;

	/** Cached value of content. */

	private byte[] content;

	/**
	 * Instantiates a new runtime file.
	 * 
	 * @param fileS
	 *            the file spec
	 */

	public AFileSpecRuntime(AFileSpec fileS) {
		this.fileS = fileS;
	}

	/**
	 * Gets file spec of the runtime spec.
	 * 
	 * 
	 *  file spec
	 */

	public AFileSpec getFileSpec() {
		return fileS;
	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec#getName() .
	 */

	public String getName() {
		return fileS.getName();
	}

	/**
	 * @return The string.
	 * 
	 * @see java.lang.Object#toString()
	 */

	public String toString() {
		return fileS.toString();
	}

	/**
	 * @return The complete name of the file.
	 *  
	 */
	@Override
	public String getFullName() {
		return fileS.getFullName();
	}

	/**
	 * @return The file owner name
	 */
	@Override
	public String getFileOwner() {

		return fileS.getFileOwner();

	}

	/**
	 * @return True if the file is an archive, i.e. its name ends with one of
	 *         the extensions jar, zip, war, ear, rar or sar.
	 * 
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#isArchive()
	 *      .
	 */

	public boolean isArchive() {
		// Computed once from the name only, so later renames are not reflected.
		if (isArchive == null)
			isArchive = isArchiveFile(getName());
		return isArchive.booleanValue();
	}

	/**
	 * @return True if only ASCII characters.
	 * 
	 * @exception IOException
	 *                if an I/O exception occurs
	 * 
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#isASCII()
	 *      .
	 */

	public boolean isASCII() throws IOException {
		// Reads and caches the whole content on first use, so even a large file is held in memory
		// afterwards.
		if (isASCII == null)
			isASCII = isContentASCII(getContent());
		return isASCII.booleanValue();
	}

	/**
	 * Gets file content array of bytes. The content is cached and can be called
	 * and accessed several times.
	 * 
	 * 
	 *  file content
	 * @exception IOException
	 *                if an I/O exception
	 */

	public byte[] getContent() throws IOException {
		// Cached after the first successful read; a failed read leaves it null so the next call
		// tries again.
		if (content == null)
			this.content = getFileContent();
		return content;
	}

	/**
	 * Gets input stream.
	 * 
	 * 
	 *  input stream
	 * 
	 * @exception IOException
	 *                if an I/O error
	 */

	protected abstract InputStream getInputStream() throws IOException;

	/**
	 * Gets array of bytes for its content
	 * 
	 * 
	 *  the file content
	 * 
	 * @exception IOException
	 *                if an I/O error
	 */
	private byte[] getFileContent() throws IOException {
		// Read file

		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream(1024);
		InputStream inStream = null;
		try {
			inStream = new BufferedInputStream(getInputStream());
			byte[] buf = new byte[1024];

			// read returns -1 only at end of stream; a zero-length read simply writes nothing and
			// loops on.
			for (int readLast = inStream.read(buf); readLast != -1; readLast = inStream
					.read(buf)) {
				dataBuffer.write(buf, 0, readLast);
			}

			return dataBuffer.toByteArray();

		} finally {
			// Closes the buffered wrapper, which also closes the underlying stream from
			// getInputStream.
			if (inStream != null)
				inStream.close();
		}
	}

	/**
	 * @param fileName
	 *            a non null File name
	 * @return true if file is correctly considered an archive file.
	 */
	public static Boolean isArchiveFile(String fileName) {
		// Only the text after the last dot counts, and the match is case-sensitive: "a.tar.zip" is
		// an archive, "A.JAR" is not.
		int extIndex = fileName.lastIndexOf('.');
		if (extIndex == -1) { // no extension
			return Boolean.FALSE;
		} else {
			String extension = fileName.substring(extIndex + 1);
			return (extension.equals("jar") || extension.equals("zip")
					|| extension.equals("war") || extension.equals("ear")
					|| extension.equals("rar") || extension.equals("sar")) ? Boolean.TRUE
					: Boolean.FALSE;
		}
	}

	/**
	 * Verify if the bytes of the content are all in ASCII.
	 * 
	 * @param content
	 *            of the file
	 * 
	 *  content is in ASCII or not
	 */

	private static Boolean isContentASCII(byte[] content) throws IOException {

		for (int i = 0; i < content.length; i++) {
			// Java bytes are signed, so any byte of 0x80 or above reads as negative; the > 127
			// test can never be true. An empty content counts as ASCII.
			if (content[i] > 127 || content[i] < 0) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

}
