package com.dorratra.rave.agent.ds.file.fileSpec;

import com.dorratra.util.HashCodeUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Represents a runtime file within a zip or jar.
 * 
 * 
 */

public final class ZipEntryFileSpec extends AFileSpec {


	/** Serial id. */
	private static final long serialVersionUID = 1l;

	private static final Map fEntries = new WeakHashMap();

	/**
	 * Joins archive and entry names, e.g. "app.jar" and "lib/x.jar" give "app.jar:lib/x.jar";
	 * nesting repeats the pattern.
	 */
	public static final String kSeparator = ":";

	/**
	 * The enclosing archive, either a real file or another archive entry for nested archives.
	 */
	private AFileSpec fParent;

	/**
	 * Empty constructor for {@link java.io.Externalizable interface}.
	 */

	public ZipEntryFileSpec() {
	}

	/**
	 * Instantiates a new jar entry.
	 * 
	 * @param parent
	 *            representing the archive
	 * @param name
	 *            the restricted archive entry name
	 * 
	 * 
	 */

	private ZipEntryFileSpec(AFileSpec parent, String name) {

		// The parent is not checked here; a null parent makes equals, hashCode and toString throw.
		super(name);
		fParent = parent;

	}

	/**
	 * Returns the single shared instance equal to the given entry.
	 * 
	 * @param entry
	 *            the jar entry to compare
	 * 
	 *  jar file entry
	 * 
	 * 
	 */

	private static synchronized ZipEntryFileSpec get(ZipEntryFileSpec entry) {

		ZipEntryFileSpec oldFileSpec = null;

		WeakReference prevRef = (WeakReference) fEntries.get(entry);

		if (prevRef != null) {

			// A cleared weak reference counts as absent, and the given entry takes its place.
			oldFileSpec = (ZipEntryFileSpec) prevRef.get();

		}

		if (oldFileSpec == null) {

			fEntries.put(entry, new WeakReference(entry));

			return entry;

		} else {

			return oldFileSpec;

		}

	}

	/**
	 * Returns the single shared instance for the given archive and entry name.
	 * 
	 * @param parent
	 *            representing the archive
	 * @param name
	 *            the restricted archive entry name
	 * 
	 *  jar file entry
	 * 
	 * 
	 */

	public static ZipEntryFileSpec get(final AFileSpec parent, final String name) {

		ZipEntryFileSpec entry = new ZipEntryFileSpec(parent, name);

		return get(entry);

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

		if (o == this) {

			return true;

		}

		if (o != null && o instanceof ZipEntryFileSpec) {

			ZipEntryFileSpec entry = (ZipEntryFileSpec) o;

			// Uses equals rather than identity because deserialized names are not interned.
			return entry.fName.equals(fName)
					&& fParent.equals(entry.fParent);

		}

		return false;

	}

	/**
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		// Must stay consistent with equals; it combines the parent hash and the entry name.
		return HashCodeUtils.accumulateHashCode(fParent.hashCode(), fName);
	}
	
	/**
	 * Return the string representation of this entry.
	 * 
	 * 
	 */

	public String toString() {

		return fParent.toString() + kSeparator + fName;

	}
	
	/**
	 * Gets parent runtime file, represented as file runtime spec.
	 * 
	 * 
	 *  file spec
	 */

	public AFileSpec getParentFileSpec() {

		return fParent;
	}
	/**
	 * @return The full name of the file.
	 */
	public String getFullName() {

		return toString();

	}

	/**
	 * Handles the singleton issue on deserialization.
	 * 
	 * 
	 *  jar file entry
	 * 
	 * @exception ObjectStreamException
	 *                if a object stream problem occurs
	 */

	private Object readResolve() throws ObjectStreamException {

		// The parent has already been resolved while reading, so the lookup matches existing
		// instances.
		return get(this);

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
		// The parent is written as a whole object, so nested archives serialize their full chain.
		fParent = (AFileSpec) in.readObject();

	}

	/**
	 * Writes the external.
	 * 
	 * @param out
	 *            the out
	 * 
	 * @exception IOException
	 *                Signals that an I/O exception has occurred.
	 * 
	 * @see Externalizable#writeExternal(ObjectOutput)
	 */

	public void writeExternal(ObjectOutput out) throws IOException {

		super.writeExternal(out);
		out.writeObject(fParent);

	}

}
