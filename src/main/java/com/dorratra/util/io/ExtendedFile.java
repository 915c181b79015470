package com.dorratra.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * This class acts as a wrapper around the {@link File} object
 * with useful methods that report failures as an <code>IOException</code>
 * instead of a boolean result, and canonical path helpers that do not
 * throw checked exceptions.
 */
public final class ExtendedFile
{

    /**
     * Get the File object that this ExtendedFile is
     * based on.
     *
     * @return the base File object
     */
    public File getFile() {
        return fBackingFile;
    }
   /**
     * Get if the File object that this ExtendedFile is
     * represents a base directory.
     *
     * @return true if the base File object is directory, otherwise false.
     */
    public boolean isDirectory() {
        return getFile().isDirectory();
    }

    /**
     * Determines if the file exists
     *
     * @return true if the file exists; otherwise false
     */
    public boolean exists() {
        return getFile().exists();
    }

    /**
     * Attempts to create a directory with the base path and filename
     * of this ExtendedFile.
     */
    public boolean mkdir() {
        return getFile().mkdir();
    }       

    public String[] list(FilenameFilter filter) {
    	return getFile().list(filter);
    }       

    public String[] list() {
    	return getFile().list();
    }       

    public File[] listFiles() {
    	return getFile().listFiles();
    }       

    public File[] listFiles(FilenameFilter filter) {
    	return getFile().listFiles(filter);
    }       

    public String getCanonicalPath() throws IOException {
        return getFile().getCanonicalPath();
    }       

    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }       

    public URL toURL() throws MalformedURLException {
            return getFile().toURL();
        }

    public File getParentFile() {
        return getFile().getParentFile();
    }
    
    
    public String getName() {
        return getFile().getName();        
    }

    public void deleteOnExit() {
        getFile().deleteOnExit();
    }

    public boolean isAbsolute() {
        return getFile().isAbsolute();
    }        
        

    /**
     * Attempts to delete the file
     *
     * @throws IOException is thrown if the file is unable to be deleted
     */
    public void deleteFile() throws IOException {
        if (!getFile().delete()) {
            // The message includes the absolute path so a failed delete can be located.
            throw new IOException(MessageFormat.format("Delete failed for file \"{0}\"",
                                                       new String[] { getFile().getAbsolutePath() }));
        }
    }

    /**
     * Attempts to create a directory with the path and filename
     * of this ExtendedFile.
     *
     * @throws IOException is thrown if the directory is unable to be created
     */
    public void makeDirectory() throws IOException {
        if (!getFile().mkdir()) {
            throw new IOException("mkdir failed");
        }
    }

    /**
     * Attempts to create a directory and all intermediate directories with the path and filename
     * of this ExtendedFile.
     *
     * @throws IOException is thrown if the directory is unable to be created
     */
    public void makeDirectories() throws IOException {
        if (!getFile().mkdirs()) {
            throw new IOException("mkdirs failed");
        }
    }

    /**
     * Attempts to rename the the underlying ExtendedFile to the given File.
     *
     * @throws IOException is thrown if the file is unable to be renamed
     */
    public void renameFileTo(File aNewName) throws IOException {
        if (!getFile().renameTo(aNewName)) {
            throw new IOException("renameTo failed");
        }
    }
         
    /**
     * Attempts to create a file with the path and filename
     * of this ExtendedFile.
     *
     * @throws IOException is thrown if the file is unable to be created
     */
    public void createFile() throws IOException {
        // This also throws when the file already exists, because createNewFile returns false in
        // that case.
        if (!getFile().createNewFile()) {
            throw new IOException("createFile failed");
        }
    }

    /**
     * Compares the canonical form of this file with the canonical form
     * of the given file.
     */
    public boolean canonicalEquals(final File aFile) {
        // The canonical comparison falls back to absolute paths when resolution fails, so the
        // equality test never throws.
        return getCanonicalFile(this).equals(getCanonicalFile(aFile));
    }

    public static File getCanonicalFile(final String path) {
        return getCanonicalFile(new File(path));
    }            
    /**
     * Returns a File object pointing to the canonical path of the
     * given ExtendedFile.
     */
    public static File getCanonicalFile(final ExtendedFile extendedFile) {
        return getCanonicalFile(extendedFile.getFile());
    }

    /**
     * <p>
     * This method can be used in place of the {@link File#getCanonicalFile()}
     * method which throws a (checked) IOException.  This method throws
     * no checked exceptions and safely builds a valid File object
     * from this file's canonical file path.
     * </p>
     * <p>
     * When debugging an application, the canonical filename
     * is often more helpful than the input filename, so using this
     * method also results in better error messages.
     * </p>
     *
     * @return File object pointing to the canonical path of the given input
     *         File, or a File object pointing to
     *         the absolute path of the given file if the canonical path
     *         cannot be obtained.
     */
    public static File getCanonicalFile(final File file) {
        // An unresolvable path yields a File for its absolute path instead of an exception.
        final String canonicalName = safeGetCanonicalPath(file);
        return new File(canonicalName);
    }

    /**
     * <p>
     * This method can be used in place of:
     * <code>return new File(dir, filename).getCanonicalFile();</code>
     * or
     * <code>return getCanonicalFile(new File(dir, filename));</code>
     * without a checked exception being thrown.
     * </p>
     */
    public static File getCanonicalFile(final String dir, final String filename) {
        final String canonicalName = safeGetCanonicalPath(new File(dir, filename));
        return new File(canonicalName);
    }

    public static File getCanonicalFile(final File dir, final String filename) {
        final String canonicalName = safeGetCanonicalPath(new File(dir, filename));
        return new File(canonicalName);
    }

    /**
     * <p>
     * This method can be used in place of the <code>getCanonicalPath()</code>
     * method of java.io.File which throws a (checked)
     * <code>IOException</code>. This method instead returns the
     * absolute path of the original File object if the exception occurs.
     * </p>
     * <p>
     * When debugging an application, the canonical filename
     * is often more helpful than the input filename, so using this
     * method also results in better error messages.
     * </p>
     *
     * @return the canonical pathname string is successful; otherwise, the
     *         absolute pathname string.
     */
    public static String safeGetCanonicalPath(final File aFile) {
        // The absolute path is the fallback when the canonical path cannot be resolved.
        return safeGetCanonicalPath(aFile, aFile.getAbsolutePath());
    }

    public static String safeGetCanonicalPath(final ExtendedFile aFile) {
        return safeGetCanonicalPath(aFile.getFile());
    }

    /**
     * Any Throwable, including runtime errors, returns the caller's fallback value os unchanged,
     * which may be null.
     */
    public static String safeGetCanonicalPath(final File aFile, final String os) {
        try {
            return aFile.getCanonicalPath();
        }
        catch (Throwable t) {
            return os;
        }
    }

    public static String safeGetCanonicalPath(final ExtendedFile aFile, final String os) {
        return safeGetCanonicalPath(aFile.getFile(), os);
    }

    /**
     * <p>
     * This method can be used in place of the <code>getCanonicalPath()</code>
     * method of java.io.File which throws a (checked)
     * <code>IOException</code>. This method instead returns the
     * absolute filename of this ExtendedFile object if the exception occurs.
     * </p>
     * <p>
     * When debugging an application, the canonical filename
     * is often more helpful than the input filename, so using this
     * method also results in better error messages.
     * </p>
     *
     * @return the canonical pathname string is successful; otherwise, the
     *         absolute pathname string.
     */
    public String safeGetCanonicalPath() {
        return safeGetCanonicalPath(this);
    }

    public String safeGetCanonicalPath(final String defaultPath) {
        return safeGetCanonicalPath(this, defaultPath);
    }

    /**
     * <p>
     * Returns the current file extension for this file.
     * </p>
     *
     * @return the current file extension
     */
    public String getExtension() {
        return getExtension(this);
    }

    /**
     * <p>
     * Returns the file extension of the given ExtendedFile.
     * </p>
     *
     * @return the current file extension, or an empty string if there is none
     */
    public static String getExtension(final ExtendedFile extendedFile) {
        return getExtension(extendedFile.getFile());
    }

    /**
     * <p>
     * Returns the file extension of the given file.
     * </p>
     *
     * @return the current file extension, an empty string if there is none,
     *         or null if the given File object is null
     */
    public static String getExtension(final File file) {
        if (file == null) {
            return null;
        }
        final String name = file.getName();
        // Only the last dot counts, so "a.tar.gz" gives "gz". A name ending in a dot gives an
        // empty string, and a hidden name such as ".profile" gives "profile".
        final int index = name.lastIndexOf('.');
        if (index == -1) {
            return "";
        }
        return name.substring(index + 1);
    }

    /**
     * This method returns true if the given string represents an
     * absolute path to a file or directory.
     *
     * @return true if the target argument is an absolute path to
     * a file or directory.
     */
    public static final boolean isAbsolutePath(final String target) {
        // The path is not resolved or checked for existence; only its syntax decides the result.
        final ExtendedFile tempFile = new ExtendedFile(target);
        return tempFile.getFile().isAbsolute();
    }

    public ExtendedFile(final File nonextendedFile) {
        // Only the path string is copied, so the new object shares no state with the given File.
        this(nonextendedFile.getPath());
    }

    public ExtendedFile(final ExtendedFile extendedFile) {
        this(extendedFile.getFile());
    }

    public ExtendedFile(final String dir, final String file) {
        fBackingFile = new File(dir, file);
    }

    public ExtendedFile(final File dir, final String file){
        fBackingFile = new File(dir, file);
    }
    
    public ExtendedFile(final ExtendedFile dir, final String file) {
        fBackingFile = new File(dir.getFile(), file);
    }

    public ExtendedFile(final String path){
        fBackingFile = new File(path);
    }

    public String toString() {
        return fBackingFile.getAbsolutePath();            
    }

    private final File fBackingFile;
}
