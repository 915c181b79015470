/*
 * Shared constants for the merge utility: names of the three config file types, a skip tag, a
 * failure message template, the log file and output folder names, and the platform line separator.
 */
package com.dorratra.introscope.agent.upgrade.merge.util;

public class KMergeConstants {

    public static final String kNewline = System.getProperty("line.separator");

    public static final String kProfileType = "profile";

    public static final String kPblType = "pbl";

    public static final String kPbdType = "pbd";

    public static final String kSkipMergeTag = "Skip.Merge";

    public static final String kMergeExceptionMessage = "Failed to merge {0} because {1}.";

    public static final int kHeaderDelimitDeterminer = 10;

    public static final String kMergeLogFile = "mergeutility.log";

    public static final String kMergedOutputFolderName = "mergedoutput";

}
