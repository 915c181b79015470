/*
 * Stand-in for the Sun application server's byte-code pre-processor hook, which no registry serves.
 * Called members only; at run time the application server supplies the real interface.
 */
package com.sun.appserv;

import java.util.Hashtable;

public interface BytecodePreprocessor {
    boolean initialize(Hashtable parameters);

    byte[] preprocess(String className, byte[] classBytes);
}
