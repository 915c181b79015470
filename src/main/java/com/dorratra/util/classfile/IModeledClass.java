/*
 * Read-only view of a modeled class: its name, its superclass name alongside hasSuperClass,
 * interface and value-type flags, inheritance and instance tests, its declared methods as a raw
 * Iterator, and lookups for annotations and referenced classes.
 */
package com.dorratra.util.classfile;

import java.util.Iterator;

public interface IModeledClass
{
	public abstract IClassName getClassName();
	public abstract boolean hasSuperClass();
	public abstract IClassName getSuperClassName();
	public abstract boolean isInterface();
	public abstract boolean isValueType();
	public abstract boolean inheritsDirectlyFromInterface(final IClassName const_interfaceClassName);
	public abstract boolean isInstanceOf(final IClassName const_className);
	public abstract Iterator getAllDeclaredMethods();
	public abstract boolean containsAnnotation(final IClassName annotationClassName);
	public abstract boolean referencesClass(final IClassName className);
}
