/*
 * Factory contract that parses strings into the name and signature objects used by the matching
 * helpers: containers and prefixes, classes, packages, slot and method signatures, method names,
 * and fully qualified field and method names. Each parsing method declares a checked exception for
 * its kind of name, so callers must handle malformed input. Methods paired with a WithDescriptor
 * variant differ in whether a descriptor comes with the name; the field variant takes it as a
 * separate, already parsed slot signature. The void slot signature, the no-argument method
 * signature and the pattern-friendly name take no descriptor and declare no exception.
 */
package com.dorratra.util.classfile;

public interface IClassSchemaPolicy
{
	public abstract IContainerName getContainerName( final String fullyQualifiedContainerName ) throws InvalidContainerNameException;
	public abstract IContainerPrefix getContainerPrefix( final String containerPrefixName ) throws InvalidContainerNameException;

	public abstract IClassName getClassName( final String fullyQualifiedClassName ) throws InvalidClassNameException;
	
	public abstract IPackageName getPackageName( final String fullyQualifiedPackageName ) throws InvalidPackageNameException;
	public abstract IPackageName getNonDefaultPackageName( final String fullyQualifiedPackageName ) throws InvalidPackageNameException;
	public abstract IPackagePrefix getPackagePrefix( final String fullPackagePrefixName ) throws InvalidPackageNameException;

	public abstract ISlotSignature getVoidSlotSignature();
	public abstract ISlotSignature getSlotSignature( final String typeDescriptor ) throws InvalidFieldDescriptorException;
	
	public abstract IMethodSignature getMethodSignature();
	public abstract IMethodSignature getMethodSignature( final String methodSignatureString ) throws InvalidMethodDescriptorException;

	public abstract IMethodName getMethodName( final String methodName ) throws InvalidMethodDescriptorException, InvalidMethodNameException;
	public abstract IMethodName getMethodNameWithDescriptor( final String methodNameAndDescriptor ) throws InvalidMethodDescriptorException, InvalidMethodNameException;

	public abstract FullyQualifiedFieldName getFullyQualifiedFieldName( final String fullyQualifiedName ) throws InvalidClassNameException, InvalidFieldNameException, InvalidFieldDescriptorException;
	public abstract FullyQualifiedFieldName getFullyQualifiedFieldNameWithDescriptor( final String fullyQualifiedName, final ISlotSignature fieldDescriptor ) throws InvalidClassNameException, InvalidFieldNameException, InvalidFieldDescriptorException;

	public abstract FullyQualifiedMethodName getFullyQualifiedMethodName( final String fullyQualifiedName ) throws InvalidClassNameException, InvalidMethodNameException, InvalidMethodDescriptorException;
	public abstract FullyQualifiedMethodName getFullyQualifiedMethodNameWithDescriptor( final String fullyQualifiedNameAndDescriptor ) throws InvalidClassNameException, InvalidMethodNameException, InvalidMethodDescriptorException;
	
	public abstract String getPatternMatchingFriendlyName( final String fullyQualifiedName );
}
