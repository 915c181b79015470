/*
 * Represents a Java class name as an optional package plus a simple name, parsed from either dot-
 * or slash-separated text. getClassName turns dots into slashes and splits at the last slash. It
 * resolves the prefix through PackageName, validates the remainder as a simple identifier, and the
 * private constructor then computes both fully qualified forms once. The slash form backs
 * toString, equality, hashing and loose matching, while the dot form is returned as the
 * reflection-friendly name. Instances are immutable.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidPackageNameException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public final class ClassName implements IClassName {

    private final PackageName fPackage;
    private final String fClassName;

    private final String fFullyQualifiedDotSeparatedClassName;
    private final String fFullyQualifiedSlashSeparatedClassName;

    /**
     * Both fields must be assigned before the two calculate calls, because those methods read
     * fPackage and fClassName.
     */
    private ClassName(PackageName pkg, String className) {

        fPackage = pkg;
        fClassName = className;

        // Pre-calculate fully qualified class names
        fFullyQualifiedDotSeparatedClassName = calculateDotSeparatedClassName();
        fFullyQualifiedSlashSeparatedClassName = calculateSlashSeparatedClassName();

    }

    /**
     * Joins the package's dot-separated name and the class name with '.'. With a null or default
     * package the bare class name is the whole result, so no leading separator appears.
     */
    private String calculateDotSeparatedClassName() {

        String result;

        if (fPackage != null && !fPackage.isDefaultPackage()) {
            result = new StringBuffer(String.valueOf(fPackage.getDotSeparatedName())).append(
                    MethodDescriptorUtilities.kClassSeparator).append(fClassName).toString();
        }
        else {
            result = fClassName;
        }

        return result;

    }

    /**
     * Follows the same rule as the dot form, but joins the package's toString text and the class
     * name with '/'.
     */
    private String calculateSlashSeparatedClassName() {

        String result;

        if (fPackage != null && !fPackage.isDefaultPackage()) {
            result = new StringBuffer(String.valueOf(fPackage.toString()))
                    .append(MethodDescriptorUtilities.kClassSeparatorSubstitute)
                    .append(fClassName).toString();
        }
        else {
            result = fClassName;
        }

        return result;
    }

    /**
     * Class names of this kind carry no container, so this returns false and getContainerName
     * returns null, making the container-qualified string identical to the package-and-name
     * string.
     */
    public boolean hasContainerName() {
        return false;
    }

    public IContainerName getContainerName() {
        return null;
    }

    public IPackageName getPackageName() {
        return getPackage();
    }

    public String getNameString() {
        return fClassName;
    }

    public String getPackageAndNameString() {
        return fFullyQualifiedSlashSeparatedClassName;
    }

    public String getContainerAndPackageAndNameString() {
        return getPackageAndNameString();
    }

    public PackageName getPackage() {
        return fPackage;
    }

    public String getReflectionFriendlyQualifiedNameString() {
        return fFullyQualifiedDotSeparatedClassName;
    }

    public String toString() {
        return getPackageAndNameString();
    }

    /**
     * Equality compares only the precomputed slash form, so names parsed from "a.b.C" and "a/b/C"
     * are equal. hashCode hashes the same string so the two stay consistent.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ClassName) {
            return this.toString().equals(obj.toString());
        }
        else {
            return false;
        }

    }

    public int hashCode() {
        return this.toString().hashCode();
    }

    /**
     * The candidate must be a ClassName, because any other IClassName makes the cast throw
     * ClassCastException. The comparison is the same slash-form test that equals uses.
     */
    public boolean looselyMatches(IClassName candidate) {

        ClassName other = (ClassName) candidate;

        return getPackageAndNameString().equals(other.getPackageAndNameString());

    }

    /**
     * A null name becomes the empty string and every '.' becomes '/', so dot- and slash-separated
     * input parse the same way.
     */
    public static ClassName getClassName(String className) throws InvalidClassNameException {

        String normalizedName = (className == null) ? "" : className.replace(
                MethodDescriptorUtilities.kClassSeparator, MethodDescriptorUtilities.kClassSeparatorSubstitute);

        return parseSlashSeparatedClassName(normalizedName);
    }

    private static ClassName parseSlashSeparatedClassName(String name) throws InvalidClassNameException {

        try {

            // Declarations
            String packageName = null;
            String className = name;

            // Separate package and class names
            int separatorIndex = name.lastIndexOf(MethodDescriptorUtilities.kClassSeparatorSubstitute);

            // Only the last '/' splits: "java/lang/String" gives package text "java/lang" and
            // class "String". With no '/' the package text stays null and the whole input is the
            // class name.
            if (separatorIndex != -1) {
                packageName = name.substring(0, separatorIndex);
                className = name.substring(separatorIndex + 1);
            }

            // Get package name
            PackageName pkg = PackageName.getPackageName(packageName);

            // Validate class name
            ClassFileValidationUtilities.validateSimpleJavaIdentifier(className);

            // All is ok: get name
            return new ClassName(pkg, className);

        }
        catch (InvalidIdentifierException e) {
            // Both failure kinds are reported the same way, as an invalid class name carrying the
            // normalized name text, and the caught exception is not passed on.
            throw new InvalidClassNameException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Class_Name", // $NON-NLS-0$
                    name), name);
        }
        catch (InvalidPackageNameException e) {
            throw new InvalidClassNameException(new FormattedLocalizableMessage(
                    "Class_File_Invalid_Class_Name", // $NON-NLS-0$
                    name), name);
        }
    }

}
