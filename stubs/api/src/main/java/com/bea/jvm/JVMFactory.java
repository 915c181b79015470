/*
 * Stand-in for the JRockit management API's entry point, which no registry serves.
 * Hands out the one JVM handle of this process.
 */
package com.bea.jvm;

public final class JVMFactory {
    private static final JVM sJVM = new JVM();

    private JVMFactory() {
    }

    public static JVM getJVM() {
        return sJVM;
    }
}
