/*
 * Immutable pair of a class name and a method name, rendered as the class's container-package-name
 * string and the method's name-and-signature string joined by a dot.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.HashCodeUtils;

public final class FullyQualifiedMethodName
{
	private final IClassName fClassName;
	private final IMethodName fMethodName;
	
	public FullyQualifiedMethodName(final IClassName className, final IMethodName methodName)
	{
		this.fClassName = className;
		this.fMethodName = methodName;
	}
	
	public IClassName getClassName()
	{
		return this.fClassName;
	}
	
	public IMethodName getMethodName()
	{
		return this.fMethodName;
	}
	
	public String getFullyQualifiedNameString()
	{
		return this.fClassName.getContainerAndPackageAndNameString() + "." + this.fMethodName.getNameAndSignatureString();
	}
	
	public String toString()
	{
		return getFullyQualifiedNameString();
	}

    public boolean equals(Object obj)
    {
        // Unlike the field variant, equality compares the two components with their own equals
        // instead of comparing the rendered strings.
        if ( obj instanceof FullyQualifiedMethodName )
        {
            FullyQualifiedMethodName name = (FullyQualifiedMethodName) obj;

            if ( getClassName().equals(name.getClassName()) && getMethodName().equals(name.getMethodName()) )
                return true;
            else
                return false;
        }
        else
            return false;
    }

    public int hashCode()
    {
        // Starts from a fixed seed, then folds in the class hash and then the method hash, the
        // same two components that equals compares.
        int hash = 0x11;
        hash = HashCodeUtils.accumulateHashCode(hash, getClassName().hashCode());
        hash = HashCodeUtils.accumulateHashCode(hash, getMethodName().hashCode());
        return hash;
    }

}
