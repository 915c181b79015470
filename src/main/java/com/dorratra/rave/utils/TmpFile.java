package com.dorratra.rave.utils;

import java.io.File;

/**
 * Temporary files of the change detector: deleted when the JVM exits, or all at once from their
 * directory.
 */
public final class TmpFile {
	private TmpFile() {
	}

	public static void regTmpFile(File file) {
		// Deletion is attempted only when the JVM exits normally.
		file.deleteOnExit();
	}

	/**
	 * Deletes the files directly in the directory; subdirectories are left.
	 */
	public static void deleteAllFiles(File dir) {
		// listFiles returns null when dir is not a readable directory; the loop then does nothing.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile()) {
				// A failed delete is ignored.
				files[i].delete();
			}
		}
	}
}
