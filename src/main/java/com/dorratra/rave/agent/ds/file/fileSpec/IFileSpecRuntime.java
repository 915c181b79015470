package com.dorratra.rave.agent.ds.file.fileSpec;

import java.io.File;
import java.io.IOException;

/**
 * Represents the InputStream of the built object, either an archive file or a plain file directly. To one FileSpec, 1 to N FileInputStream
 */
public interface IFileSpecRuntime {

	public long length() throws IOException;

    public long lastModified() throws IOException;

    public boolean exists() throws IOException;
    
    public String toString();
    
    /**
     * For archive entries this extracts the entry into a temporary file.
     */
    public File getFile() throws IOException;

    public String getName();

    public String getFullName();

    /**
     * May be null when the owner cannot be determined.
     */
    public String getFileOwner();
	
    public boolean isDirectory() throws IOException;
    
    public AFileSpec getFileSpec();

	public boolean isArchive();

	public boolean isASCII() throws IOException;
	
	public byte[] getContent() throws IOException;
}
