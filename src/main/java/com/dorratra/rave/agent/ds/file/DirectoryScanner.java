package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.config.DirectoryScanSpec;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.rave.agent.ds.file.fileSpec.RealFileSpec;
import com.dorratra.rave.agent.ds.task.IDataSourceTask;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.IOException;

/**
 * One-shot task that scans one directory spec and reports the found files to the shared listener.
 */
class DirectoryScanner implements IDataSourceTask {

	private FileSystemMonitor fsMonitor;
	
	private DirectoryScanSpec scanSpec;
	
	/**
	 * Feedback Mechanism
	 */
	private IModuleFeedbackChannel feedback;
	
	/**
	 * Collects the results of the scan
	 */
	private DirScannerListener scanListener;
	
	private static final Schedule kSchedule = Schedule.getOneRunSchedule();					
	
	/**
	 * Constructor
	 * 
	 * @param spec the directory scan specification
	 */
	public DirectoryScanner(FileSystemMonitor monitor, DirectoryScanSpec spec, DirScannerListener pScanListener) {
		fsMonitor = monitor;
		scanSpec = spec;
		feedback = fsMonitor.getDSListener().getFeedback();
		scanListener = pScanListener;
	}
	
	public void schedule() {
		fsMonitor.getDSListener().addCollectionTask(this, 
				kSchedule, fsMonitor.getDataSourceName() + ":" + getClass().getName() +
				':' + scanSpec.toString());
	}
	
	public void init(IDataSourceListener listener) {
		
	}
	
	/**
	 * Reports even when the scan fails, so the listener's count is still reached; the set may then
	 * be partial.
	 */
	public void collect() {
		
		FileSet fileSet = new FileSet(feedback);
		try {
			
			feedback.debug("Looking for file changes in root directory " + scanSpec.getRootDirectory().getCanonicalPath());
			
			findFilesToTrack(fileSet, scanSpec.getRootDirectory());
			
			feedback.debug(fileSet.size() + " files in " + scanSpec);
		} catch (IOException ioe) {
			feedback.error("Failed scanning directory!", ioe);
			// The cause is only kept in the message; the original exception is not chained.
			throw new StopCollectionException("Failed scanning directory" + ioe.getMessage());
		} finally {
			scanListener.report(this, fileSet);
		}
	}

	public void stop() {
		
	}
	
	/**
	 * Only directories accepted by the spec are entered; entries failing the file pattern filter
	 * are never listed.
	 */
	private void findFilesToTrack(FileSet fileSet, File fileOrDirectory) {
		
		/* shall we look at this sub-directory */
		if (fileOrDirectory.isDirectory() && scanSpec.shouldProcessSubDirectory(fileOrDirectory)) {

			/* get list of files in the directory */
			File[] subFiles = fileOrDirectory.listFiles(scanSpec.getFilePatternFilter());

			// listFiles returns null on an I/O error or when the path is not a directory, so such
			// directories are skipped.
			if (subFiles != null) {
				/* for each file, if it is found to be a file, get DS & Root agnostic file spec */
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].isFile()) {
						try {
							fileSet.addFile(RealFileSpec.get(subFiles[i]));
						} catch (IOException e) {
							feedback.error("Failed scanning directory!", e);
							throw new StopCollectionException("Failed scanning directory!" + e.getMessage());
						}
					} else if (scanSpec.isRecursive()) {
						/* if the scan spec calls for a recursive scan, does a call to find files to track the next level's files */
						findFilesToTrack(fileSet, subFiles[i]);
					}
				}
			}
		}
	}

	public void restartScan() {
		fsMonitor.restartScan();
	}
	
	public void restartCollection() {
		fsMonitor.restartCollection();
	}
	
	
}
