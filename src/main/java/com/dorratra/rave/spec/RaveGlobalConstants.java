package com.dorratra.rave.spec;

/**
 * Commonly used immutable strings are placed in groups in this file
 */

public class RaveGlobalConstants {
    public static final String RAVE_CLASSLOADER_ID = "com.dorratra.rave.RaveClassloader";
}
