package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IContainerPrefix;

/**
 * The prefix of the default container; like ContainerName, Java names have only this one.
 */
public final class ContainerPrefix implements IContainerPrefix {

    /**
     * With a private constructor this is the only prefix, so instances compare equal by identity.
     */
    private static final ContainerPrefix kDefaultContainerPrefix = new ContainerPrefix();

    private ContainerPrefix() {
    }

    public static ContainerPrefix getDefaultContainerPrefix() {
        return kDefaultContainerPrefix;
    }
}
