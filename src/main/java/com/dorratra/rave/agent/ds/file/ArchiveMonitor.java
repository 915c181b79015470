/*
 * Periodic task for archive files found by the file system monitor. When archives are not
 * exploded, each changed archive is reported as one binary file, with its MD5 digest computed on
 * demand. Otherwise the archive is queued in fJarFiles, and each collect run walks a bounded
 * number of queued archives with a JarFileWalker. fFileSets records the member entries of each
 * archive, so that deleteArchive can report every member's deletion before the archive's own.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.agent.ds.file.fileSpec.ZipEntryFileSpec;
import com.dorratra.rave.agent.ds.file.fileSpec.ZipEntryFileSpecRuntime;
import com.dorratra.rave.agent.ds.task.IDataSourceTask;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.rave.spec.ds.filemonitor.BinaryFileContent;
import com.dorratra.rave.spec.ds.filemonitor.FileContent;
import com.dorratra.rave.utils.FastMD5Encoder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ArchiveMonitor implements IDataSourceTask {

	private final FileSystemMonitor fMonitor;
	
	/**
	 * This is a HashSet, so the order in which archives are taken out is unspecified.
	 * ArchiveFileInfoHolder does not override equals, so two holders for the same archive are both
	 * kept.
	 */
	private Set /*<ArchiveFileInfoHolder>*/ fJarFiles; // archive files yet to be processed
	
	private final IModuleFeedbackChannel fFeedback; 
	
	/**
	 * Keyed by the archive's spec. It is filled by getNextJarFileWalker and loadZipEntry and read
	 * by deleteArchiveMembers.
	 */
	private HashMap /*<AFileSpec(archive), FileSet>*/ fFileSets;

	protected ArchiveMonitor(FileSystemMonitor monitor) {
		fMonitor = monitor;
		fFeedback = fMonitor.getDSListener().getFeedback();
		// Creates the queue and the map before any task method can use them.
		reset();
		
		// Hand the data source's temporary directory to the archive entry file spec runtime.
		ZipEntryFileSpecRuntime.setTmpDirName(fMonitor.getDSListener().getTmpDir());
	}
	
	/**
	 * Returns null when exploding is disabled, so callers must check the result before scheduling
	 * it.
	 */
	static final ArchiveMonitor getArchiveMonitor(FileSystemMonitor monitor) {
		if(monitor.getConfigurationProps().explodeArchiveFiles == false) {
	    	return null;
	    }	
		return new ArchiveMonitor(monitor);
	}
	
	public void schedule() {
		// Runs repeatedly, every delayBetweenArchiveIterations; the task name joins the data
		// source name and this class name.
		Schedule schedule = Schedule.getRepetetiveSchedule(fMonitor.getConfigurationProps().delayBetweenArchiveIterations);
		IDataSourceTask dataSourceCollection = this;
		fMonitor.getDSListener().addCollectionTask(dataSourceCollection, 
			schedule, fMonitor.getDataSourceName() + ":" + dataSourceCollection.getClass().getName());
	}
	
	void handleArchiveFileChange(ArchiveFileInfoHolder archiveFileHolder) throws RestartCollectionException, RestartScanException {
		if(!fMonitor.getConfigurationProps().explodeArchiveFiles ) {
			// A digest is computed here only under USE_DIGEST_AS_NEEDED, and only when the holder
			// has none. An IOException is printed, and the archive is then reported without a
			// digest.
			if ((fMonitor.getConfigurationProps().useDigest == FileDataSourceConfigProps.USE_DIGEST_AS_NEEDED) && (archiveFileHolder.getDigest() == null)) {
				try {
					archiveFileHolder.setDigest(FastMD5Encoder.getInstance().encode(archiveFileHolder.getFile()));
				} catch (IOException ioe) {
					// There was a problem in getting the MD5 checksum
					ioe.printStackTrace();
				}
			}
			FileContent fileContent = null;
			// The MD5 digest is available. 
			if (archiveFileHolder.getDigest() != null) {
				fileContent = new BinaryFileContent(fMonitor.getDSListener().getDSInstance(),
						archiveFileHolder.getFileSpec().getFullName(),
						archiveFileHolder.getFileSpec().getFileOwner(), 
						archiveFileHolder.getLastModifiedTime(), 
						archiveFileHolder.getSize(), 
						archiveFileHolder.getDigest());
			} else { // Send without MD5 digest, as it was not available.
				fileContent = new BinaryFileContent(fMonitor.getDSListener().getDSInstance(),
						archiveFileHolder.getFileSpec().getFullName(),
						archiveFileHolder.getFileSpec().getFileOwner(), 
						archiveFileHolder.getLastModifiedTime(), 
						archiveFileHolder.getSize());
			}
			fMonitor.reportChangeEvent(fileContent, archiveFileHolder.getFileSpec(), archiveFileHolder.newFile()); 
		}
		else {
			fFeedback.debug("Adding to list of jar files to be processed: " + archiveFileHolder.getFileSpec());
			// The archive is not walked here; a later collect run picks it up.
			fJarFiles.add(archiveFileHolder);
		}
	}
	
	FileSystemMonitor getFileSystemMonitor() {
		return fMonitor;
	}

	public void init(IDataSourceListener listener){}
	
	public void collect() throws RestartCollectionException, RestartScanException {
		// At most this many archives are walked per run. Because of the do-while, one is attempted
		// even if the value is zero or negative. For example, with 3 and five archives queued,
		// three are walked now and two wait for the next scheduled run.
		int i = fMonitor.getConfigurationProps().filesPerArchiveIteration;
		
		do {
			JarFileWalker jarFileWalker = getNextJarFileWalker();
			if(jarFileWalker == null) {
				break;
			}
			
			jarFileWalker.collectContent();
			i --;
		} while (i > 0);
	}
	
	protected boolean moreFiles() {
		if(fJarFiles.isEmpty()) {
			return false;
		}
		return true;
	}
	
	private JarFileWalker getNextJarFileWalker() {
		AFileSpec archiveFileS = null; 
		if(fJarFiles.isEmpty()) {
			return null;
		}
		// Picks an arbitrary holder and removes it before it is walked, so a walk that throws does
		// not leave it in the queue.
		ArchiveFileInfoHolder archiveFileHolder = (ArchiveFileInfoHolder)fJarFiles.iterator().next();
		archiveFileS = archiveFileHolder.getFileSpec();
		fJarFiles.remove(archiveFileHolder);
		// The walker is handed the entries recorded for this archive in an earlier pass. On a
		// first visit it gets an empty set, which is stored in the map.
		FileSet prevFileSet = (FileSet)fFileSets.get(archiveFileS);

		if (prevFileSet == null) {
			prevFileSet = new FileSet(fFeedback);
			fFileSets.put(archiveFileS, prevFileSet);
		} 
		
		JarFileWalker walker = new JarFileWalker(this, archiveFileHolder, prevFileSet);
		return walker;
	}
	
	/**
	 * Done once the queue of archives is empty.
	 */
	public boolean isDone() {
		return !moreFiles();
	}

	public void stop() {
	}

	public void restartScan() {
		fMonitor.restartScan();
	}
	
	public void restartCollection() {
		fMonitor.restartCollection();
	}
	
	
	/**
	 * Adds one entry to its parent archive's set, creating the set on first use, without walking
	 * the archive.
	 */
	public void loadZipEntry(ZipEntryFileSpec fSpec){
		AFileSpec parentSpec = fSpec.getParentFileSpec();
		FileSet prevFileSet = (FileSet)fFileSets.get(parentSpec);
		if(prevFileSet == null) {
			prevFileSet = new FileSet(fFeedback);
			fFileSets.put(parentSpec, prevFileSet);
		}
		prevFileSet.addFile(fSpec);


	}
	
	/**
	 * Members are reported as deleted first, then the archive itself.
	 */
	void deleteArchive(AFileSpec archive) throws RestartCollectionException, RestartScanException  {
		deleteArchiveMembers(archive);
		fMonitor.reportDeleteEvent(archive);
	}
	private void deleteArchiveMembers(AFileSpec archive) throws RestartCollectionException, RestartScanException {
		IDataSourceListener listener = fMonitor.getDSListener();
		// Member deletions are skipped if the archive has no cache entry or no recorded set;
		// deleteArchive still reports the archive itself.
		if(listener.getCache().get(archive) == null) return;
		
		FileSet memberFiles = (FileSet)fFileSets.get(archive);
		if(memberFiles == null) return;
		Iterator iter = memberFiles.getFileIterator();
		while(iter.hasNext()) {
			ZipEntryFileSpec memberFile = (ZipEntryFileSpec)iter.next();
			this.fMonitor.reportDeletion(memberFile);
		}
		// The set is dropped so that a later re-addition of the same archive starts from an empty
		// set.
		fFileSets.remove(archive);	
		return;
	}

	/**
	 * Discards both the pending archives and every recorded member set.
	 */
	void reset() {
		fJarFiles = new HashSet();
		fFileSets = new HashMap();
	}
	

}
