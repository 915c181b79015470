/*
 * Writes extension jars on the fly. Each has a manifest naming the extension, its type and
 * version, and one plug-in with its entry point class, plus an optional dependency or Class-Path,
 * and holds that one class file. The broker scans a folder for them, and the tests check which
 * loader defines each class, resolving superclasses across jars. One more case reads an
 * Eclipse-style manifest directly through the jar proxy.
 */
package com.dorratra.util.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensionBrokerTest {

    /** Lives in the "base" extension jar. */
    public static class Base {}

    /** Lives in the "second" extension jar, which depends on "base". */
    public static class Entry extends Base {}

    /**
     * Each test gets a fresh directory that is deleted afterwards, so one test's jars never appear
     * in another's scan.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * The broker's parent loader cannot see the test classes, so Entry loads only from the second
     * jar and its superclass only through the loader of the extension it depends on.
     */
    @Test
    public void loadsDependentExtensionJarsAndHandsBackTheEntryPointClass() throws Exception {
        File dir = fFolder.getRoot();
        // Only Entry.class goes into second.jar, so its superclass Base can come only from
        // base.jar through the declared dependency.
        writeExtensionJar(new File(dir, "second.jar"), "second", "base", Entry.class);
        writeExtensionJar(new File(dir, "base.jar"), "base", null, Base.class);

        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("ExtensionBrokerTest");
        IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(),
                new String[] {"com.dorratra.properties.CoreErrorMessages"});
        // With the system loader's parent as root, the test's own Base and Entry stay out of every
        // extension loader's delegation chain.
        ExtensionBroker broker = new ExtensionBroker(ClassLoader.getSystemClassLoader().getParent(),
                new ShallowJarExtensionLocator(feedback, localizer, new ExtendedFile(dir)), feedback, localizer);
        broker.loadExtensions(new String[] {"test"});

        IExtension base = null;
        IPlugin entryPlugin = null;
        // Each jar declares one "service" plug-in, so two are expected; they are told apart by the
        // owning extension's name.
        IPlugin[] plugins = broker.IExtensionBroker_getFilteredPluginList("test", "service");
        assertEquals(2, plugins.length);
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].IPlugin_getOwningExtension().IExtension_getName().equals("base")) {
                base = plugins[i].IPlugin_getOwningExtension();
            } else {
                entryPlugin = plugins[i];
            }
        }

        // Entry has the test's class name but is a different Class object, and its superclass was
        // defined by the base extension's loader.
        Class entryClass = ExtensionUtilities.loadEntryPointClass(feedback, localizer, entryPlugin);
        assertEquals(Entry.class.getName(), entryClass.getName());
        assertNotSame(Entry.class, entryClass);
        assertSame(base.IExtension_getClassLoader(), entryClass.getSuperclass().getClassLoader());
    }

    /** The manifest's Class-Path names the jar of the superclass by its absolute path. */
    @Test
    public void loadsClassesFromAnAbsoluteManifestClassPathEntry() throws Exception {
        // The library jar sits outside the scanned "ext" folder, so it is reached only through
        // Class-Path.
        File lib = new File(fFolder.newFolder("lib"), "base.jar");
        writeExtensionJar(lib, "base", null, Base.class);
        File dir = fFolder.newFolder("ext");
        // No dependency is declared here; the absolute path in Class-Path is the only route to
        // Base.
        writeExtensionJar(new File(dir, "second.jar"), "second", null, lib.getAbsolutePath(), Entry.class);

        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("ExtensionBrokerTest");
        IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(),
                new String[] {"com.dorratra.properties.CoreErrorMessages"});
        ExtensionBroker broker = new ExtensionBroker(ClassLoader.getSystemClassLoader().getParent(),
                new ShallowJarExtensionLocator(feedback, localizer, new ExtendedFile(dir)), feedback, localizer);
        broker.loadExtensions(new String[] {"test"});

        IPlugin[] plugins = broker.IExtensionBroker_getFilteredPluginList("test", "service");
        assertEquals(1, plugins.length);
        Class entryClass = ExtensionUtilities.loadEntryPointClass(feedback, localizer, plugins[0]);
        assertEquals(Base.class.getName(), entryClass.getSuperclass().getName());
        // A different Class object named like Base shows the superclass came from the library jar,
        // not the test class path.
        assertNotSame(Base.class, entryClass.getSuperclass());
    }

    /** An Eclipse bundle's Require-Bundle in its usual form: a version range, comma and space. */
    @Test
    public void readsTheBundleNamesOfRequireBundle() throws Exception {
        // Builds a manifest-only jar whose symbolic name carries a directive and whose
        // Require-Bundle starts with a quoted version range containing a comma.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(KExtensionConstants.kExtensionEclipseBundleSymbolicNameKey, "second; singleton:=true");
        attributes.putValue("Require-Bundle", "org.eclipse.core.runtime;bundle-version=\"[3.2.0,4.0.0)\", base");
        File jar = new File(fFolder.getRoot(), "second.jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();

        JarExtensionProxy proxy = new JarExtensionProxy(new ExtendedFile(jar), true);
        assertEquals("second", proxy.IExtensionProxy_getName());
        // The expected names show that attributes are dropped and that the comma inside the quoted
        // range does not split an entry.
        assertArrayEquals(new String[] {"org.eclipse.core.runtime", "base"}, proxy.IExtensionProxy_getDependencies());
    }

    private static void writeExtensionJar(File jar, String name, String dependsOn, Class entryPoint) throws Exception {
        writeExtensionJar(jar, name, dependsOn, null, entryPoint);
    }

    /**
     * Writes one extension of type "test" with a single "service" plug-in, "main", and copies only
     * entryPoint's class file from the test class path. Any other class it needs must come from a
     * dependency or Class-Path.
     */
    private static void writeExtensionJar(File jar, String name, String dependsOn, String classPath, Class entryPoint) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(KExtensionConstants.kExtensionNameKey, name);
        attributes.putValue(KExtensionConstants.kExtensionTypeKey, "test");
        attributes.putValue(KExtensionConstants.kExtensionVersionKey, String.valueOf(KExtensionConstants.kCurrentVersion));
        attributes.putValue(KExtensionConstants.kExtensionPluginsListKey, "main");
        if (dependsOn != null) {
            attributes.putValue(KExtensionConstants.kExtensionDependsKey, dependsOn);
        }
        if (classPath != null) {
            attributes.put(Attributes.Name.CLASS_PATH, classPath);
        }
        // Per-plug-in keys are built as prefix, plug-in id "main", "-", then suffix, matching the
        // id listed under the plug-ins key.
        String plugin = KExtensionConstants.kPluginKeyPrefix + "main-";
        attributes.putValue(plugin + KExtensionConstants.kPluginNameKeySuffix, name + " plug-in");
        attributes.putValue(plugin + KExtensionConstants.kPluginTypeKeySuffix, "service");
        attributes.putValue(plugin + KExtensionConstants.kPluginVersionKeySuffix, "1");
        attributes.putValue(plugin + KExtensionConstants.kPluginEntryPointClassKeySuffix, entryPoint.getName());

        // For the nested Entry this gives
        // "com/dorratra/util/extension/ExtensionBrokerTest$Entry.class".
        String entryName = entryPoint.getName().replace('.', '/') + ".class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        InputStream in = ExtensionBrokerTest.class.getClassLoader().getResourceAsStream(entryName);
        try {
            out.putNextEntry(new JarEntry(entryName));
            byte[] buffer = new byte[4096];
            // InputStream.read returns -1 at end of stream and never 0 for a non-empty buffer, so
            // "> 0" ends the copy there.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            // Closing the jar stream finishes the zip file; without it the jar could not be read.
            out.close();
        }
    }
}
