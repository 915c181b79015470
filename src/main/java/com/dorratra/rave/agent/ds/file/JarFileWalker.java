/*
 * Walks the entries of one changed archive and polls each file entry through FileSystemMonitor's
 * change logic. It then reports entries that were in the previous set but are now gone, and
 * finally reports a change event for the archive file itself. fPrevFileSet is modified in place:
 * each entry seen is removed from it during the walk, so the entries left over are the deleted
 * ones, and the entries seen are merged back in at the end.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.agent.ds.file.fileSpec.IFileSpecRuntime;
import com.dorratra.rave.agent.ds.file.fileSpec.ZipEntryFileSpec;
import com.dorratra.rave.agent.ds.file.fileSpec.ZipEntryFileSpecRuntime;
import com.dorratra.rave.spec.ds.filemonitor.BinaryFileContent;
import com.dorratra.rave.utils.FastMD5Encoder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

class JarFileWalker {

    /**
     * Entries known for this archive before the walk; it holds only ZipEntryFileSpec items, and
     * reportDeletions casts them on that basis.
     */
    private final FileSet fPrevFileSet;
    private ArchiveMonitor fArchiveMonitor;
    private IModuleFeedbackChannel fFeedback;
    private ArchiveFileInfoHolder fArchive;

    public JarFileWalker(ArchiveMonitor archiveMonitor, ArchiveFileInfoHolder archive, FileSet prevFileSet) {
        fArchive = archive;
        fArchiveMonitor = archiveMonitor;
        fFeedback = fArchiveMonitor.getFileSystemMonitor().getDSListener().getFeedback();
        fPrevFileSet = prevFileSet;
    }

    public void collectContent() throws RestartCollectionException, RestartScanException {

        JarFile jarFile = null;
        FileSet newFileSet = new FileSet(fFeedback);

        try {
            File archiveFile = fArchive.getFile();
            // An archive removed between change detection and this walk is only logged; no entry
            // or archive events are sent.
            if (!archiveFile.exists()) {
                fFeedback.info("Archive file " + fArchive + " deleted before archive monitor could process it. Ignoring...");
            } else {
                try {
                    jarFile = new JarFile(fArchive.getFile());

                    Enumeration entries = jarFile.entries();

                    while (entries.hasMoreElements()) {
                        ZipEntry nextEntry = (ZipEntry)entries.nextElement();
                        if (!nextEntry.isDirectory()) {
                            // Directory entries are skipped, and each file entry's spec is built
                            // from the archive's spec plus the entry name.
                            IFileSpecRuntime fileS = new ZipEntryFileSpecRuntime(ZipEntryFileSpec.get(fArchive.getFileSpec(), nextEntry.getName()), jarFile, nextEntry);
                            pollAndReportFileContent(fileS, newFileSet);
                        }
                    }

                    // Runs only after a complete enumeration. If enumeration aborts with a
                    // ZipException or an InternalError, no deletions are reported and the unseen
                    // entries stay in fPrevFileSet.
                    reportDeletions();
                } catch(ZipException ex) {
                    // A zero-length archive is skipped quietly. In both branches execution goes
                    // on, and the archive is still reported as a binary file below.
                    if (fArchive.getSize() == 0) {
                        /*
                         * Ignore zero length files
                         */
                    } else {
                        fFeedback.warn("File " + fArchive + " does not appear to be an archive file, treating as regular file (see exception)!", ex);
                    }
                } catch(InternalError ex) {
                    // enumerating a jar may throw InternalError due to JDK bug 4615343
                    fFeedback.warn("Caught InternalError exception while enumerating jar, this is probably due to Java bug ID 4615343, and if so, should not persist. " + "Ignoring this error.");

                    fFeedback.debug("Stack", ex);
                }

                // Seen entries were removed during the walk, so they are restored here. After a
                // complete walk, fPrevFileSet then holds exactly the current entries.
                fPrevFileSet.addAll(newFileSet);

                FileSystemMonitor fileSystemMonitor = fArchiveMonitor.getFileSystemMonitor();

                BinaryFileContent fileContent = null;

                // In NEVER mode the archive event carries no digest; otherwise the MD5 is computed
                // here from the archive file.
                if (fileSystemMonitor.getConfigurationProps().useDigest == FileDataSourceConfigProps.USE_DIGEST_NEVER) {
                    /*
                     * If there is no digest for the archive do not calculate it,
                     * simply don't use it...
                     */
                    fileContent = new BinaryFileContent(fileSystemMonitor.getDSListener().getDSInstance(), fArchive.getFileSpec().getFullName(), fArchive.getFileSpec().getFileOwner(), fArchive.getLastModifiedTime(), fArchive.getSize());
                } else {
                    /*
                     * Calculate and report MD5 for the archive file...
                     */
                    byte[] digest = FastMD5Encoder.getInstance().encode(fArchive.getFile());
                    fileContent = new BinaryFileContent(fileSystemMonitor.getDSListener().getDSInstance(), fArchive.getFileSpec().getFullName(), fArchive.getFileSpec().getFileOwner(), fArchive.getLastModifiedTime(), fArchive.getSize(), digest);
                }
                // The holder's newFile flag decides whether the archive is reported as added or
                // modified.
                fileSystemMonitor.reportChangeEvent(fileContent, fArchive.getFileSpec(), fArchive.newFile());
            }
        } catch(IOException ex) {
            fFeedback.error("Error tracking change in file " + fArchive + ". " + "No data will be reported " + "for this file in this run (although data for its contents may have already been reported).", ex);
        } finally {
            // The jar is closed on every path, including when restart exceptions propagate out of
            // the walk.
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch(IOException ex) {
                    fFeedback.error("Failed closing file " + fArchive, ex);
                }
            }
        }
    }

    /**
     * Entries still left in fPrevFileSet were not seen in this walk, so each is reported as
     * deleted. They are removed only after the iteration ends, not while iterating.
     */
    private void reportDeletions() throws RestartCollectionException, RestartScanException {

        FileSystemMonitor fileSystemMonitor = fArchiveMonitor.getFileSystemMonitor();

        List deleted = new ArrayList();
        Iterator oldFiles = fPrevFileSet.getFileIterator();
        while (oldFiles.hasNext()) {
            AFileSpec fileS = (ZipEntryFileSpec)oldFiles.next();
            fileSystemMonitor.reportDeletion(fileS);
            deleted.add(fileS);
        }
        for (Iterator it = deleted.iterator(); it.hasNext();) {
            fPrevFileSet.removeFile((ZipEntryFileSpec)it.next());
        }
    }

    private void pollAndReportFileContent(IFileSpecRuntime fileS, FileSet newFileSet) throws
        IOException, RestartCollectionException, RestartScanException {
        // The entry is recorded as seen before it is polled, so that reportDeletions does not
        // treat it as deleted.
        newFileSet.addFile(fileS.getFileSpec());
        
        fPrevFileSet.removeFile(fileS.getFileSpec());

        /*
         * Then we handle it as any other file...
         */
        fArchiveMonitor.getFileSystemMonitor().pollAndReportFileContent(fileS);
    }
}
