package com.dorratra.isengard.postoffice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The object stream messages are read with. Classes are looked up in the class loaders
 * registered on the hub, then in the hub's default class loader; only the classes that hubs send
 * are read (see {@link #isSent(Class)}), and no proxy classes.
 */
final class IsengardObjectInputStream extends ObjectInputStream {
    private final PostOfficeHub fHub;

    IsengardObjectInputStream(InputStream in, PostOfficeHub hub) throws IOException {
        super(in);
        fHub = hub;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class c = loadClass(desc.getName());
        c = c != null ? c : super.resolveClass(desc);
        if (!isSent(c)) {
            throw new InvalidClassException(desc.getName(), "not a class that hubs send");
        }
        return c;
    }

    protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("proxy classes are not sent between hubs");
    }

    /**
     * The classes that messages hold: the project's own (not the libraries relocated under
     * com.dorratra), the values and collections of java.lang and java.util, files, the JDK's
     * exceptions, and arrays of these or of primitives.
     */
    static boolean isSent(Class c) {
        while (c.isArray()) {
            c = c.getComponentType();
        }
        String name = c.getName();
        String packageName = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
        return c.isPrimitive() || c == File.class
                || name.startsWith("com.dorratra.") && !name.startsWith("com.dorratra.org.") && !name.startsWith("com.dorratra.EDU.")
                || packageName.equals("java.lang") || packageName.equals("java.util")
                || name.startsWith("java.") && Throwable.class.isAssignableFrom(c);
    }

    /** The class of that name, null if no class loader of the hub knows it. */
    Class loadClass(String name) {
        ClassLoader[] loaders = fHub.getClassLoaders();
        for (int i = 0; i < loaders.length; i++) {
            try {
                return Class.forName(name, false, loaders[i]);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}
