/*
 * Stand-in for the WebSphere server's class loader plug-in interface, which no registry serves.
 * Called members only; at run time the application server supplies the real interface.
 */
package com.ibm.websphere.classloader;

public interface ClassLoaderPlugin {
    byte[] preDefineApplicationClass(String className, byte[] classBytes);

    byte[] preDefineRuntimeClass(String className, byte[] classBytes);
}
