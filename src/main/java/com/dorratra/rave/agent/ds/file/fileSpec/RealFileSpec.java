package com.dorratra.rave.agent.ds.file.fileSpec;

import com.dorratra.util.HashCodeUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Represents a runtime file on the disk.
 * 
 * 
 */

public class RealFileSpec extends AFileSpec {

	/** Serial id. */
	private static final long serialVersionUID = 1l;

	/**
	 * Maps each spec to a weak reference to itself, so an entry drops once no caller holds its
	 * canonical instance.
	 */
	private static final Map fEntries = new WeakHashMap();

	/**
	 * A missing directory becomes this interned empty string, giving a full name that starts with
	 * the separator.
	 */
	private static final String kEmptyString = "".intern();
	
	private String fDirectory;

	/**
	 * Empty constructor for {@link java.io.Externalizable interface}.
	 */

	public RealFileSpec() {
	}

	/**
	 * Instantiates a new real file model entry.
	 * 
	 * @param directory
	 *            the directory name
	 * @param name
	 *            the file name
	 */

	private RealFileSpec(String directory, String name) {

		super(name);
		// Directory and name are interned, so equals can compare them by identity.
		fDirectory = directory != null ? directory.intern() : kEmptyString;

	}

	/**
	 * Gets the single shared instance of the entry for the canonical form of
	 * the given file.
	 * 
	 * @param file
	 *            a valid file object
	 * 
	 *  real file entry
	 * 
	 * @exception IOException on IO problem
	 * 
	 * 
	 */

	public static RealFileSpec get(File file) throws IOException {
		// Canonicalizing first makes different spellings of one path share a single instance; a
		// root path has a null parent, stored as the empty directory.
		return get(file.getCanonicalFile().getParent(), file.getCanonicalFile()
				.getName());

	}

	/**
	 * @param o
	 *            object to compare to
	 * 
	 *  true if entries are equal, false otherwise
	 * 
	 * @see Object#equals(Object)
	 */

	public boolean equals(Object o) {

		if (this == o) {

			return true;

		}

		if (o instanceof RealFileSpec) {

			RealFileSpec entry = (RealFileSpec) o;

			// Identity comparison works only because both fields are interned in the constructor;
			// readExternal does not intern, so instances fresh from a stream rarely match each
			// other until readResolve swaps them.
			return (entry.fDirectory == fDirectory) && (entry.fName == fName);

		}

		return false;

	}

	/** @see Object#hashCode() */

	public int hashCode() {
		return HashCodeUtils.accumulateHashCode(fDirectory.hashCode(), fName);
	}

	/**
	 * Return the string representation of this entry.
	 * 
	 * 
	 */

	public String toString() {

		return getFullName();

	}

	/**
	 * Return the directory and file name joined by the file separator.
	 * 
	 * 
	 */
	@Override
	public String getFullName() {

		// For example directory "/opt/app" and name "a.jar" give "/opt/app/a.jar" on Unix.
		return fDirectory + File.separator + fName;

	}

	/**
	 * Return the directory represented by this real file model entry.
	 * 
	 * 
	 */

	public String getDirectory() {

		return fDirectory;

	}

	/**
	 * Handles the singleton <b>read</b> resolving issue on deserialization.
	 * 
	 * 
	 * @exception ObjectStreamException
	 *                on Stream problem
	 * 
	 */

	private Object readResolve() throws ObjectStreamException {

		// Replaces a deserialized copy with the shared instance so identity comparisons keep
		// working.
		return get(fDirectory, fName);

	}

	/**
	 * Returns the single shared instance for the given directory and name.
	 * 
	 * @param directory
	 *            the file directory path
	 * @param name
	 *            the runtime file name
	 * 
	 *  real file entry
	 * 
	 * 
	 */

	private static synchronized RealFileSpec get(String directory, String name) {

		// A fresh candidate is needed as the lookup key; it is kept only when no live entry
		// exists.
		RealFileSpec fileSpec = new RealFileSpec(directory, name);

		RealFileSpec oldFileSpec = null;

		WeakReference prevRef = (WeakReference) fEntries.get(fileSpec);

		if (prevRef != null) {

			// The referent may already be cleared even though the key is still present; that case
			// is treated as absent.
			oldFileSpec = (RealFileSpec) prevRef.get();

		}

		if (oldFileSpec == null) {

			fEntries.put(fileSpec, new WeakReference(fileSpec));

			return fileSpec;

		} else {

			return oldFileSpec;

		}

	}

	/**
	 * Reads the external.
	 * 
	 * @param in
	 *            the in
	 * 
	 * @exception IOException
	 *                Signals that an I/O exception has occurred.
	 * @exception ClassNotFoundException
	 *                the class not found exception
	 * 
	 * @see Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		super.readExternal(in);
		// Read order must match writeExternal: name first, then directory.
		fDirectory = (String) in.readObject();

	}

	/**
	 * Writes the external.
	 * 
	 * @param out
	 *            the out
	 * 
	 * @exception IOException
	 *                if an I/O exception occurs
	 * 
	 * @see Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {

		super.writeExternal(out);
		out.writeObject(fDirectory);

	}

}
