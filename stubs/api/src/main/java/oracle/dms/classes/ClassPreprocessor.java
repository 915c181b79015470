/*
 * Stand-in for the Oracle application server's class pre-processor hook, which no registry serves.
 * Called members only; at run time the application server supplies the real interface.
 */
package oracle.dms.classes;

import java.security.ProtectionDomain;

public interface ClassPreprocessor {
    byte[] processClass(String className, byte[] classBytes, int offset, int length);

    byte[] processClass(String className, byte[] classBytes, int offset, int length, ProtectionDomain protectionDomain);

    void destroy();
}
