package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IContainerName;

/**
 * Java class names carry no container, so there is only the default container, whose name is
 * empty.
 */
public final class ContainerName implements IContainerName {

    /**
     * With a private constructor this is the only instance, so every Java class shares it and ==
     * comparison holds.
     */
    private static final ContainerName kDefaultContainerName = new ContainerName("");

    private final String fName;

    private ContainerName(String name) {
        fName = name;
    }

    public String getSimpleName() {
        return fName;
    }

    public static ContainerName getDefaultContainerName() {
        return kDefaultContainerName;
    }
}
