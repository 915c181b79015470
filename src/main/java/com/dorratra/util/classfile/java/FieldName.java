/*
 * Represents a field's simple name with an optional class-file field descriptor. The static
 * factories validate the name as a simple Java identifier before building the immutable value, and
 * the descriptor is stored as given. Equality needs the same name, the same descriptor presence
 * and, when present, equal descriptors, while toString shows only the name.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IFieldName;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidFieldNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public final class FieldName implements IFieldName {

    private final String fFieldName;
    private final ClassFileFieldDescriptor fFieldDescriptor;

    private FieldName(String fieldName, ClassFileFieldDescriptor fieldDescriptor) {
        fFieldName = fieldName;
        fFieldDescriptor = fieldDescriptor;
    }

    /**
     * True exactly when a descriptor was supplied at creation, so a value made by
     * getFieldName(String) always reports false.
     */
    public boolean hasSignature() {

        boolean result;

        if (fFieldDescriptor != null) {
            result = true;
        }
        else {
            result = false;
        }

        return result;

    }

    public ISlotSignature getSignature() {
        return fFieldDescriptor;
    }

    public String getNameString() {
        return fFieldName;
    }

    public String toString() {
        return getNameString();
    }

    /**
     * A name with a descriptor never equals the same name without one, even though both print the
     * same via toString. The signature comparison runs only when both sides have one.
     */
    public boolean equals(Object obj) {

        boolean result = false;

        if (obj instanceof FieldName) {

            FieldName typed = (FieldName) obj;

            boolean equal = getNameString().equals(typed.getNameString());
            equal = (equal && (hasSignature() == typed.hasSignature()));
            equal = (equal && (!hasSignature() || getSignature().equals(typed.getSignature())));

            result = equal;

        }

        return result;

    }

    /**
     * Starts from 17 and folds in the name and then the descriptor, the same two fields that
     * equals compares.
     */
    public int hashCode() {

        int result = 17;

        result = HashCodeUtils.accumulateHashCode(result, fFieldName);
        result = HashCodeUtils.accumulateHashCode(result, fFieldDescriptor);

        return result;

    }

    public static FieldName getFieldName(String name) throws InvalidFieldDescriptorException,
            InvalidFieldNameException {

        return getFieldName(name, null);

    }

    /**
     * Only the name is checked here; a null descriptor is allowed and means no signature. The
     * thrown error carries the rejected name.
     */
    public static FieldName getFieldName(String name, ClassFileFieldDescriptor descriptor)
            throws InvalidFieldDescriptorException, InvalidFieldNameException {

        // Validate field name
        try {
            ClassFileValidationUtilities.validateSimpleJavaIdentifier(name);
        }
        catch (InvalidIdentifierException e) {
            throw new InvalidFieldNameException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Field_Name", name), name); // $NON-NLS-0$
        }

        return new FieldName(name, descriptor);

    }
}
