/*
 * Parses a JVM method descriptor such as (ILjava/lang/String;)V into an array of parameter
 * descriptors and a return descriptor. parseDescriptor checks the opening (, then builds
 * ClassFileFieldDescriptor objects from one shared StringTokenizer until one comes back invalid at
 * the closing ). It then reads the return type from the same tokenizer in return mode. equals and
 * hashCode compare these parsed parts, and getSignatureString renders only the parameter list in
 * Java-source form.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ClassFileMethodDescriptor implements IMethodSignature {

	private static final String kInitialTypeList = "(";

	private String fMethodDescriptor;
	/**
	 * Null rather than an empty array when there are no parameters; getArgumentCount maps null to
	 * 0.
	 */
	private ClassFileFieldDescriptor [] fArguments;
	private ClassFileFieldDescriptor fReturnValue;

	/**
	 * Has no descriptor text, so toString returns null; the return type is void.
	 */
	public ClassFileMethodDescriptor()
	{
		fArguments = null;
		fReturnValue = ClassFileFieldDescriptor.getVoidDescriptor();
	}

	public ClassFileMethodDescriptor(String methodDescriptor)
		throws InvalidMethodDescriptorException
	{
		setMethodDescriptor(methodDescriptor);
	}

	protected void setMethodDescriptor(String methodDescriptor)
		throws InvalidMethodDescriptorException
	{
		fMethodDescriptor = methodDescriptor;
		parseDescriptor();
	}

	private void parseDescriptor() throws InvalidMethodDescriptorException
	{
		List argList = new ArrayList();
		fReturnValue = null;
		if (fMethodDescriptor == null) {
			throw new InvalidMethodDescriptorException(new SimpleLocalizableMessage("Class_File_Method_Descriptor_Empty"), "");
		}
		// Only ( is a delimiter at first, so a leading ( comes back alone and anything else comes
		// back as one run; I)V therefore fails the start check.
		StringTokenizer tokenizer = new StringTokenizer(fMethodDescriptor, kInitialTypeList, true);
		if (!tokenizer.hasMoreTokens()) {
			throw new InvalidMethodDescriptorException(new SimpleLocalizableMessage("Class_File_Method_Descriptor_Empty"), fMethodDescriptor);
		}
		if (!tokenizer.nextToken().equals(kInitialTypeList)) {
			throw new InvalidMethodDescriptorException(new FormattedLocalizableMessage("Class_File_Method_Descriptor_Missing_Start_Parameter_List", fMethodDescriptor), fMethodDescriptor);
		}
		try {
			while (true) {
				ClassFileFieldDescriptor field = new ClassFileFieldDescriptor(tokenizer);
				if (!field.isValid()) {
					break;
				} else {
					argList.add(field);
				}
			}
		} catch (InvalidFieldDescriptorException e) {
			// The field error's own message is replaced by a general invalid-parameter message
			// that names the whole method descriptor.
			throw new InvalidMethodDescriptorException(new FormattedLocalizableMessage("Class_File_Method_Descriptor_Invalid_Parameter", fMethodDescriptor), fMethodDescriptor);
		}
		if (argList.size() > 0) {
			fArguments = (ClassFileFieldDescriptor [])argList.toArray(new ClassFileFieldDescriptor[argList.size()]);
		}
		try {
			fReturnValue = new ClassFileFieldDescriptor(tokenizer, true);
		} catch (InvalidFieldDescriptorException e) {
			throw new InvalidMethodDescriptorException(new FormattedLocalizableMessage("Class_File_Method_Descriptor_Invalid_Return_Type", fMethodDescriptor), fMethodDescriptor);
		}
		if (!fReturnValue.isValid()) {
			throw new InvalidMethodDescriptorException(new FormattedLocalizableMessage("Class_File_Method_Descriptor_Missing_Return_Type", fMethodDescriptor), fMethodDescriptor);
		}
	}

	public int getArgumentCount()
	{
		if (fArguments == null) {
			return 0;
		} else {
			return fArguments.length;
		}
	}

	/**
	 * The index must be below getArgumentCount(); when there are no parameters the array is null.
	 */
	public ClassFileFieldDescriptor getArgumentAt(int i)
	{
		return fArguments[i];
	}

	public ClassFileFieldDescriptor getReturnType()
	{
		return fReturnValue;
	}

	public int getParameterCount()
    {
        return getArgumentCount();
    }
    
    public ISlotSignature getParameterSignatureByIndex(int index)
    {
        return getArgumentAt(index);
    }
    
    public ISlotSignature getReturnSlotSignature()
    {
        return getReturnType();        
    }
    

	/**
	 * Compares the parsed parameters and return type, not the original text.
	 */
	public boolean equals(Object other)
	{
		if (other instanceof ClassFileMethodDescriptor) {
			ClassFileMethodDescriptor desc = (ClassFileMethodDescriptor)other;
			if (this.getArgumentCount() != desc.getArgumentCount()) {
				return false;
			}
			for (int i=0; i<this.getArgumentCount(); i++) {
				if (!this.getArgumentAt(i).equals(desc.getArgumentAt(i))){
					return false;
				}
			}
			if (!this.getReturnType().equals(desc.getReturnType())) {
				return false;
			}
			return true;
		}
		return false;

	}

	public int hashCode()
	{
		int hash = getReturnType().hashCode();
		for (int i=0; i<getArgumentCount(); i++) {
			hash = 31 * hash + getArgumentAt(i).hashCode();
		}
		return hash;
	}

	public String toString()
	{
		return fMethodDescriptor;
	}

	/**
	 * Lists the parameters only, without the return type: (ILjava/lang/String;)V gives (int,
	 * java.lang.String).
	 */
	public String getSignatureString()
	{
		int argumentCount = getArgumentCount();
		StringBuffer formatted = new StringBuffer(argumentCount * 30);
		formatted.append("(");
		for (int i=0; i<argumentCount; i++) {
			ClassFileFieldDescriptor field = getArgumentAt(i);
			formatted.append(field.getSignatureString());
			if (i+1 < argumentCount) {
				formatted.append(", ");
			}
		}
		formatted.append(")");
		return formatted.toString();
	}

}
