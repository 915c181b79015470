package com.dorratra.rave.agent.ds.file.fileSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a file on disk.
 * 
 */
public class RealFileSpecRuntime extends AFileSpecRuntime {


	/** Serial id .*/
	private static final long serialVersionUID = 1l;

	/** The runtime file handle. */

	private File file;

	/**
	 * Instantiates a new runtime file.
	 * 
	 * @param fSpec
	 *            the file spec
	 */

	public RealFileSpecRuntime(RealFileSpec fSpec) {

		super(fSpec);

	}

	/**
	 * Gets file handle of the runtime file.
	 * 
	 * 
	 *  file
	 */

	public File getFile() {
		if (file == null) {
			file = new File(
					((RealFileSpec) fileS).getDirectory(),
					((RealFileSpec) fileS).getName());
		}
		return file;
	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#length()
	 *      .
	 */

	public long length() {

		// Returns 0 for a missing file instead of throwing.
		return getFile().length();

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#lastModified()
	 *      .
	 */

	public long lastModified() {

		return getFile().lastModified();

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#exists()
	 */

	public boolean exists() throws IOException {

		return getFile().exists();

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime#isDirectory() .
	 */

	public boolean isDirectory() throws IOException {

		return getFile().isDirectory();

	}

	/**
	 * @see com.dorratra.rave.agent.ds.file.fileSpec.AFileSpecRuntime#getInputStream()
	 */

	protected InputStream getInputStream() throws IOException {

		// Opened fresh on each call; AFileSpecRuntime closes it after the read.
		return new FileInputStream(getFile());

	}
}
