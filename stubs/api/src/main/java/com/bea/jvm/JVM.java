/*
 * Stand-in for the JRockit management API's JVM handle, which no registry serves.
 */
package com.bea.jvm;

public class JVM {
    private final ClassLibrary fClassLibrary = new ClassLibrary();

    public ClassLibrary getClassLibrary() {
        return fClassLibrary;
    }
}
