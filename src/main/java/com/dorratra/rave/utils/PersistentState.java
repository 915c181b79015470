package com.dorratra.rave.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * One serialized object kept in a file. A write goes to a pending file beside it, and commit puts
 * the pending file in its place, so a crash between the two leaves the last committed object.
 */
public class PersistentState {
	private static final String kPendingSuffix = ".pending";

	private final File fFile;
	private final File fPendingFile;
	private boolean fDirty;

	/**
	 * @param createDir whether to create the directory when it does not exist
	 */
	public PersistentState(String dir, String name, boolean createDir) throws IOException {
		File directory = new File(dir);
		// Without createDir, a missing directory is no error here: read then returns null, and
		// write fails.
		if (createDir && !directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Failed creating directory " + directory.getAbsolutePath());
		}
		fFile = new File(directory, name);
		fPendingFile = new File(directory, name + kPendingSuffix);
	}

	/**
	 * @return the committed object, or null when nothing was committed
	 */
	public Object read() throws IOException {
		return read2(PersistentState.class.getClassLoader());
	}

	/**
	 * As read, resolving the classes of the object through the given loader.
	 */
	public Object read2(final ClassLoader loader) throws IOException {
		// The length is 0 for a missing file as well as an empty one, so both read as nothing
		// committed.
		if (fFile.length() == 0) {
			return null;
		}
		InputStream in = new BufferedInputStream(new FileInputStream(fFile));
		try {
			return new ObjectInputStream(in) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						// The given loader is tried first, and the stream's own resolution is the
						// fallback for classes it cannot see.
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			}.readObject();
		} catch (ClassNotFoundException e) {
			// A class that neither loader finds is reported as an IOException, the only exception
			// read declares.
			throw new IOException("Failed reading " + fFile + ": " + e.getMessage());
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the object to the pending file; it replaces the committed one on commit.
	 */
	public synchronized void write(Object state) throws IOException {
		// Overwrites any pending file left by an earlier write that was not committed.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fPendingFile)));
		try {
			out.writeObject(state);
		} finally {
			out.close();
		}
		// Set only once the pending file is fully written and closed; a failed write leaves the
		// flag as it was.
		fDirty = true;
	}

	/**
	 * The lock is held across both steps, so no other write lands between this write and its
	 * commit.
	 */
	public synchronized void writeAndCommit(Object state) throws IOException {
		write(state);
		commit();
	}

	public synchronized void commit() throws IOException {
		// The committed file is deleted first, because File.renameTo may fail on some platforms
		// when the target exists.
		if ((fFile.exists() && !fFile.delete()) || !fPendingFile.renameTo(fFile)) {
			throw new IOException("Failed committing " + fFile);
		}
		fDirty = false;
	}

	/**
	 * @return true if a write has not been committed
	 */
	public synchronized boolean isDirty() {
		return fDirty;
	}

	/**
	 * Deletes the files.
	 */
	public synchronized void destroy() {
		fPendingFile.delete();
		fFile.delete();
		fDirty = false;
	}
}
