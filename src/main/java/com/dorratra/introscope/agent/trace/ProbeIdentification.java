package com.dorratra.introscope.agent.trace;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.NameUtilities;

/**
 * <p><code>ProbeIdentification</code> describes a traced method: the
 * <i>probe</i> class, method name and method descriptor, and the fully
 * qualified name of the <i>runtime</i> class, together with its container,
 * package, simple class name and package-and-class name parsed from it.
 * <P> The constructor that takes a single modeled method can be used when the
 * probe class and the runtime class are the same.
 *
 */
public final class ProbeIdentification {

    /**
     * The name of the class that is being traced.
     */
    private final String fProbeClassName;

    /**
     * The name of the method that is being traced.
     */
    private final String fProbeMethodName;

    /**
     * The descriptor of the method that is being traced.
     */
    private final String fProbeMethodDescriptor;

    /**
     * The fully qualified name of the class that is where the implementation
     * of the method that is being traced.
     */
    private final String fRuntimeFullClassName;

    /**
     * The container name of the fully qualified name of the class that is
     * where the implementation of the method that is being traced.
     */
    private final String fRuntimeContainerName;

    /**
     * The package name of the fully qualified name of the class that is where
     * the implementation of the method that is being traced.
     */
    private final String fRuntimePackageName;

    /**
     * The simple name of the fully qualified name of the class that is where
     * the implementation of the method that is being traced.
     */
    private final String fRuntimeSimpleClassName;

    /**
     * The package and class name of the fully qualified name of the class that
     * is where the implementation of the method that is being traced.
     */
    private final String fRuntimePackageAndClassName;

    /**
     * Creates a new <code>ProbeIdentification</code> instance.
     *
     * @param probeClassName The name of the class being traced.
     * @param probeMethodName The unqualified name of the method being traced.
     * @param probeMethodDescriptor The method descriptor for the method being
     * traced.
     * @param runtimeFullClassName The fully qualified name of the class
     * whose bytecode is instrumented.
     */
    public ProbeIdentification(String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName) {
        fProbeClassName = probeClassName;
        fProbeMethodName = probeMethodName;
        fProbeMethodDescriptor = probeMethodDescriptor;
        fRuntimeFullClassName = runtimeFullClassName;
        // The four derived names are all parsed from the runtime class name, never from the probe
        // class name.
        fRuntimeContainerName = NameUtilities.parseContainerName(fRuntimeFullClassName);
        fRuntimePackageName = NameUtilities.parsePackageName(fRuntimeFullClassName);
        fRuntimeSimpleClassName = NameUtilities.parseSimpleClassName(fRuntimeFullClassName);
        fRuntimePackageAndClassName = NameUtilities.parsePackageAndClassName(fRuntimeFullClassName);
    }

    /**
     * Creates a new <code>ProbeIdentification</code> instance where both the
     * probe method, and the runtime method is identical.
     *
     * @param modeledMethod A modeled representation of a method that is being
     * traced.
     */
    public ProbeIdentification(IModeledMethod modeledMethod) {
        IMethodName methodName = modeledMethod.getMethodName();
        // In this form the probe class and the runtime class are the same, so both come from the
        // modeled class's container, package and name string.
        fRuntimeFullClassName = modeledMethod.getModeledClass().getClassName().getContainerAndPackageAndNameString();
        fProbeClassName = fRuntimeFullClassName;
        fProbeMethodName = methodName.getNameString();
        // The descriptor is the method's signature string from the modeled method name.
        fProbeMethodDescriptor = methodName.getSignature().getSignatureString();
        fRuntimeContainerName = NameUtilities.parseContainerName(fRuntimeFullClassName);
        fRuntimePackageName = NameUtilities.parsePackageName(fRuntimeFullClassName);
        fRuntimeSimpleClassName = NameUtilities.parseSimpleClassName(fRuntimeFullClassName);
        fRuntimePackageAndClassName = NameUtilities.parsePackageAndClassName(fRuntimeFullClassName);
    }

    /**
     * Gets the class name of the class being traced.
     *
     * @return The class name of the class being traced.
     */
    public final String getProbeClassName() {
        return fProbeClassName;
    }

    /**
     * Gets the name of the method being traced.
     *
     * @return The name of the method being traced.
     */
    public final String getProbeMethodName() {
        return (fProbeMethodName);
    }

    /**
     * Gets the descriptor of the method being traced.
     *
     * @return The descriptor of the method being traced.
     */
    public final String getProbeMethodDescriptor() {
        return (fProbeMethodDescriptor);
    }

    /**
     * Gets the fully qualified class name of the class containing the bytecode
     * to be instrumented.
     *
     * @return The fully qualified class name of the class containing the
     * bytecode to be instrumented.
     */
    public final String getRuntimeFullClassName() {
        return fRuntimeFullClassName;
    }

    /**
     * Gets the simple class name of the class containing the bytecode to be
     * instrumented.
     *
     * @return The simple class name of the class containing the bytecode to be
     * instrumented.
     */
    public final String getRuntimeSimpleClassName() {
        return fRuntimeSimpleClassName;
    }

    /**
     * Gets the container portion of the fully qualified class name of the
     * class containing the bytecode to be instrumented.
     *
     * @return The container name of the class containing the bytecode to be
     * instrumented.
     */
    public final String getRuntimeContainerName() {
        return fRuntimeContainerName;
    }

    /**
     * Gets the package portion of the fully qualified class name of the class
     * containing the bytecode to be instrumented.
     *
     * @return The package name of the class containing the bytecode to be
     * instrumented.
     */
    public final String getRuntimePackageName() {
        return fRuntimePackageName;
    }

    /**
     * Gets the package and class name portion of the fully qualified class name
     * of the class containing the bytecode to be instrumented.
     *
     * @return The package and class name of the class containing the bytecode
     * to be instrumented.
     */
    public final String getRuntimePackageAndClassName() {
        return fRuntimePackageAndClassName;
    }
}
