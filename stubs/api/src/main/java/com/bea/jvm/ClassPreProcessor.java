/*
 * Stand-in for the JRockit management API's class pre-processor interface, which no registry serves.
 * Called members only; at run time the JVM supplies the real API.
 */
package com.bea.jvm;

public interface ClassPreProcessor {
    byte[] preProcess(ClassLoader loader, String className, byte[] classBytes);
}
