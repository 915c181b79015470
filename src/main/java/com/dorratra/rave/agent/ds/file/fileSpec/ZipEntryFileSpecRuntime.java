package com.dorratra.rave.agent.ds.file.fileSpec;

import com.dorratra.rave.utils.TmpFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents a file within a zip or jar.
 * 
 * 
 */

public final class ZipEntryFileSpecRuntime extends AFileSpecRuntime {

	private final static String ZIP_ENTRY_FILE_SPEC_TMP_DIR_PROP = ZipEntryFileSpecRuntime.class
			.getName()
			+ ".tmpDir";

	private static final String ZIP_ENTRY_FILE_SPEC_TMP_DIR_DEF_VALUE = ".";

	private static final int BUF_SIZE = 1024;

	/**
	 * -1 marks that the temporary directory has not yet been cleaned in this process.
	 */
	private static int tmpFileNameCounter = -1;

	private static File tmpDir;

	private ZipEntry entry;

	private ZipFile zipFile;

	private File tmpFile;

	static {
		// The system property is read once at class load; setTmpDirName overrides it later.
		String tmpDirName = System.getProperty(
				ZIP_ENTRY_FILE_SPEC_TMP_DIR_PROP,
				ZIP_ENTRY_FILE_SPEC_TMP_DIR_DEF_VALUE);
		tmpDir = new File(tmpDirName);
	}

	/**
	 * Instantiates a new jar runtime file.
	 * 
	 * @param fSpec
	 *            the file spec
	 * @param zipFile
	 *            a valid ZipFile object
	 * @param entry
	 *            a valid ZipEntry object
	 * 
	 * 
	 */

	public ZipEntryFileSpecRuntime(ZipEntryFileSpec fSpec, ZipFile zipFile,
			ZipEntry entry) {

		super(fSpec);
		this.entry = entry;
		this.zipFile = zipFile;
	}

	/**
	 * Does not reset the counter, so a new directory is not cleaned on first use.
	 */
	public static void setTmpDirName(String tmpDirName) {
		tmpDir = new File(tmpDirName);
	}

	/**
	 * Gets file handle. If the file handle don't exist it creates the file and
	 * cache it for later.
	 * 
	 * 
	 *  jar file handle
	 * 
	 * @exception IOException
	 *                on creation of the temporary file fails
	 */

	public File getFile() throws IOException {
		if (tmpFile == null) {
			tmpFile = getEntryFile(entry, zipFile);
		}
		return tmpFile;
	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#length()
	 *      .
	 */

	public long length() throws IOException {

		return entry.getSize();

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#lastModified()
	 *      .
	 */

	public long lastModified() throws IOException {

		long time = entry.getTime();

		// Unknown times, reported as -1, become 0.
		return (time > 0) ? time : 0;

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#exists()
	 */

	public boolean exists() throws IOException {

		// An entry obtained from its archive is taken to exist.
		return true;

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#isDirectory() .
	 */

	public boolean isDirectory() throws IOException {

		return entry.isDirectory();

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.AFileSpecRuntime#getInputStream()
	 */
	protected InputStream getInputStream() throws IOException {

		return zipFile.getInputStream(entry);

	}

	private static File getEntryFile(ZipEntry entry, ZipFile zipFile)
			throws IOException {
		File file;
		BufferedInputStream in = null;

		try {
			in = new BufferedInputStream(zipFile.getInputStream(entry));
			file = getTmpFile(in);
		} finally {
			if (in != null)
				in.close();
		}

		return file;
	}

	private static synchronized File createTmpFile() throws IOException {
		File tmpFile;

		// if tmpDir doesn't exist, create it.
		if (tmpDir.exists()) {
			if (tmpFileNameCounter == -1) {
				// Unless it is the working directory, deletes everything already in the directory
				// on first use, including files not made by this class.
				if (!tmpDir.getCanonicalFile().equals(new File(".").getCanonicalFile()))
					TmpFile.deleteAllFiles(tmpDir); // First time: clean up tmp dir.
				tmpFileNameCounter = 0;
			}
		} else if (!tmpDir.mkdir()) {
			throw new IOException("Failed creating tmp directory "
					+ tmpDir.getAbsolutePath());
		}

		// The timestamp plus counter suffix keeps names distinct between calls within one
		// millisecond.
		tmpFile = File.createTempFile("tmp_", new Date().getTime() + ""
				+ tmpFileNameCounter, tmpDir);
		TmpFile.regTmpFile(tmpFile);

		// Manage counter, wrapping around at Integer.MAX_VALUE
		tmpFileNameCounter = tmpFileNameCounter == Integer.MAX_VALUE ? 0
				: tmpFileNameCounter + 1;

		return tmpFile;
	}

	private static File getTmpFile(BufferedInputStream in) throws IOException {
		File file = null;
		OutputStream out = null;

		try {

			file = createTmpFile();

			out = new BufferedOutputStream(new FileOutputStream(file), BUF_SIZE);

			byte[] data = new byte[BUF_SIZE];
			int count = in.read(data);
			// Stops at -1 at end of stream; a zero-length read also ends the copy.
			while (count > 0) {
				out.write(data, 0, count);
				count = in.read(data);
			}

		} finally {
			// The caller's finally closes this stream again, which is harmless for a buffered
			// stream.
			in.close();
			if (out != null)
				out.close();
		}

		return file;
	}
}
