/*
 * Stand-in for the HP JVM's byte-code pre-processor interface, which no registry serves.
 * Called members only; at run time the JVM supplies the real interface.
 */
package hp.javatools.bytecode;

public interface Preprocessor {
    byte[] instrument(String className, byte[] classBytes);
}
