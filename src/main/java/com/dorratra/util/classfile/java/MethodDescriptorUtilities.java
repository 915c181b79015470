package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.lang.reflect.Method;

/**
 * Builds JVM internal descriptors from reflection types, e.g. a method taking int and String and
 * returning void gives "(ILjava/lang/String;)V".
 */
public abstract class MethodDescriptorUtilities {

	// Type definitions
	// encoding constants
	public static final String kByteType = "B"; // $NON-NLS-0$
	public static final String kCharType = "C"; // $NON-NLS-0$
	public static final String kDoubleType = "D"; // $NON-NLS-0$
	public static final String kFloatType = "F"; // $NON-NLS-0$
	public static final String kIntegerType = "I"; // $NON-NLS-0$
	public static final String kLongType = "J"; // $NON-NLS-0$
	public static final String kShortType = "S"; // $NON-NLS-0$
	public static final String kBooleanType = "Z"; // $NON-NLS-0$
	public static final String kReferenceType = "L"; // $NON-NLS-0$
	public static final String kReferenceTypeSuffix = ";"; // $NON-NLS-0$
	public static final String kArrayType = "[";
	public static final String kStringParameterType = "Ljava/lang/String;"; // $NON-NLS-0$
	public static final String kObjectParameterType = "Ljava/lang/Object;"; // $NON-NLS-0$
	protected static final String kVoidType = "V"; // $NON-NLS-0$

	// parameter list delimiters
	public static final char kEndParameterListType = ')';
	public static final char kStartParameterListType = '(';

	// package separator tokens
	public static final char kClassSeparator = '.';
	public static final char kClassSeparatorSubstitute = '/';

	// decoding constants
	private static final String kByteTypeString = "byte";
	private static final String kCharTypeString = "char";
	private static final String kDoubleTypeString = "double";
	private static final String kFloatTypeString = "float";
	private static final String kIntegerTypeString = "int";
	private static final String kLongTypeString = "long";
	private static final String kShortTypeString = "short";
	private static final String kBooleanTypeString = "boolean";
	private static final String kVoidTypeString = "void";

	/**
	 * property accessors - get method descriptor in internal form for a java method
	 */
	  public static String getMethodDescriptor(Method method)
	      throws InvalidMethodDescriptorException {

	      if (method == null) {
	          throw new NullPointerException();
	      }

	      // needed to initialize for null cases
	      StringBuffer methodDescriptorNameBuffer = new StringBuffer();
	      try {
	          // step 1. get parameters and return value as strings
	          Class[] paramClasses = method.getParameterTypes();
	          Class returnClass = method.getReturnType();

	          // make sure params and return value are defined
	          if( paramClasses ==  null || returnClass == null) {
	              // Both are checked before anything is appended, so a failure never leaves a
	              // half-built descriptor.
	              throw new NullPointerException();
	          }

	          // step 2. build string buffer out of parameters and return value
	          // start parameters & return type
	          methodDescriptorNameBuffer.append(kStartParameterListType);
	          String paramDescriptor = null;
	          // go through parameters, appending them in correct format
	          for (int i = 0; i < paramClasses.length; i++) {
	              paramDescriptor = getParamDescriptor(paramClasses[i]);
	              methodDescriptorNameBuffer.append(paramDescriptor);
	          }
	          // close off parameter list
	          methodDescriptorNameBuffer.append(kEndParameterListType);
	          // get and add return type
	          String returnDescriptor = getReturnDescriptor(returnClass);
	          methodDescriptorNameBuffer.append(returnDescriptor);
	      }
	      catch (InvalidFieldDescriptorException e) {
	          // The message holds the descriptor built so far, which is the text up to the type
	          // that failed.
	          throw new InvalidMethodDescriptorException(new FormattedLocalizableMessage(
	                  "Class_File_Parsing_Invalid_Descriptor", // $NON-NLS-0$
	                  methodDescriptorNameBuffer.toString()), methodDescriptorNameBuffer.toString());
	      }

	      return methodDescriptorNameBuffer.toString();
	  }

	/**
	 * property accessor - get parameter descriptor in internal form for a java method
	 */
	public static String getParamDescriptor(Class className) throws InvalidFieldDescriptorException {
		String paramDescriptor = null;

	      if (isPrimitive(className)) {
	          paramDescriptor = getPrimitiveDescriptor(className);
	      }
	      else {
	          // treat all non-primitives here
	          paramDescriptor = getObjectDescriptor(className);
	      }

	      return paramDescriptor;
	}

	/**
	 * property accessor - get return descriptor in internal form for a java method
	 */
	public static String getReturnDescriptor(Class className) throws InvalidFieldDescriptorException {
		String returnDescriptor = null;

	      if (isPrimitive(className)) {
	          returnDescriptor = getPrimitiveDescriptor(className);
	      }
	      else if (className.getName().trim().toLowerCase().equals(kVoidTypeString)) {
	          returnDescriptor = kVoidType;
	      }
	      else {
	          returnDescriptor = getObjectDescriptor(className);
	      }

	      return returnDescriptor;
	}

	public static String getObjectDescriptor(Class className) {
		if (className == null) {
			throw new NullPointerException();
		}

		String classString = className.getName();

		// Dots become slashes for both forms: "java.lang.String" becomes "Ljava/lang/String;".
		// Array names such as "[Ljava.lang.String;" become "[Ljava/lang/String;", already in
		// descriptor form, so no wrapper is added.
		classString = classString.replace(kClassSeparator, kClassSeparatorSubstitute);

		if (className.isArray()) {
			// array class names are already in descriptor form
			return classString;
		}
		else {
			// add in reference type and terminate string with semicolon
			return new StringBuffer(kReferenceType).append(classString).append(kReferenceTypeSuffix).toString();
		}
	}

	public static String getPrimitiveDescriptor(Class className) throws InvalidFieldDescriptorException {
		if (className == null) {
			throw new NullPointerException();
		}

		return getPrimitiveDescriptor(className.getName());
	}

	public static String getPrimitiveDescriptor(String className) throws InvalidFieldDescriptorException {
		// The match ignores case and surrounding spaces, so " INT " maps to "I". "void" is
		// accepted here too, so it is not limited to field types.
		className = className.trim().toLowerCase();
		if (className.equals(kByteTypeString))
			return kByteType;
		else if (className.equals(kCharTypeString))
			return kCharType;
		else if (className.equals(kDoubleTypeString))
			return kDoubleType;
		else if (className.equals(kFloatTypeString))
			return kFloatType;
		else if (className.equals(kIntegerTypeString))
			return kIntegerType;
		else if (className.equals(kLongTypeString))
			return kLongType;
		else if (className.equals(kShortTypeString))
			return kShortType;
		else if (className.equals(kBooleanTypeString))
			return kBooleanType;
		else if (className.equals(kVoidTypeString))
			return kVoidType;
		else
			throw new InvalidFieldDescriptorException(new FormattedLocalizableMessage(
					"Class_File_Field_Descriptor_Invalid_Character", // $NON-NLS-0$
					"Base Type", className), className);
	}

	public static boolean isPrimitive(Class className) {
		// Null counts as non-primitive, so the caller's object branch then throws
		// NullPointerException.
		if (className != null) {
			return className.isPrimitive();
		}
		else {
			return false;
		}
	}
}
