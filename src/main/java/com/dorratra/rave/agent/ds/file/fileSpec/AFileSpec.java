package com.dorratra.rave.agent.ds.file.fileSpec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base for file specs that are kept, compared and serialized by name; subclasses add where the
 * name lives (a directory or an enclosing archive).
 */
public abstract class AFileSpec implements Externalizable {

	protected String fName;

	public AFileSpec() {
	}

	protected AFileSpec(String name) {
		if (name == null) { 
			throw new IllegalArgumentException("File name must be provided!");
		}	
		// The name is interned so subclasses can compare names with == as well as equals.
		fName = name.intern();
	}

	/**
	 * @return String representation of the FileSpec. exemple :
	 *         dir/some_file.txt or myApp.jar:content-pack/myJar.jar
	 */
	public abstract String toString();

	/**
	 * @return The relative name of the file.
	 */
	public String getName() {
		
		return fName;
	}
	
	/**
	 * @return The complete name of the file.
	 *  
	 */
	public abstract String getFullName();

	/**
	 * Reads the external.
	 * 
	 * @param in
	 *            The in.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException
	 *             the class not found exception
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Stored as read, without interning, so a deserialized name is only identical to interned
		// names once readResolve maps it to a shared instance.
		fName = (String) in.readObject();
	}

	/**
	 * Builds a platform file for the full name on every call; returns null when the Java fallback
	 * is in use or, for native files, when the file does not exist.
	 */
	public String getFileOwner() {
		String owner;
		FileFactory factory = FileFactory.getFileFactory();
		JavaDefaultFile file = factory.getFile(getFullName());
		owner = file.getOwner();
		return owner;
	}

	/**
	 * <code>writeExternal</code>.  (serialization hook)
	 * @param out a <code>ObjectOutput</code> value
	 * @exception IOException if an error occurs
	 */

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fName);
	}
	
	
	
}
