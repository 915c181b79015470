package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.IOException;

/**
 * Miscellaneous utility methods.
 */
public final class RaveUtil {
	private RaveUtil() {}

	/**
	 *  This method ensures that a directory exists.
	 *  If it does not exist, then it is created.
	 *
	 *  @param dirName The directory to check.
	 *  @param feedback The feedback channel.
	 *  @return The absolute pathname to the <b>directory</b>
	 *  (i.e. terminated by the file separator).
	 */
	public static final String checkCreateMandatoryDirectory(String dirName, IModuleFeedbackChannel feedback)
		throws IOException {
		File dirHandle = new File(dirName);

		// A path that already exists is accepted as is. mkdirs also creates missing parent
		// directories, and a failure is reported on the feedback channel before the exception is
		// thrown.
		if (!dirHandle.exists() && !dirHandle.mkdirs()) {
			String errorMsg = "Failed creating mandatory directory: " +
							  dirName +
							  "; Path: " +
							  dirHandle.getAbsolutePath();
			feedback.error(errorMsg);
			throw new IOException(errorMsg);
		}

		// The trailing separator lets callers append a file name directly.
		return dirHandle.getAbsolutePath() + File.separator;
	}
}
