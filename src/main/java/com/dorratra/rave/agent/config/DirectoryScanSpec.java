package com.dorratra.rave.agent.config;

import com.dorratra.rave.agent.ds.file.FilePatternFilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Immutable
 */

public final class DirectoryScanSpec {

	private final File fRootDirectory;
	private final boolean fRecursive;
	private final FilePatternFilter fPatternFilter;
	private final File[] fExcludeSubDirectories;
	
	
	/**
	 * A null exclude list becomes an empty array, so the exclusion loop never needs a null check.
	 */
	public DirectoryScanSpec(File rootDirectory, boolean recursive, FilePatternFilter fileSet, 
							 File[] excludeSubDirectories) {
		super();
		fRootDirectory = rootDirectory;
		fRecursive = recursive;
		fPatternFilter = fileSet;
		fExcludeSubDirectories = excludeSubDirectories == null ? new File[0] : excludeSubDirectories;
	}
	
	public FileFilter getFilePatternFilter() {
		return fPatternFilter;
	}
	

	public boolean isRecursive() {
		return fRecursive;
	}

	public File getRootDirectory() {
		return fRootDirectory;
	}

	/**
	 * Exclusion matches exact paths only; a directory nested below an excluded directory still
	 * returns true.
	 */
	public boolean shouldProcessSubDirectory(File subDirectory) {
		//we'll always process the root-dir
		if (subDirectory.equals(getRootDirectory())) {
			return true;
		}

		//if we're not recursive, only root matches
		if (!fRecursive) {
			return false;
		}

		//we are recursive, so check if
		//subdir is in exclude dirs list

			for (int i = 0; i < fExcludeSubDirectories.length; i++) {
				final File excludeDir = fExcludeSubDirectories[i];
				// File.compareTo compares the path strings without resolving them, so a relative
				// path and an absolute path to the same directory do not match.
				if (subDirectory.compareTo(excludeDir) == 0) {
					//subdir is in exclude dirs list
					return false;
				}
			}
		
		return true;
		
	}

	public String toString() {
		return "DirectoryScanSpec[" + fRootDirectory + "]";
	}
	
}
