/*
 * Loads classes and resources from the byte arrays held by an InMemoryJarFile instead of from
 * disk. findClass turns a binary name into a jar entry path, defines the class from that entry's
 * bytes and then drops the bytes from the jar file. findResource wraps an entry in a "mem" URL
 * whose handler and connection serve the same array, so opening the URL yields a stream over those
 * bytes.
 */
package com.dorratra.util.extension;

import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class InMemoryJarClassLoader extends ClassLoader {

    private final InMemoryJarFile   fJarFile;

    public InMemoryJarClassLoader(ClassLoader parent, InMemoryJarFile file) {
        super(parent);
        fJarFile = file;
    }

    /**
     * The name is converted to an entry path, so "a.b.C" becomes "a/b/C.class". Because the entry
     * is removed after defineClass, a later lookup of the same class or of its .class resource
     * finds nothing. loadClass normally returns the already defined class before this method is
     * reached.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        String convertedName = new StringBuffer(name.replace('.', '/')).append(".class").toString();
        byte[] classData = fJarFile.getBytesForFile(convertedName);
        if (classData == null) {
            throw new ClassNotFoundException(name);
        } else {
            Class clazz = defineClass(name, classData, 0, classData.length);
            fJarFile.removeBytesForFile(convertedName);
            return clazz;
        }
    }

    public URL findResource(String name) {
        byte[] bytesForFile = fJarFile.getBytesForFile(name);
        if (bytesForFile == null) {
            return null;
        } else {
            try {
                // Passing the handler directly means no protocol handler has to be registered for
                // "mem"; opening the URL goes through InMemoryURLStream.
                return new URL("mem", null, 0, name, new InMemoryJarClassLoader.InMemoryURLStream(bytesForFile));
            } catch (MalformedURLException e) {
                throw new UnexpectedExceptionError(e);
            }
        }
    }

    private static class InMemoryURLConnection extends URLConnection {

        private final byte[]    fBytes;

        public InMemoryURLConnection(URL url, byte[] bytes) {
            super(url);
            fBytes = bytes;
        }

        /**
         * There is nothing to open, because the data is already in memory.
         */
        public void connect() throws IOException {
        }

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(fBytes);
        }
    }

    private static class InMemoryURLStream extends URLStreamHandler {

        private byte[]  fBytes;

        public InMemoryURLStream(byte[] bytes) {
            fBytes = bytes;
        }

        protected URLConnection openConnection(URL url) throws IOException {
            return new InMemoryURLConnection(url, fBytes);
        }
    }
}
