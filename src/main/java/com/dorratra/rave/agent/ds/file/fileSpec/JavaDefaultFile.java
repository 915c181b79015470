/*
 * A java.io.File that can report its owner; this plain version always reports null.
 */
package com.dorratra.rave.agent.ds.file.fileSpec;

import java.io.File;

public class JavaDefaultFile extends File {
	private static final long serialVersionUID = 1L;
	public JavaDefaultFile(String path) {
		super(path);
	}
	public String getOwner() throws UnsupportedOperationException  {
		return null;
	}
}
