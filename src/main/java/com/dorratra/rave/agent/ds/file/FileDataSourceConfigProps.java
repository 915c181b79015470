/*
 * Holds the tuning values set by FileDataSourceConfig's property parsing, with these defaults used
 * when a property is absent; useDigest holds one of the three USE_DIGEST constants.
 */
package com.dorratra.rave.agent.ds.file;

public final class FileDataSourceConfigProps {
   public static final int USE_DIGEST_AS_NEEDED = 0;
   public static final int USE_DIGEST_ALWAYS = 1;
   public static final int USE_DIGEST_NEVER = 2;
   boolean explodeArchiveFiles = false;
   int maxFileSizeToUpload = 50*1024; //50k
   int delayBetweenIterations = 3;
   int filesPerIteration = 5;
   int delayBetweenArchiveIterations = 10;
   int filesPerArchiveIteration = 1;
   int useDigest = USE_DIGEST_AS_NEEDED;
}
