package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Checks names against the Java identifier rules; each check returns quietly or throws.
 */
public final class ClassFileValidationUtilities {

    private static final String kClassInitializerMethodName = "<clinit>";

    private ClassFileValidationUtilities() {
    }

    /**
     * A simple identifier is non-empty, starts with a Java identifier start character and goes on
     * with identifier part characters only, so "a.b" and "a/b" are rejected.
     */
    public static void validateSimpleJavaIdentifier(String identifier) throws InvalidIdentifierException {

        // Null and the empty string fail here, before the loop starts.
        boolean valid = (identifier != null) && (identifier.length() > 0)
                && Character.isJavaIdentifierStart(identifier.charAt(0));

        // The loop stops at the first bad character, so "a.b" fails at '.'. '$' and '_' pass as
        // identifier parts.
        for (int i = 1; valid && i < identifier.length(); i++) {
            valid = Character.isJavaIdentifierPart(identifier.charAt(i));
        }

        if (!valid) {
            // For a null identifier, String.valueOf puts "null" into the message, while the
            // rejected name passed on stays null.
            throw new InvalidIdentifierException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Identifier", String.valueOf(identifier)), identifier); // $NON-NLS-0$
        }
    }

    /**
     * Accepts a simple identifier or one of the special names of constructors and class
     * initializers.
     */
    public static void validateRegularOrSpecialJavaMethodName(String methodName) throws InvalidIdentifierException {

        // Only exact matches of the two special names skip the check. Any other name containing
        // '<' fails.
        if (!NameUtilities.kConstructorMethodName.equals(methodName) && !kClassInitializerMethodName.equals(methodName)) {
            validateSimpleJavaIdentifier(methodName);
        }
    }

    /**
     * Every '/'-separated segment, the simple class name included, must be a simple identifier.
     */
    public static void validateFullyQualifiedSlashSeparatedClassName(String className) throws InvalidClassNameException {

        try {
            // The split result is thrown away, and the call is made only for its check of each
            // segment.
            PackageName.separatePackages(className);
        }
        catch (InvalidIdentifierException e) {
            // The identifier failure is replaced by one that names the whole class, and the
            // original exception is not kept as the cause.
            throw new InvalidClassNameException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Class_Name", className), className); // $NON-NLS-0$
        }
    }
}
