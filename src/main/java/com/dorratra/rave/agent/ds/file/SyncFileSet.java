package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;

/**
 * Synchronized variant of FileSet.
 */
public class SyncFileSet extends FileSet {

    public SyncFileSet(IModuleFeedbackChannel logger) {
        super(logger);
    }

    public SyncFileSet(FileSet fileSetToWrap) {
        super(fileSetToWrap);
    }

    public synchronized Iterator getFileIterator() {
        return super.getFileIterator();
    }

    public synchronized void addFile(AFileSpec file) {
        super.addFile(file);
    }

    public synchronized boolean removeFile(AFileSpec fileS) {
        return super.removeFile(fileS);
    }

    public synchronized boolean contains(AFileSpec fileS) {
        return super.contains(fileS);
    }

    public synchronized int size() {
        return super.size();
    }

    /**
     * Locks this set first and then the argument. Two threads merging two sets in opposite
     * directions could deadlock.
     */
    public synchronized void addAll(SyncFileSet newFileSet) {
        synchronized(newFileSet) {
            super.addAll(newFileSet);
        }
    }

    public synchronized void addAll(FileSet newFileSet) {
        super.addAll(newFileSet);
    }

    /**
     * Both toArray forms hold the lock, so the snapshot is consistent. getFileIterator returns an
     * iterator that is not guarded once the call has returned.
     */
    public synchronized Object[] toArray() {
        return super.toArray();
    }

    public synchronized Object[] toArray(Object[] a) {
        return super.toArray(a);
    }

}
