package com.dorratra.isengard.postoffice;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The object stream messages are read with. Classes are looked up in the class loaders
 * registered on the hub, then in the hub's default class loader.
 */
final class IsengardObjectInputStream extends ObjectInputStream {
    private final PostOfficeHub fHub;

    IsengardObjectInputStream(InputStream in, PostOfficeHub hub) throws IOException {
        super(in);
        fHub = hub;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class c = loadClass(desc.getName());
        // A name that none of the hub's loaders knows is left to ObjectInputStream's own lookup.
        return c != null ? c : super.resolveClass(desc);
    }

    /** The class of that name, null if no class loader of the hub knows it. */
    Class loadClass(String name) {
        ClassLoader[] loaders = fHub.getClassLoaders();
        for (int i = 0; i < loaders.length; i++) {
            try {
                // The class is loaded without being initialized. The first loader that knows the
                // name wins, so loader order decides.
                return Class.forName(name, false, loaders[i]);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}
