/*
 * Holds what a scan learned about one archive file until ArchiveMonitor either reports it or
 * queues it to be walked. All fields are fixed at construction except the digest, which may start
 * out null and be filled in once later.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;

import java.io.File;

public class ArchiveFileInfoHolder {

    private final AFileSpec fileS;

    private final File file;

    private final long lastModifiedTime;

    private final long size;

    /**
     * Forwarded unchanged to FileSystemMonitor.reportChangeEvent when the archive is reported as a
     * single file.
     */
    private final boolean newFile;

    /**
     * Not final, so that setDigest can supply it later; null means no digest has been computed
     * yet.
     */
    private byte[] digest;

    ArchiveFileInfoHolder(AFileSpec fileS, File file, boolean newFile, long lastModifiedTime, long size, byte[] digest) {
        this.fileS = fileS;
        this.file = file;
        this.lastModifiedTime = lastModifiedTime;
        this.size = size;
        this.newFile = newFile;
        this.digest = digest;
    }

    /**
     * Leaves the digest null so that handleArchiveFileChange can compute it when digests are used
     * as needed.
     */
    ArchiveFileInfoHolder(AFileSpec fileS, File file, boolean newFile, long lastModifiedTime, long size) {
        this(fileS, file, newFile, lastModifiedTime, size, null);
    }

    AFileSpec getFileSpec() {
        return fileS;
    }

    File getFile() {
        return file;
    }

    long getLastModifiedTime() {
        return lastModifiedTime;
    }

    long getSize() {
        return size;
    }

    boolean newFile() {
        return newFile;
    }

    byte[] getDigest() {
        return digest;
    }

    /**
     * Write-once: a second call with a non-null digest already set throws IllegalStateException,
     * even for identical bytes. Passing null leaves the field settable again.
     */
    void setDigest(byte[] digest) {
        if (this.digest == null)
            this.digest = digest;
        else
            throw new IllegalStateException("Can't set the digest once it has already been set!");
    }

    public String toString() {
        return fileS + " (represented by file " + file.getAbsolutePath() + ")";
    }

}
