package com.dorratra.rave.agent.ds.file.fileSpec;

import java.io.File;
import java.io.IOException;

/**
 * File spec view offering metadata, content and owner for a plain file or an archive entry.
 */
public interface IFileSpec {

	/**
	 * @return length of the file
	 * @throws IOException
	 */
	public long length() throws IOException;

	/**
	 * @return last change time of the file
	 * @throws IOException
	 */
	public long lastModified() throws IOException;

	/**
	 * @return test if the file exists.
	 */
	public boolean exists() throws IOException;

	/**
	 * May have to create a file on disk first, hence the IOException.
	 */
	public File getFile() throws IOException;

	/**
	 * @return The relative name of the file.
	 */
	public String getName();
	
	/**
	 * @return The full name of the file.
	 */
	public String getFullName();

	/**
	 * May be null when the owner cannot be determined.
	 */
	public String getFileOwner();

	byte[] getContent() throws IOException ;

	/**
	 * @return is directory
	 */
	public boolean isDirectory() throws IOException;

	public boolean isArchive();
	public boolean isASCII() throws IOException;
	
	public AFileSpec getFileSpec();
}
