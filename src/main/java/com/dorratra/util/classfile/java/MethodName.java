/*
 * Represents a method's name with an optional class-file method descriptor, built either from text
 * such as "foo(I)V" or from a reflected Method. Both paths validate the name as a regular or
 * special Java method name before building the immutable value. The name-plus-descriptor string
 * from getNameAndSignatureString drives toString, equals and hashCode.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class MethodName implements IMethodName {

    private final String fMethodName;
    private final ClassFileMethodDescriptor fMethodDescriptor;

    private MethodName(String methodName, ClassFileMethodDescriptor methodDescriptor) {
        fMethodName = methodName;
        fMethodDescriptor = methodDescriptor;
    }

    public String getMethodName() {
        return fMethodName;
    }

    public String getNameString() {
        return getMethodName();
    }

    /**
     * True exactly when a descriptor was stored; hasSignature and getSignature expose the same
     * state through the IMethodSignature view.
     */
    public boolean hasMethodDescriptor() {

        boolean result;

        if (getMethodDescriptor() != null) {
            result = true;
        }
        else {
            result = false;
        }

        return result;

    }

    public ClassFileMethodDescriptor getMethodDescriptor() {
        return fMethodDescriptor;
    }

    public boolean hasSignature() {
        return hasMethodDescriptor();
    }

    public IMethodSignature getSignature() {
        return getMethodDescriptor();
    }

    /**
     * Appends the descriptor's toString text directly after the name with no separator, so "foo"
     * and "(I)V" give "foo(I)V". Without a descriptor the result is just the name.
     */
    public String getNameAndSignatureString() {

        String result = null;

        if (fMethodDescriptor != null) {
            result = new StringBuffer(String.valueOf(fMethodName)).append(fMethodDescriptor.toString()).toString();
        }
        else {
            result = fMethodName;
        }

        return result;

    }

    public String toString() {
        return getNameAndSignatureString();
    }

    /**
     * Two method names are equal when their combined name-and-descriptor strings match, so a name
     * without a descriptor differs from the same name with one.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MethodName) {
            return this.toString().equals(obj.toString());
        }
        else {
            return false;
        }

    }

    public int hashCode() {
        return this.toString().hashCode();
    }

    public static MethodName getMethodName(String name) throws InvalidMethodDescriptorException,
            InvalidMethodNameException {
        return parseMethodName(name, false);
    }

    /**
     * The method must be non-null, since getName is called on it first. With addDescriptor set,
     * the descriptor text is built from the reflected parameter and return types; for
     * String.valueOf(int) that text is "(I)Ljava/lang/String;". Otherwise the result has no
     * descriptor.
     */
    public static MethodName getMethodName(Method method, boolean addDescriptor)
            throws InvalidMethodDescriptorException, InvalidMethodNameException {

        // Declarations
        String methodName = method.getName();

        // Validate method name
        try {
            ClassFileValidationUtilities.validateRegularOrSpecialJavaMethodName(methodName);
        }
        catch (InvalidIdentifierException e) {
            throw new InvalidMethodNameException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Method_Name", methodName), methodName); // $NON-NLS-0$
        }

        ClassFileMethodDescriptor descriptor = null;

        if (addDescriptor) {
            String methodDescriptor = MethodDescriptorUtilities.getMethodDescriptor(method);

            if (methodDescriptor != null) {
                descriptor = new ClassFileMethodDescriptor(methodDescriptor);
            }

        }

        return new MethodName(methodName, descriptor);

    }
    
    /**
     * Reads only the protected bit from the method's modifiers.
     */
    public static boolean isProtected(Method method)
    {
    	return Modifier.isProtected(method.getModifiers());
    }

    public static MethodName getMethodNameWithDescriptor(String name) throws InvalidMethodDescriptorException,
            InvalidMethodNameException {

        return parseMethodName(name, true);

    }

    /**
     * Splits at the first '(': "foo(I)V" gives name "foo" and descriptor "(I)V". Validation covers
     * only the name part, but the error reports the whole input text. The name must be non-null
     * because indexOf is called on it.
     */
    private static MethodName parseMethodName(String name, boolean descriptorIsRequired)
            throws InvalidMethodDescriptorException, InvalidMethodNameException {

        // Declarations
        String methodName = name;
        String methodDescriptor = null;

        // Separate name and descriptor
        int separator = name.indexOf(MethodDescriptorUtilities.kStartParameterListType);

        if (separator != -1) {
            methodName = name.substring(0, separator);
            methodDescriptor = name.substring(separator);
        }

        // Validate method name
        try {
            ClassFileValidationUtilities.validateRegularOrSpecialJavaMethodName(methodName);
        }
        catch (InvalidIdentifierException e) {
            throw new InvalidMethodNameException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Method_Name", name), name); // $NON-NLS-0$
        }

        ClassFileMethodDescriptor descriptor = null;

        // A descriptor is built whenever the text had one. When descriptorIsRequired is set it is
        // built even without one, and null text is then passed to ClassFileMethodDescriptor.
        if (descriptorIsRequired || methodDescriptor != null) {
            descriptor = new ClassFileMethodDescriptor(methodDescriptor);
        }

        return new MethodName(methodName, descriptor);

    }

}
