package com.dorratra.rave.agent.ds.file;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashSet;
import java.util.Set;

/**
 * Gathers the file sets from a fixed number of directory scanners and hands them over once all
 * have reported.
 */
public final class DirScannerListener {

	/**
	 * Number of DirectoryScanner(s) to wait for reporting
	 */
	private int numReporters;
	
	/**
	 * Keeps track of the reporters that have been heard
	 */
	private Set reporters;
	
	/**
	 * fills up as the reporters report in
	 */
	private FileSet nextFileSet;
	
	/**
	 * Feedback Mechanism
	 */
	private IModuleFeedbackChannel feedback;
	
	DirScannerListener(int pNumReporters, IModuleFeedbackChannel pFeedback) {
		numReporters = pNumReporters; 
		
		reporters = new HashSet();
		
		feedback = pFeedback;
		
		nextFileSet = new FileSet(feedback);
	}
	
	/**
	 * @return a file set containing the list of files returned by
	 * the scanners in the previous iteration
	 */
	synchronized FileSet restartListening() {
		// Handing over a partial set would make unreported files look deleted.
		if(!allReported()) {
			throw new IllegalStateException("Request to start listening while run not complete!");
		}
		
		reporters.clear();
		
		FileSet processedFileSet = nextFileSet;
		
		nextFileSet = new FileSet(feedback);
		
		return processedFileSet;
	}
	
	/**
	 * Each scanner may report once per round; a second report throws until restartListening()
	 * clears the round.
	 */
	synchronized void report(DirectoryScanner reporter, FileSet newFileSet) {
		if(reporters.contains(reporter)) {
			throw new RuntimeException("Reporter reported more than once! Reporter: " + reporter);
		}
		nextFileSet.addAll(newFileSet);
		reporters.add(reporter);
	}
	
	synchronized boolean allReported() {
		return reporters.size() == numReporters;
	}
}
