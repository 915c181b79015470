/*
 * Polls real files found by directory scanners a batch at a time, compares each with its cached
 * entry and reports additions, modifications and deletions to the data source listener. init
 * builds one DirectoryScanner per scan spec, seeds the current file set from the cache through
 * forceRestart, then schedules the scanners and the archive monitor. collect walks curFileSet's
 * iterator; when the iterator runs out, handleIteratorOver swaps in the next scanned set, but only
 * once every scanner has reported and the archive monitor is done, and reports deletions for files
 * that vanished. Changed archives go to the archive monitor, and JarFileWalker calls back into
 * pollAndReportFileContent, reportChangeEvent and reportDeletion for archive entries.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.cache.IRaveContentCache;
import com.dorratra.rave.agent.config.DirectoryScanSpec;
import com.dorratra.rave.agent.ds.IAgentContentChangeEvent;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpecRuntime;
import com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime;
import com.dorratra.rave.agent.ds.file.fileSpec.RealFileSpec;
import com.dorratra.rave.agent.ds.file.fileSpec.RealFileSpecRuntime;
import com.dorratra.rave.agent.ds.file.fileSpec.ZipEntryFileSpec;
import com.dorratra.rave.agent.ds.task.IDataSourceTask;
import com.dorratra.rave.spec.ds.filemonitor.ASCIIFileContent;
import com.dorratra.rave.spec.ds.filemonitor.FileContent;
import com.dorratra.rave.spec.ds.filemonitor.FileContentValue;
import com.dorratra.rave.utils.FastMD5Encoder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class FileSystemMonitor implements IPolledDataSource, IDataSourceTask {
    
    //~ Static fields/initializers =============================================

    private static final String FS_DATA_SOURCE_TYPE = "File System Monitor";

    /**
     * Shared iterator that yields nothing; forceRestart assigns it so that the next collect goes
     * straight to handleIteratorOver.
     */
    private static final Iterator EMPTY_ITER = new Iterator() {
            public boolean hasNext() {
                return false;
            }

            public Object next() {
                throw new NoSuchElementException();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    
    //~ Instance fields ========================================================

    protected ArchiveMonitor archiveMonitor;
    /**
     * Baseline for deletion detection: the files of the last completed scan, or the real files
     * from the cache right after a restart.
     */
    protected FileSet curFileSet;
    protected Iterator fileSetIterator;
    private DirScannerListener dirScnannerReporterListener;
    /**
     * True when the cache held no real files, so the first swap of file sets reports neither
     * endOfScan nor deletions.
     */
    private boolean beforeFirstScan;
    private final FileDataSourceConfigProps dataSourceConfigProps;
    protected List dirScanners;
    private IDataSourceListener listener;
    private List scanDirectories;
    /**
     * Set by forceRestart; makes handleIteratorOver wait until every scanner has reported, and
     * suppresses endOfScan for that first swap.
     */
    private boolean forceWaitForDirScan;
    
    //~ Constructors ===========================================================

    public FileSystemMonitor(List scanDirectories, FileDataSourceConfigProps dataSourceConfigProps) {
        this.dataSourceConfigProps = dataSourceConfigProps;
        this.scanDirectories = scanDirectories;
    }
    
    //~ Methods ================================================================

    public void init(IDataSourceListener listener) {
        this.listener = listener;

        archiveMonitor = ArchiveMonitor.getArchiveMonitor(this);

        // The listener is told how many reports to expect, one per scan directory, so allReported
        // can tell when a full scan is in.
        dirScnannerReporterListener = new DirScannerListener(scanDirectories.size(), listener.getFeedback());

        dirScanners = new LinkedList();
        for (Iterator iter = scanDirectories.iterator(); iter.hasNext();) {
            dirScanners.add(new DirectoryScanner(this, (DirectoryScanSpec)iter.next(), dirScnannerReporterListener));
        }
        // The spec list is dropped once the scanners exist, so init must run only once: a second
        // call would dereference null at scanDirectories.size().
        scanDirectories = null;

        // The baseline, the empty iterator and the wait flag are set before the scanners are
        // scheduled.
        forceRestart();

        schedule();
    }

    public void collect() throws RestartCollectionException, RestartScanException {
        // Batch budget. Because the loop is do-while, at least one file is polled per call: with 5
        // the loop runs for i = 5..1, polling five files; with 0, the first pass runs and then --i
        // gives -1, so one file is polled.
        int i = dataSourceConfigProps.filesPerIteration;

        do {
            // When the set is exhausted, collect tries to swap in the next one. If the iterator is
            // still empty (it is still waiting, or the new set is empty), collect returns and
            // retries on the next call.
            if (!fileSetIterator.hasNext()) {
                handleIteratorOver();
                if (!fileSetIterator.hasNext()) {
                    return;
                }
            }

            // The cast requires every file in the set to be a real file; loadCacheList adds only
            // RealFileSpec entries for this reason.
            IFileSpecRuntime nextFile = new RealFileSpecRuntime((RealFileSpec)fileSetIterator.next());
            try {
                pollAndReportFileContent(nextFile);
            } catch(IOException e) {
                // An IOException skips only this file and the batch goes on, while the restart
                // exceptions propagate to the caller.
                getFeedbackChannel().warn("Error" + " tracking change in " + nextFile + ". " + "No data will be reported " + "for this file in this run. " + "If this is an intermittent problem " + "(e.g. file locked) it may be ignored " + "as long as it does not persist.");
                getFeedbackChannel().verbose("", e);
            }
        } while(--i > 0);
    }

    private void handleIteratorOver() throws RestartCollectionException, RestartScanException {
        boolean reportEndOfScan = true;

        // On the first swap after a restart, the set being replaced is the cache baseline and not
        // a finished scan, so endOfScan is withheld; deletions are still checked against it.
        if (forceWaitForDirScan) {
            if (!dirScnannerReporterListener.allReported()) {
                // wait for all dir scanners to report before proceeding
                getFeedbackChannel().debug("Waiting for dir scanners to report.");
                return;
            }
            forceWaitForDirScan = false;
            reportEndOfScan = false;
        }

        /*
         * Wait until the archive monitor is done before iterating too...
         */
        if (archiveMonitor != null && !archiveMonitor.isDone()) {
            getFeedbackChannel().info("Waiting for archive monitor to finish scan.");
            return;
        }

        // On normal rotations forceWaitForDirScan is false, and this check can fail; the exhausted
        // iterator is then kept and collect returns until every scanner has reported.
        if (dirScnannerReporterListener.allReported()) {
            FileSet nextFileSet = new FileSet(dirScnannerReporterListener.restartListening());
            // Scanners are rescheduled at once, so the next scan runs while the new set is being
            // polled.
            dirScannersSchedule();

            if (!beforeFirstScan) {
                if (reportEndOfScan) {
                    listener.endOfScan();
                }
                // This must run before curFileSet is replaced, because deletions are the files of
                // the old set that are missing from nextFileSet.
                reportDeletions(nextFileSet);
            } else {
                // With an empty baseline there is nothing to compare against, so no deletions are
                // reported, and later swaps behave normally.
                beforeFirstScan = false;
            }
            curFileSet = nextFileSet;
            fileSetIterator = curFileSet.getFileIterator();
        }
    }

    public String toString() {
        return "FileSystemMonitor[" + this.listener.getDSInstance() + "]";
    }

    public void reset() {
        forceRestart();
    }

    public String getDataSourceName() {
        return FS_DATA_SOURCE_TYPE;
    }

    public FileDataSourceConfigProps getConfigurationProps() {
        return dataSourceConfigProps;
    }

    public void stop() {
    }

    /**
     * Local state is reset before the listener is notified, and the same order is used in
     * restartCollection.
     */
    public void restartScan() {
        forceRestart();
        listener.restartScan();
    }

    public void restartCollection() {
        forceRestart();
        listener.restartCollection();
    }

    IDataSourceListener getDSListener() {
        return this.listener;
    }

    /**
     * Resets the archive monitor, rebuilds the baseline from the cache and empties the iterator.
     * The next collect then enters handleIteratorOver, which waits for all scanners.
     */
    private void forceRestart() {

        if (archiveMonitor != null) {
            archiveMonitor.reset();
        }

        loadCacheList();
        fileSetIterator = EMPTY_ITER;
        forceWaitForDirScan = true;
    }

    private void loadCacheList() {
        curFileSet = new FileSet(getFeedbackChannel());
        // Cache keys are split: real files become the baseline, and any other key is cast to
        // ZipEntryFileSpec and given to the archive monitor. Without an archive monitor, those
        // entries are skipped.
        for (Iterator iter = listener.getCache().keySet().iterator(); iter.hasNext();) {
            AFileSpec fileS = (AFileSpec)iter.next();
            if (fileS instanceof RealFileSpec) {
                curFileSet.addFile(fileS);
            } else {
                if (archiveMonitor != null) {
                    archiveMonitor.loadZipEntry((ZipEntryFileSpec)fileS);
                }
            }
        }

        if (curFileSet.size() == 0) {
            // do not report deletions if we did not have any old files.
            beforeFirstScan = true;
        } else {
            beforeFirstScan = false;
        }
    }

    private IModuleFeedbackChannel getFeedbackChannel() {
        return listener.getFeedback();
    }

    private void dirScannersSchedule() {
        for (Iterator iter = dirScanners.iterator(); iter.hasNext();) {
            ((DirectoryScanner)iter.next()).schedule();
        }
    }

    private void schedule() {
        dirScannersSchedule();

        if (archiveMonitor != null) {
            archiveMonitor.schedule();
        }
    }

    /**
     * Archive status is decided from the file name alone, because a deleted file can no longer be
     * opened to check it.
     */
    void reportDeletion(AFileSpec fileS) throws RestartCollectionException, RestartScanException {
        /*
         * an additional check to be sure we treat the "deletion" of an
         * archive file...
         */
        if (archiveMonitor != null && AFileSpecRuntime.isArchiveFile(fileS.getName())) {
            archiveMonitor.deleteArchive(fileS);
        } else {
            reportDeleteEvent(fileS);
        }
    }

    /**
     * Makes one contains lookup in nextFileSet for each old file.
     */
    private void reportDeletions(FileSet nextFileSet) throws RestartCollectionException, RestartScanException {

        Iterator iter = curFileSet.getFileIterator();
        while (iter.hasNext()) {

            AFileSpec fileS = (AFileSpec)iter.next();

            if (!nextFileSet.contains(fileS)) {
                /*
                 * report deletion
                 */
                reportDeletion(fileS);
            }
        }
    }

    /**
     * Decides whether an existing file changed and, if it did, either hands it to the archive
     * monitor or builds a FileContent and reports it. The digest is computed at most once per call
     * and reused.
     */
    void pollAndReportFileContent(IFileSpecRuntime fileS) throws IOException, RestartCollectionException, RestartScanException {

        if (!fileS.exists()) {
            /*
             * Only report a test for modification if the file exists...
             * deletions are later caught with a different routine...
             */
            return;
        }

        IRaveContentCache cache = listener.getCache();
        FileCacheEntry cachedEntry = (FileCacheEntry)cache.get(fileS.getFileSpec());
        boolean fileChanged = false;
        // Negative sizes and times are clamped to 0, so a length of -1 is stored and compared as 0
        // and matches the cached value next time.
        long fileSize = fileS.length() >= 0 ? fileS.length() : 0;
        long lastModified = fileS.lastModified() >= 0 ? fileS.lastModified() : 0;
        boolean newFile = false;
        byte[] digest = null;

        // Decision table: no cache entry means a new file. A cached digest with ALWAYS means the
        // digest is compared on every poll. With other modes the size and time are compared first,
        // and AS_NEEDED then confirms a change by digest. For example, if only lastModified moved
        // and the digest matches, no event is sent. With no cached digest, any mode but NEVER
        // counts the file as changed.
        if (cachedEntry == null) {
            /*
             * It's a new file!
             */
            fileChanged = true;
            newFile = true;
        } else if (cachedEntry.hasDigest()) {
            // In ALWAYS mode the file is hashed on every poll, whatever its size or time.
            if (dataSourceConfigProps.useDigest == FileDataSourceConfigProps.USE_DIGEST_ALWAYS) {
                // always compare the calculated digest with the cached one
                digest = FastMD5Encoder.getInstance().encode(fileS.getFile());
                if (!FileSystemMonitor.compareDigest(digest, cachedEntry.getDigest())) {
                    fileChanged = true;
                }

            } else {
                /*
                 * Otherwise we first need to determine whether the file size
                 * and the lastModified time have changed...
                 */
                if ((fileSize != cachedEntry.getLength()) || (lastModified != cachedEntry.getLastModified())) {
                    fileChanged = true;
                }

                /*
                 * Now, the file has changed - in lazy mode we verify this by
                 * comparing a calculated digest to the cached digest!
                 */
                if (fileChanged && (dataSourceConfigProps.useDigest == FileDataSourceConfigProps.USE_DIGEST_AS_NEEDED)) {
                    digest = FastMD5Encoder.getInstance().encode(fileS.getFile());

                    if (FileSystemMonitor.compareDigest(digest, cachedEntry.getDigest())) {
                        /*
                         * After all, the digest is the same...
                         */
                        fileChanged = false;
                    }
                }
            }
        } else {
            /*
             * cache has no digest...
             */
            if (dataSourceConfigProps.useDigest != FileDataSourceConfigProps.USE_DIGEST_NEVER) {
                // Assume there was a mode switch, the file is treated as changed
                fileChanged = true;
            } else {
                /*
                 * mode is 'no digest'. Compare file size and last modified time.
                 */
                if ((fileSize != cachedEntry.getLength()) || (lastModified != cachedEntry.getLastModified())) {
                    fileChanged = true;
                }
            }
        }

        if (fileChanged) {
            /*
             * A changed archive is handed over to the archive monitor.
             */
            if (archiveMonitor != null && fileS.isArchive()) {
                // The digest is passed along only if it was computed above, so it may be null
                // here.
                archiveMonitor.handleArchiveFileChange(new ArchiveFileInfoHolder(fileS.getFileSpec(), fileS.getFile(), newFile, lastModified, fileSize, digest));
            } else {
                // In NEVER mode no digest is computed, and the content constructors without a
                // digest are used.
                boolean useDigest = dataSourceConfigProps.useDigest != FileDataSourceConfigProps.USE_DIGEST_NEVER;

                if ((digest == null) && useDigest) {
                    digest = FastMD5Encoder.getInstance().encode(fileS.getFile());
                }

                /*
                 * File is different from the cached version in a non-archive
                 * dir, report a content change.
                 */
                FileContent fileContent;
                if (useDigest) {
                    // The file body is embedded only when reportContent allows it; otherwise only
                    // the metadata is sent.
                    if (this.reportContent(fileS)) {
                        fileContent = new ASCIIFileContent(listener.getDSInstance(), fileS.getFullName(), fileS.getFileOwner(), new FileContentValue(fileS.getContent()), lastModified, fileSize, digest);
                    } else {
                        fileContent = new FileContent(listener.getDSInstance(), fileS.getFullName(), fileS.getFileOwner(), lastModified, fileSize, digest);
                    }
                } else {
                    if (this.reportContent(fileS)) {
                        fileContent = new ASCIIFileContent(listener.getDSInstance(), fileS.getFullName(), fileS.getFileOwner(), new FileContentValue(fileS.getContent()), lastModified, fileSize);
                    } else {
                        fileContent = new FileContent(listener.getDSInstance(), fileS.getFullName(), fileS.getFileOwner(), lastModified, fileSize);
                    }
                }

                /*
                 * we will use the fileSpec variants here as label
                 */
                reportChangeEvent(fileContent, fileS.getFileSpec(), newFile);
            }
        }
    }

    /**
     * The event time is the moment of reporting, not the file's lastModified; newFile selects an
     * addition or a modification event.
     */
    void reportChangeEvent(FileContent fileContent, AFileSpec fileS, boolean newFile) throws RestartCollectionException, RestartScanException {

        IAgentContentChangeEvent contentChangeEvent;

        if (newFile) {
            contentChangeEvent = AgentFileChangeEvent.getAdditionChangeEvent((new Date()).getTime(), fileS, fileContent);
        } else {
            contentChangeEvent = AgentFileChangeEvent.getModificationChangeEvent((new Date()).getTime(), fileS, fileContent);
        }

        listener.contentChangeEvent(contentChangeEvent);
    }

    /**
     * A deletion is reported only for files present in the cache, so deleting an unknown or
     * already removed spec sends no event.
     */
    void reportDeleteEvent(AFileSpec fileS) throws RestartCollectionException, RestartScanException {
        IRaveContentCache cache = listener.getCache();

        FileCacheEntry cachedEntry = (FileCacheEntry)cache.get(fileS);
        if (cachedEntry == null) {
            return;
        }

        /*
         * we will use the fileSpec variants here as label
         */
        IAgentContentChangeEvent contentChangeEvent = AgentFileChangeEvent.getDeletionChangeEvent((new Date()).getTime(), fileS, listener.getDSInstance(), FileContent.class);

        listener.contentChangeEvent(contentChangeEvent);
    }

    /**
     * Content is uploaded only when the file is strictly smaller than maxFileSizeToUpload, has
     * none of the listed extensions, is not an archive and is ASCII. The endsWith checks are
     * case-sensitive, so "A.JPG" passes them and relies on isASCII. Short-circuiting means isASCII
     * runs only after every cheaper check has passed.
     */
    boolean reportContent(IFileSpecRuntime fileS) throws IOException {
        String fileName = fileS.getName();
        return (
            (fileS.length() < dataSourceConfigProps.maxFileSizeToUpload) &&
            !fileName.endsWith(".class") && !fileName.endsWith(".gif") && !fileName.endsWith(".jpeg") && !fileName.endsWith(".jpg") && !fileName.endsWith(".png") && !fileName.endsWith(".bmp") && !fileName.endsWith(".pdf") && !fileName.endsWith(".doc") && !fileName.endsWith(".exe") && !fileName.endsWith(".dll") && !fileName.endsWith(".cab") && !fileName.endsWith(".ocx") && !fileName.endsWith(".sys") && !fileName.endsWith(".bin") &&
            !fileName.endsWith(".so") && !fileName.endsWith(".ico") && !fileName.endsWith(".tar") && !fileS.isArchive() &&
            fileS.isASCII());
    }

    /**
     * Arrays.equals counts two null arrays as equal, but one null and one non-null as different.
     */
    private static final boolean compareDigest(byte[] first, byte[] second) {
        return Arrays.equals(first, second);
    }
}
