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
     * Copies the argument under its lock, then merges the copy under this set's lock, so two
     * threads merging two sets in opposite directions never hold both locks.
     */
    public void addAll(SyncFileSet newFileSet) {
        FileSet copy = new FileSet(fLogger);
        synchronized(newFileSet) {
            copy.addAll(newFileSet);
        }
        addAll(copy);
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
