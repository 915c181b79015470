/*
 * Holds the whole content of a jar in memory: the bytes of each non-directory entry keyed by entry
 * name, the per-entry manifest sections, and the main manifest attributes. It can be filled from a
 * JarFile or from a JarInputStream, and appendJarFile can merge in further streams. It can also be
 * rebuilt from an ObjectInput written by writeExternal. Because Attributes and its Name keys are
 * not serializable, writeExternal turns the manifest sections into maps of strings and writes the
 * main attributes as counted string pairs. The ObjectInput constructor reads the same four items
 * in the same order and converts them back.
 */
package com.dorratra.util.extension;

import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.io.NonSyncBufferedInputStream;
import com.dorratra.util.io.StreamCopier;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class InMemoryJarFile implements IConstructorExternalizable, IJarFile {
    private java.lang.String  fName;
    private Attributes        fAttributes;
    /**
     * Starts empty so the JarFile constructor can putAll into it; the two other constructors
     * replace it.
     */
    private Map               fManifest   = new HashMap();
    /**
     * Maps an entry name such as "a/b/C.class" to that entry's full bytes; InMemoryJarClassLoader
     * removes an entry once its class is defined.
     */
    private Map               fContents   = new HashMap();

    /**
     * Constructor for InMemoryJarFile.
     */
    public InMemoryJarFile(ObjectInput in) throws ClassNotFoundException, IOException {
        // Must read the name, manifest, contents and main attributes in exactly the order
        // writeExternal writes them.
        super();
        fName = in.readUTF();
        fManifest = fromSerializableManifest((HashMap) in.readObject());
        fContents = (HashMap) in.readObject();
        fAttributes = readAttributes(in);
    }

    /**
     * Constructor for InMemoryJarFile.
     */
    public InMemoryJarFile(JarInputStream in) throws ClassNotFoundException, IOException {
        super();
        // There is no file name here, so the name is "LibraryJar" followed by the stream object's
        // identity hash.
        fName = new StringBuffer("LibraryJar").append(System.identityHashCode(in)).toString();
        fManifest = in.getManifest().getEntries();
        fAttributes = in.getManifest().getMainAttributes();
        fContents = new HashMap();
        readContents(in);
    }

    public InMemoryJarFile(JarFile file) throws IOException {
        super();
        fName = file.getName();
        Manifest manifest = file.getManifest();
        fAttributes = manifest.getMainAttributes();
        fManifest.putAll(manifest.getEntries());

        for (Enumeration i = file.entries(); i.hasMoreElements();) {
            JarEntry entry = (JarEntry) i.nextElement();

            String name = entry.getName();
            // Each entry is read whole into memory; the assertion then compares the byte count
            // with the size recorded in the jar entry.
            NonSyncBufferedInputStream input = new NonSyncBufferedInputStream(file.getInputStream(entry));
            byte[] data = input.readAvailable();
            input.close();

            fContents.put(name, data);
            
            Assertion.wilyAssert(data.length == entry.getSize());
        }
    }

    public InputStream getInputStream(String entryName) throws IOException {
        byte[] fileBytes = getBytesForFile(entryName);
        if (fileBytes == null) {
            // getBytesForFile returns null for an unknown entry, whereas this method throws
            // IOException.
            throw new IOException(new StringBuffer("Unknown entry ").append(entryName).toString());
        } else {
            return new ByteArrayInputStream(fileBytes);
        }
    }

    public Map getManifestMap() {
        // Returns the live map, so changes made by the caller change this object.
        return fManifest;
    }

    public byte[] getBytesForFile(String resource) {
        return (byte[]) fContents.get(resource);
    }

    public void removeBytesForFile(String resource) {
        fContents.remove(resource);
    }

    public void appendJarFile(JarInputStream in) throws IOException {
        // Sections, main attributes and entries from the appended stream overwrite any already
        // held under the same key, so the last jar appended wins.
        fManifest.putAll(in.getManifest().getEntries());
        fAttributes.putAll(in.getManifest().getMainAttributes());
        readContents(in);
    }

    private void readContents(JarInputStream in) throws IOException {
        JarEntry entry;

        // getNextJarEntry positions the stream at the next entry, and the copy reads that entry's
        // bytes. Directory entries are skipped, and a repeated name replaces the earlier bytes.
        while ((entry = in.getNextJarEntry()) != null) {
            String name = entry.getName();

            if (!entry.isDirectory()) {
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                StreamCopier.copy(in, oStream);
                fContents.put(name, oStream.toByteArray());
            }
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(fName);
        // Attributes is not Serializable, so the sections are converted to plain HashMaps before
        // writing.
        out.writeObject(toSerializableManifest(fManifest));
        out.writeObject(fContents);
        writeAttributes(out, fAttributes);
    }

    public Attributes getMainAttributes() {
        return fAttributes;
    }

    /**
     * Returns the name.
     * @return String
     */
    public String getName() {
        return fName;
    }

    private Attributes readAttributes(ObjectInput in) throws IOException {
        Attributes values = new Attributes();

        // For example, a count of 2 followed by "Manifest-Version", "1.0", "Main-Class", "x.Y"
        // rebuilds two attributes.
        int num = in.readInt();
        for (int i = 0; i < num; i++) {
            String name = in.readUTF();
            String value = in.readUTF();
            values.putValue(name, value);
        }

        return values;
    }

    private void writeAttributes(ObjectOutput out, Attributes attributes) throws IOException {
        // Writes the attribute count, then each name and value with writeUTF; the keys are cast to
        // Attributes.Name and the values to String.
        Set entrySet = attributes.entrySet();
        out.writeInt(entrySet.size());

        for (Iterator i = entrySet.iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Attributes.Name name = (Attributes.Name) entry.getKey();
            String value = (String) entry.getValue();

            out.writeUTF(name.toString());
            out.writeUTF(value);
        }
    }

    /**
     * Each section name maps to a HashMap whose keys are the string forms of the attribute names,
     * so only strings and HashMaps are written.
     */
    private static HashMap toSerializableManifest(Map manifest) {
        HashMap result = new HashMap();
        for (Iterator i = manifest.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            HashMap values = new HashMap();
            for (Iterator j = ((Attributes) entry.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry attribute = (Map.Entry) j.next();
                values.put(attribute.getKey().toString(), attribute.getValue());
            }
            result.put(entry.getKey(), values);
        }
        return result;
    }

    /**
     * Reverses toSerializableManifest by rebuilding an Attributes for each section with putValue.
     */
    private static HashMap fromSerializableManifest(Map manifest) {
        HashMap result = new HashMap();
        for (Iterator i = manifest.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Attributes values = new Attributes();
            for (Iterator j = ((Map) entry.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry attribute = (Map.Entry) j.next();
                values.putValue((String) attribute.getKey(), (String) attribute.getValue());
            }
            result.put(entry.getKey(), values);
        }
        return result;
    }
}
