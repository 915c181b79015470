/*
 * Stand-in for the JRockit JVM's class pre-processor hook interface, which no registry serves.
 * Called members only; at run time the JVM supplies the real interface.
 */
package COM.jrockit.config;

public interface ClassPreProcessor {
    byte[] preProcess(boolean available, ClassLoader loader, String className, byte[] classBytes);
}
