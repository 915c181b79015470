/*
 * Provides the Java class-file naming scheme as one shared policy object, turning strings into
 * class, package, field and method name objects by delegating to factories in this package.
 * Containers are not modelled, so container requests ignore their text and return defaults. The
 * fully qualified field and method parsers share one approach: map null to empty text, convert '.'
 * to '/', split at the last '/' into a class part and a member part, then build a ClassName and
 * the member name and pair them. Method parsing first cuts off everything from the first '(' as
 * the descriptor.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidContainerNameException;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidFieldNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.InvalidPackageNameException;

public class JavaClassSchemaPolicy implements IClassSchemaPolicy {

    /**
     * Created eagerly as the single instance; the private constructor makes
     * getJavaClassSchemaPolicy the only way to obtain it.
     */
    private static final IClassSchemaPolicy sSingleton = new JavaClassSchemaPolicy();

    private JavaClassSchemaPolicy() {
    }

    public static IClassSchemaPolicy getJavaClassSchemaPolicy() {
        return sSingleton;
    }

    /**
     * The argument is ignored: every call returns the default container name, and
     * getContainerPrefix does the same for prefixes.
     */
    public IContainerName getContainerName(String containerName) throws InvalidContainerNameException {
        return ContainerName.getDefaultContainerName();
    }

    public IContainerPrefix getContainerPrefix(String prefix) throws InvalidContainerNameException {
        return ContainerPrefix.getDefaultContainerPrefix();
    }

    public IClassName getClassName(String className) throws InvalidClassNameException {
        return ClassName.getClassName(className);
    }

    public IPackageName getPackageName(String packageName) throws InvalidPackageNameException {
        return PackageName.getPackageName(packageName);
    }

    public IPackageName getNonDefaultPackageName(String packageName) throws InvalidPackageNameException {
        return PackageName.getNonDefaultPackageName(packageName);
    }

    public IPackagePrefix getPackagePrefix(String prefix) throws InvalidPackageNameException {
        return PackagePrefix.getPackagePrefix(prefix);
    }

    public ISlotSignature getVoidSlotSignature() {
        return ClassFileFieldDescriptor.getVoidDescriptor();
    }

    public ISlotSignature getSlotSignature(String descriptor) throws InvalidFieldDescriptorException {
        return ClassFileFieldDescriptor.getFieldDescriptor(descriptor);
    }

    /**
     * 
     * @return an <code>IMethodSignature</code>
     * @see com.dorratra.util.classfile.IClassSchemaPolicy#getMethodSignature()
     */
    public IMethodSignature getMethodSignature() {
        // Each call returns a new descriptor built with the no-argument constructor rather than a
        // shared instance.
        return new ClassFileMethodDescriptor();
    }

    /**
     * 
     * @param methodDescriptor a proper method signature notation (e.g. "()V" for no parameters and no return value)
     * @see com.dorratra.util.classfile.IClassSchemaPolicy#getMethodSignature(java.lang.String)
     */
    public IMethodSignature getMethodSignature(String methodDescriptor) throws InvalidMethodDescriptorException {
        return new ClassFileMethodDescriptor(methodDescriptor);
    }

    public IMethodName getMethodName(String name) throws InvalidMethodDescriptorException, InvalidMethodNameException {
        return MethodName.getMethodName(name);
    }

    public IMethodName getMethodNameWithDescriptor(String name) throws InvalidMethodDescriptorException,
            InvalidMethodNameException {
        return MethodName.getMethodNameWithDescriptor(name);
    }

    public FullyQualifiedFieldName getFullyQualifiedFieldName(String name) throws InvalidClassNameException,
            InvalidFieldNameException, InvalidFieldDescriptorException {

        return getFullyQualifiedFieldNameWithDescriptor(name, null);

    }

    /**
     * Example: "java.lang.System.out" becomes "java/lang/System/out", which splits into class
     * "java/lang/System" and field "out". Without any separator the class part is empty and the
     * whole text is the field name. A null name becomes empty text for both parts.
     */
    public FullyQualifiedFieldName getFullyQualifiedFieldNameWithDescriptor(String name,
            ISlotSignature descriptor) throws InvalidClassNameException, InvalidFieldNameException,
            InvalidFieldDescriptorException {

        // Normalize string representation
        String normalizedName = (name == null) ? "" : name.replace(
                MethodDescriptorUtilities.kClassSeparator, MethodDescriptorUtilities.kClassSeparatorSubstitute);

        // Declarations
        String className = "";
        String fieldName = normalizedName;

        // Separate class and field names
        int separatorIndex = normalizedName.lastIndexOf(MethodDescriptorUtilities.kClassSeparatorSubstitute);

        if (separatorIndex != -1) {
            className = normalizedName.substring(0, separatorIndex);
            fieldName = normalizedName.substring(separatorIndex + 1);
        }

        // Get class and field names
        ClassName cls = ClassName.getClassName(className);
        // The descriptor must be null or a ClassFileFieldDescriptor, because any other
        // ISlotSignature makes this cast throw ClassCastException.
        FieldName field = FieldName.getFieldName(fieldName, (ClassFileFieldDescriptor) descriptor);

        // Get fully qualified field name
        return new FullyQualifiedFieldName(cls, field);

    }

    /**
     * Null becomes empty text here because parseMethodName calls indexOf on the name directly.
     */
    public FullyQualifiedMethodName getFullyQualifiedMethodName(String name) throws InvalidClassNameException,
            InvalidMethodNameException, InvalidMethodDescriptorException {

        // Process name
        name = (name == null) ? "" : name;

        return parseMethodName(name, false);

    }

    public FullyQualifiedMethodName getFullyQualifiedMethodNameWithDescriptor(String name)
            throws InvalidClassNameException, InvalidMethodNameException, InvalidMethodDescriptorException {

        // Process name
        name = (name == null) ? "" : name;

        return parseMethodName(name, true);

    }

    /**
     * The descriptor is cut off at the first '(' before dots are converted and slashes searched.
     * Without this, a descriptor such as "(Ljava/lang/String;)V" would add '/' characters that
     * would be taken as the class/method boundary. Example:
     * "java.lang.String.valueOf(I)Ljava/lang/String;" gives class "java/lang/String" and method
     * text "valueOf(I)Ljava/lang/String;".
     */
    private static FullyQualifiedMethodName parseMethodName(String name, boolean descriptorIsRequired) throws InvalidClassNameException,
            InvalidMethodNameException, InvalidMethodDescriptorException {

        // Declarations
        String fullyQualifiedMethodName = name;
        String methodDescriptor = "";

        // Extract method descriptor
        int separatorIndex = name.indexOf(MethodDescriptorUtilities.kStartParameterListType);

        if (separatorIndex != -1) {
            fullyQualifiedMethodName = name.substring(0, separatorIndex);
            methodDescriptor = name.substring(separatorIndex);
        }

        // Normalize string representation
        String normalizedName = (fullyQualifiedMethodName == null) ? "" : fullyQualifiedMethodName.replace(
                MethodDescriptorUtilities.kClassSeparator, MethodDescriptorUtilities.kClassSeparatorSubstitute);

        // Declarations
        String className = "";
        String methodName = normalizedName;

        // Separate class and method names
        separatorIndex = normalizedName.lastIndexOf(MethodDescriptorUtilities.kClassSeparatorSubstitute);

        if (separatorIndex != -1) {
            className = normalizedName.substring(0, separatorIndex);
            methodName = normalizedName.substring(separatorIndex + 1);
        }

        // Get class and method names
        ClassName cls = ClassName.getClassName(className);
        MethodName method = null;

        // The method name and descriptor are joined again so that MethodName can split and
        // validate them. The required flag selects the factory that builds a descriptor even when
        // the text has no '('.
        if (descriptorIsRequired) {
            method = MethodName.getMethodNameWithDescriptor(methodName + methodDescriptor);
        }
        else {
            method = MethodName.getMethodName(methodName + methodDescriptor);
        }

        // Get fully qualified method name
        return new FullyQualifiedMethodName(cls, method);

    }

    /**
     * Only converts '.' to '/' and trims surrounding whitespace, with no validation. Unlike the
     * parsers above, it does not map a null name to empty text, so the name must be non-null.
     */
    public String getPatternMatchingFriendlyName(String name) {
        return name.replace(MethodDescriptorUtilities.kClassSeparator,
                MethodDescriptorUtilities.kClassSeparatorSubstitute).trim();
    }

}
