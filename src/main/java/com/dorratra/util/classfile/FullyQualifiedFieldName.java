/*
 * Immutable pair of a class name and a field name, rendered as the class name's string, a dot,
 * then the field name.
 */
package com.dorratra.util.classfile;

public final class FullyQualifiedFieldName
{
	private final IClassName fClassName;
	private final IFieldName fFieldName;
	
	public FullyQualifiedFieldName(final IClassName className, final IFieldName fieldName)
	{
		this.fClassName = className;
		this.fFieldName = fieldName;
	}
	
	public IClassName getClassName()
	{
		return this.fClassName;
	}
	
	public IFieldName getFieldName()
	{
		return this.fFieldName;
	}
	
	public String getFullyQualifiedNameString()
	{
		return this.fClassName.toString() + "." + this.fFieldName;
	}
	
	public String toString()
	{
		return getFullyQualifiedNameString();
	}

    /**
     * Equality compares the rendered strings, and hashCode hashes that same string through
     * toString, so equal objects always get equal hashes.
     */
    public boolean equals(Object obj)
	{
		if ( obj instanceof FullyQualifiedFieldName )
        {
            FullyQualifiedFieldName other = (FullyQualifiedFieldName) obj;
            return getFullyQualifiedNameString().equals(other.getFullyQualifiedNameString());
        }
        else
            return false;
    }

    public int hashCode()
    {
        return toString().hashCode();
    }
}
