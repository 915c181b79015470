/*
 * Stand-in for the WebLogic server's class pre-processor hook interface, which no registry serves.
 * Called members only; at run time the application server supplies the real interface.
 */
package weblogic.utils.classloaders;

import java.util.Hashtable;

public interface ClassPreProcessor {
    void initialize(Hashtable parameters);

    byte[] preProcess(String className, byte[] classBytes);
}
