/*
 * Parses and represents one JVM type descriptor, such as I, [[J or Ljava/lang/String;, either on
 * its own or as one element read from a StringTokenizer that a method descriptor shares. Parsing
 * runs through loadFromTokenizer, which calls the recursive parseSingleElement to build the
 * descriptor text and then validateFieldDescriptor to check array depth and class names. The
 * resulting text is interned, so the type tests and equals compare it by identity with the string
 * constants. Two static tables, filled once in the static initializer, map each one-character code
 * to a switch label and to a Java-source type name used by getSignatureString.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.StringUtils;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ClassFileFieldDescriptor implements ISlotSignature {
	public static final int kMaximumAllowableJavaArrayDimensionality = 255; // maximum allowable number of bracket levels for an array type's field descriptor

	public static final String kByteType           = "B";
	public static final String kCharType           = "C";
	public static final String kDoubleType         = "D";
	public static final String kFloatType          = "F";
	public static final String kIntegerType        = "I";
	public static final String kLongType           = "J";
	public static final String kShortType          = "S";
	public static final String kBooleanType        = "Z";

	public static final String kReferenceType       = "L";
	public static final String kReferenceTypeSuffix = ";";

	public static final String kArrayType = "[";

	public static final String kStringParameterType = "Ljava/lang/String;";
	public static final String kObjectParameterType = "Ljava/lang/Object;";

	public static final String kVoidType = "V";
	public static final String kEndParameterListType = ")";

	/**
	 * Delimiter set for fields and parameters: the tokenizer returns delimiters, so each of these
	 * characters comes back as a one-character token. V is left out, so a lone V is read as a
	 * plain run and rejected as a void parameter. ) is included, so the end of a parameter list
	 * arrives as its own token.
	 */
	private static final String kInternalTypeList = kByteType           +
	                                                kCharType           +
	                                                kDoubleType         +
	                                                kFloatType          +
	                                                kIntegerType        +
	                                                kLongType           +
	                                                kReferenceType      +
	                                                kShortType          +
	                                                kBooleanType        +
	                                                kArrayType          +
	                                                kEndParameterListType;

	/**
	 * Delimiter set for a return type: V is accepted here and ) is not, since the parameter list
	 * has already been closed.
	 */
	private static final String kReturnTypeList = kByteType   +
	                                              kCharType   +
	                                              kDoubleType +
	                                              kFloatType  +
	                                              kIntegerType +
	                                              kLongType    +
	                                              kReferenceType +
	                                              kShortType       +
	                                              kBooleanType     +
	                                              kArrayType       +
	                                              kVoidType;

	/**
	 * Distinct switch labels used only by parseSingleElement through lookupCode; a token that is
	 * not in the table maps to -1 and falls to the default branch.
	 */
	private static final int kByteTypeCode = 10;
	private static final int kCharTypeCode = 11;
	private static final int kDoubleTypeCode = 12;
	private static final int kFloatTypeCode = 13;
	private static final int kIntegerTypeCode = 14;
	private static final int kLongTypeCode = 15;
	private static final int kReferenceTypeCode = 16;
	private static final int kReferenceTypeSuffixCode = 17;
	private static final int kShortTypeCode = 18;
	private static final int kBooleanTypeCode = 19;
	private static final int kArrayTypeCode = 20;
	private static final int kVoidTypeCode = 21;
	private static final int kEndParameterListTypeCode = 22;

	/**
	 * Java-source names that lookupString returns for getSignatureString.
	 */
	private static final String kByteTypeString = "byte";
	private static final String kCharTypeString = "char";
	private static final String kDoubleTypeString = "double";
	private static final String kFloatTypeString = "float";
	private static final String kIntegerTypeString = "int";
	private static final String kLongTypeString = "long";
	private static final String kReferenceTypeString = "java.lang.Object";
	private static final String kShortTypeString = "short";
	private static final String kBooleanTypeString = "boolean";
	private static final String kArrayTypeString = "[]";
	private static final String kVoidTypeString = "void";


	private static Hashtable fLookupTypeCodeTable;
	private static Hashtable fLookupTypeStringTable;
	static {
		ClassFileFieldDescriptor.buildTypeCodeTable();
		ClassFileFieldDescriptor.buildTypeStringTable();
	}

	private static void buildTypeCodeTable()
	{
		fLookupTypeCodeTable = new Hashtable();
		fLookupTypeCodeTable.put(kByteType,           new Integer(kByteTypeCode));
		fLookupTypeCodeTable.put(kCharType,           new Integer(kCharTypeCode));
		fLookupTypeCodeTable.put(kDoubleType,         new Integer(kDoubleTypeCode));
		fLookupTypeCodeTable.put(kFloatType,          new Integer(kFloatTypeCode));
		fLookupTypeCodeTable.put(kIntegerType,        new Integer(kIntegerTypeCode));
		fLookupTypeCodeTable.put(kLongType,           new Integer(kLongTypeCode));
		fLookupTypeCodeTable.put(kReferenceType,      new Integer(kReferenceTypeCode));
		// The suffix has a code but no string-table entry; it lets parseSingleElement confirm the
		// token that closes a class name, and at the start of an element it falls to the
		// invalid-character branch.
		fLookupTypeCodeTable.put(kReferenceTypeSuffix, new Integer(kReferenceTypeSuffixCode));
		fLookupTypeCodeTable.put(kShortType,          new Integer(kShortTypeCode));
		fLookupTypeCodeTable.put(kBooleanType,        new Integer(kBooleanTypeCode));
		fLookupTypeCodeTable.put(kArrayType,          new Integer(kArrayTypeCode));
		fLookupTypeCodeTable.put(kVoidType,           new Integer(kVoidTypeCode));
		// ) also has only a code, which is used to detect the end of a parameter list.
		fLookupTypeCodeTable.put(kEndParameterListType,new Integer(kEndParameterListTypeCode));

	}

	private static void buildTypeStringTable()
	{
		fLookupTypeStringTable = new Hashtable();
		fLookupTypeStringTable.put(kByteType,           kByteTypeString);
		fLookupTypeStringTable.put(kCharType,           kCharTypeString);
		fLookupTypeStringTable.put(kDoubleType,         kDoubleTypeString);
		fLookupTypeStringTable.put(kFloatType,          kFloatTypeString);
		fLookupTypeStringTable.put(kIntegerType,        kIntegerTypeString);
		fLookupTypeStringTable.put(kLongType,           kLongTypeString);
		fLookupTypeStringTable.put(kReferenceType,      kReferenceTypeString);
		fLookupTypeStringTable.put(kShortType,          kShortTypeString);
		fLookupTypeStringTable.put(kBooleanType,        kBooleanTypeString);
		fLookupTypeStringTable.put(kArrayType,          kArrayTypeString);
		fLookupTypeStringTable.put(kVoidType,           kVoidTypeString);
	}

	/**
	 * Returns -1 for any token not in the table, including multi-character runs such as a class
	 * name, so callers can switch on the result without a null check.
	 */
	private static int lookupCode(String token)
	{
		Integer result = (Integer) fLookupTypeCodeTable.get(token);
		if (result != null) {
			return result.intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Returns null for codes that have no entry, such as ; and ).
	 */
	private static String lookupString(String token)
	{
		return (String) fLookupTypeStringTable.get(token);
	}


	/**
	 * Built directly from V without parsing; a method descriptor created with no text uses it as
	 * its return type.
	 */
	public static ClassFileFieldDescriptor getVoidDescriptor()
	{
		return new ClassFileFieldDescriptor(kVoidType);
	}


	/**
	 * Parses a standalone field descriptor. The empty delimiter set is replaced on the first
	 * nextToken call, so it only affects the first hasMoreTokens check. Input such as ) or an
	 * empty string gives an invalid result, and II leaves a token behind; both are reported here,
	 * while structural errors are thrown by the parse itself.
	 */
	public static ClassFileFieldDescriptor getFieldDescriptor(String fieldDescriptor) throws InvalidFieldDescriptorException
	{
		StringTokenizer tokenizer = new StringTokenizer(fieldDescriptor, "", true);
		ClassFileFieldDescriptor desc = new ClassFileFieldDescriptor(tokenizer);
		if (!desc.isValid() || tokenizer.hasMoreTokens()) {
			throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Character", fieldDescriptor, kEndParameterListType), fieldDescriptor);
		} else {
			return desc;
		}
	}

	/**
	 * False when the tokenizer held no element or reached the ) that ends a parameter list;
	 * ClassFileMethodDescriptor uses this to stop reading arguments.
	 */
	private boolean fIsValid;
	private boolean fIsObject; // cached result of calculateIsObject()
	/**
	 * Interned, so the identity checks in the is... methods and in equals hold for equal text.
	 */
	private String fFieldDescriptor;

	public boolean isValid()
	{
		return fIsValid;
	}

	/**
	 * Interning here keeps descriptors built from a literal comparable by identity with parsed
	 * ones.
	 */
	protected ClassFileFieldDescriptor(String typeString)
	{
		this.fFieldDescriptor = typeString == null ? null : typeString.intern();
		fIsObject = calculateIsObject();
		fIsValid = true;
	}

	/**
	 * Leaves the descriptor text null and the cached reference flag false.
	 */
	protected ClassFileFieldDescriptor()
	{
		fIsValid = true;
	}

	ClassFileFieldDescriptor(StringTokenizer tokenizer)
		throws InvalidFieldDescriptorException
	{
		this(tokenizer, false);
	}

	/**
	 * isReturnValue selects the return-type delimiter set, which admits V and not ).
	 */
	ClassFileFieldDescriptor(StringTokenizer tokenizer, boolean isReturnValue)
		throws InvalidFieldDescriptorException
	{
		this.fIsValid = loadFromTokenizer(tokenizer, isReturnValue);
	}

	/**
	 * Compares the descriptor text by value rather than by identity; other must be a
	 * ClassFileFieldDescriptor, or the cast throws ClassCastException.
	 */
	public boolean looselyMatches(ISlotSignature other)
	{
		ClassFileFieldDescriptor descriptor = (ClassFileFieldDescriptor) other;
		// if one descriptor string is null, both must be null to match
		return this.fFieldDescriptor == null ? descriptor.fFieldDescriptor == null : this.fFieldDescriptor.equals(descriptor.fFieldDescriptor);
	}

	public boolean isExactlyObject()
	{
		return fFieldDescriptor.equals(kObjectParameterType);
	}

	/**
	 * Reads one element from the tokenizer's current position and moves past it, so repeated calls
	 * on one tokenizer walk a parameter list. Returns false without throwing only when no element
	 * is present; malformed input throws from parsing or validation.
	 */
	protected boolean loadFromTokenizer(StringTokenizer tokenizer, boolean isReturnValue) throws InvalidFieldDescriptorException
	{
		boolean result = true;
		if (!isReturnValue) {
			fFieldDescriptor = parseSingleElement(tokenizer, "", kInternalTypeList, false);
		} else {
			fFieldDescriptor = parseSingleElement(tokenizer, "", kReturnTypeList, true);
		}
		fIsObject = false; // invalidate cache
		if (fFieldDescriptor != null) {
			fFieldDescriptor = fFieldDescriptor.intern();
			fIsObject = calculateIsObject();
		}
		if (fFieldDescriptor == null) {
			result = false;
		} else {
			validateFieldDescriptor();
		}

		return result;
	}

	private void validateFieldDescriptor()
		throws InvalidFieldDescriptorException
	{
		if (isArrayReference()) {
			int lastBracket = fFieldDescriptor.lastIndexOf(kArrayType);
			String allBrackets = fFieldDescriptor.substring(0, lastBracket+1);
			String dimensionType = fFieldDescriptor.substring(lastBracket+1);
			// The number of dimensions of an array may not exceed 255.
			if (allBrackets.length() > kMaximumAllowableJavaArrayDimensionality) {
				throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Maximum_Array_Dimensions_Exceeded", fFieldDescriptor, String.valueOf(kMaximumAllowableJavaArrayDimensionality), String.valueOf(allBrackets.length())), fFieldDescriptor);
			}
			if (dimensionType.startsWith(kReferenceType)) {
				validateReferenceDescriptor(dimensionType);
			}
		} else if (isNonArrayReference()) {
			validateReferenceDescriptor(fFieldDescriptor);
		}
	}

	/**
	 * Checks the L prefix and ; suffix, then hands the slash-separated class name between them to
	 * the class-name validator. A class-name error is rewrapped so that it carries the whole
	 * descriptor.
	 */
	private void validateReferenceDescriptor(String referenceDescriptor)
		throws InvalidFieldDescriptorException
	{
		if (!referenceDescriptor.startsWith(kReferenceType)) {
			throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Prefix", fFieldDescriptor, kReferenceType), fFieldDescriptor);
		}
		if (!referenceDescriptor.endsWith(kReferenceTypeSuffix)) {
			throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Suffix", fFieldDescriptor, kReferenceTypeSuffix), fFieldDescriptor);
		}
		try {
			String classReference = referenceDescriptor.substring(1, referenceDescriptor.length() - 1);
			ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName(classReference);
		} catch (InvalidClassNameException icne) {
			throw new InvalidFieldDescriptorException(icne.ILocalizableException_getLocalizableMessage(), fFieldDescriptor);
		}
	}

	private String parseSingleElement(StringTokenizer tokenizer, String prefix, String delimiters, boolean isReturnValue)
		throws InvalidFieldDescriptorException
	{
		if (!tokenizer.hasMoreTokens()) {
			if (!prefix.equals("")) {
				throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Incomplete", prefix), prefix);
			} else {
				return null;
			}
		}
		// Passing the delimiter set here also replaces the tokenizer's set for later calls, which
		// the reference branch relies on when it switches to ;.
		String token = tokenizer.nextToken(delimiters);

		int value = ClassFileFieldDescriptor.lookupCode(token);

		// In return mode ) is not a delimiter, so this check applies only to parameters.
		if ((!isReturnValue) && (value == kEndParameterListTypeCode)) {
			if (!prefix.equals("")) {
				throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Incomplete", prefix), prefix);
			} else {
				return null;
			}
		}

		switch (value) {
			case kByteTypeCode :
				return prefix + kByteType;
			case kCharTypeCode :
				return prefix + kCharType;
			case kDoubleTypeCode :
				return prefix + kDoubleType;
			case kFloatTypeCode :
				return prefix + kFloatType;
			case kIntegerTypeCode :
				return prefix + kIntegerType;
			case kLongTypeCode :
				return prefix + kLongType;
			case kShortTypeCode :
				return prefix + kShortType;
			case kBooleanTypeCode :
				return prefix + kBooleanType;
			case kArrayTypeCode :
				return parseSingleElement(tokenizer, prefix + kArrayType, delimiters, isReturnValue);
			case kVoidTypeCode :
				if (!isReturnValue) {
					throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Void_Parameter", prefix + token), prefix + token);
				} else {
					if (!prefix.equals("")) {
						throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Void_Array", prefix + token), prefix + token);
					} else {
						return kVoidType;
					}
				}
			case kReferenceTypeCode : {
				String classname = null;
				if (tokenizer.hasMoreTokens()) {
					classname = tokenizer.nextToken(kReferenceTypeSuffix);
				}
				// L; yields ; as the name token, and L at the end of the input yields no name
				// token; both are reported as a missing class name.
				if ((classname == null) ||(classname.equals("") || classname.equals(kReferenceTypeSuffix))) {
					String descriptor = prefix + token + (classname == null ? "" : classname);
					throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Missing_Reference_Type_Class_Name", descriptor), descriptor);
				}
				// Ljava/lang/String with no ; leaves nothing after the name.
				if (!tokenizer.hasMoreTokens()) {
					String descriptor = prefix + token + classname;
					throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Suffix", descriptor, kReferenceTypeSuffix), descriptor);
				}
				String suffix = tokenizer.nextToken(kReferenceTypeSuffix);
				if (ClassFileFieldDescriptor.lookupCode(suffix) != kReferenceTypeSuffixCode) {
					String descriptor = prefix + token + classname + suffix;
					throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Suffix", descriptor, kReferenceTypeSuffix), descriptor);
				}
				return prefix + kReferenceType + classname + kReferenceTypeSuffix;
			}
			// Reached for -1 from lookupCode, for a ; at the start of an element, and for ) in
			// return mode.
			default :
				throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Character", prefix + token, token), prefix + token);
		}
	}

	public String toString()
	{
		return fFieldDescriptor;
	}

	/**
	 * Strips the leading L and the trailing ; and turns slashes into dots, so Ljava/lang/String;
	 * becomes java.lang.String.
	 */
	private String formatReferenceDescriptor(String referenceDescriptor)
	{
		String desc = referenceDescriptor.substring(1, referenceDescriptor.length() - 1);
		String formatted = StringUtils.replace(desc, "/", ".");
		return formatted;
	}

	/**
	 * Renders the descriptor as Java source: the element type first, then one [] per dimension.
	 * [[Ljava/lang/String; gives java.lang.String[][] and J gives long; the buffer capacity is
	 * only a starting size.
	 */
	public String getSignatureString()
	{
		StringBuffer formatted = new StringBuffer(fFieldDescriptor.length() * 3);
		if (isArrayReference()) {
			int lastBracket = fFieldDescriptor.lastIndexOf(kArrayType);
			String allBrackets = fFieldDescriptor.substring(0, lastBracket+1);
			String dimensionType = fFieldDescriptor.substring(lastBracket+1);
			String dimensionTypeString;
			if (dimensionType.startsWith(kReferenceType)) {
				dimensionTypeString = formatReferenceDescriptor(dimensionType);
			} else {
				dimensionTypeString = lookupString(dimensionType);
			}
			formatted.append(dimensionTypeString);
			for (int i=0; i<allBrackets.length(); i++) {
				formatted.append(kArrayTypeString);
			}
		} else if (isNonArrayReference()) {
			formatted.append(formatReferenceDescriptor(fFieldDescriptor));
		} else {
			formatted.append(ClassFileFieldDescriptor.lookupString(fFieldDescriptor));
		}
		return formatted.toString();
	}


	/**
	 * Turns every reference, array or not, into the Object descriptor; primitives and V keep their
	 * own text.
	 */
	public String getGenericType()
	{
		if (isAnyReference()) {
			return kObjectParameterType;
		}
		return fFieldDescriptor;
	}

	public boolean isSInt8()
	{
		if (fFieldDescriptor == kByteType) {
			return true;
		}
		return false;
	}

	/**
	 * Always returns false, like the other unsigned tests here; char is reported only by isChar.
	 */
	public boolean isUInt8()
	{
		return false;
	}

	public boolean isChar()
	{
		if (fFieldDescriptor == kCharType) {
			return true;
		}
		return false;
	}

	public boolean isDouble()
	{
		if (fFieldDescriptor == kDoubleType) {
			return true;
		}
		return false;
	}

	public boolean isFloat()
	{
		if (fFieldDescriptor == kFloatType) {
			return true;
		}
		return false;
	}

	public boolean isSInt16()
	{
		if (fFieldDescriptor == kShortType) {
			return true;
		}
		return false;
	}

	public boolean isUInt16()
	{
		return false;
	}

	public boolean isSInt32()
	{
		if (fFieldDescriptor == kIntegerType) {
			return true;
		}
		return false;
	}

	public boolean isUInt32()
	{
		return false;
	}

	public boolean isSInt64()
	{
		if (fFieldDescriptor == kLongType) {
			return true;
		}
		return false;
	}

	public boolean isUInt64()
	{
		return false;
	}

	/**
	 * True for any array, including arrays of references; array text starts with [, so
	 * isNonArrayReference is false for it.
	 */
	public boolean isArrayReference()
	{
		return fFieldDescriptor.startsWith(kArrayType);
	}

	public boolean isNonArrayReference()
	{
		return fFieldDescriptor.startsWith(kReferenceType);
	}

	/**
	 * Matches only the exact text Ljava/lang/String;, not arrays of strings.
	 */
	public boolean isString()
	{
		if (fFieldDescriptor == kStringParameterType) {
			return true;
		}
		return false;
	}

	/**
	 * Computed once per parse and cached in fIsObject, which isAnyReference returns.
	 */
	private boolean calculateIsObject()
	{
		if (isNonArrayReference() || isArrayReference()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAnyReference()
	{
		return fIsObject;
	}

	public boolean isBoolean()
	{
		if (fFieldDescriptor == kBooleanType) {
			return true;
		}
		return false;
	}

	public boolean isVoid()
	{
		if (fFieldDescriptor == kVoidType) {
			return true;
		}
		return false;
	}

	/**
	 * Parsed descriptors with the same text share one interned string, so this identity check
	 * agrees with the value comparison in looselyMatches.
	 */
	public boolean equals(Object candidate)
	{
		if (candidate instanceof ClassFileFieldDescriptor) {
			// descriptor strings are interned, so identity comparison is used
			ClassFileFieldDescriptor o = (ClassFileFieldDescriptor)candidate;
			if (this.fFieldDescriptor == o.fFieldDescriptor) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Equal descriptors share the same text, so equal objects get equal hash codes.
	 */
	public int hashCode()
	{
		return fFieldDescriptor.hashCode();
	}
} // ClassFileFieldDescriptor
