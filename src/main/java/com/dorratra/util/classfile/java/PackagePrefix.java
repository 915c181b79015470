/*
 * Turns prefix text such as "com.dorratra." into a package name plus a flag recording whether the
 * text ended in '.' or '/', and renders it back with '/' separators. getPackagePrefix is the only
 * way to build one, and it always produces a non-default PackageName. Two prefixes are equal only
 * when both the package and the flag match, while hashCode uses the package alone, which equals
 * still allows.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.classfile.InvalidPackageNameException;

/**
 * A package name plus whether the prefix text ended in a separator, e.g. "com.dorratra." gives package
 * com/dorratra with a trailing separator.
 */
public final class PackagePrefix implements IPackagePrefix
{
  /////////////////////////////////////////////////////////////////////////////
  //
  // Data members
  //
  /////////////////////////////////////////////////////////////////////////////
  
  private final IPackageName fPackage;
  private final boolean fIncludesTrailingSeparator;

  /////////////////////////////////////////////////////////////////////////////
  //
  // Construction
  //
  /////////////////////////////////////////////////////////////////////////////
  
  private PackagePrefix( IPackageName pkg, boolean includesTrailingSeparator )
  {
    super();
    
    fPackage = pkg;
    fIncludesTrailingSeparator = includesTrailingSeparator;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  //
  // IPackagePrefix compliance
  //
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * Equivalent to getPackageName().
   */
  public IPackageName getPackage()
  {
    return getPackageName();
  }
  
  public IPackageName getPackageName()
  {
    return fPackage;
  }
  
  public String getPrefixString()
  {
    if ( this.includesTrailingSeparator() )
    {
      // Always renders with '/', even if the input used '.'; "com.dorratra." becomes "com/dorratra/".
      return getPackageName().getNameString() + PackageName.kDefaultPackageSeparator;
    }
    else
    {
      return getPackageName().getNameString();
    }
  }
  
  public boolean includesTrailingSeparator()
  {
    return fIncludesTrailingSeparator;
  }
    
  public String toString()
  {
    return getPrefixString();
  }
  
  public boolean equals( Object obj )
  {
    if ( obj instanceof PackagePrefix )
    {
      PackagePrefix prefix = ( PackagePrefix ) obj;
      
      // The package is always a PackageName, so this compares '/'-joined segments, and
      // "com.dorratra" and "com/dorratra" therefore give equal prefixes.
      if 
      (
        ( this.getPackageName().equals( prefix.getPackageName() ) )
        &&
        ( this.includesTrailingSeparator() == prefix.includesTrailingSeparator() )
      )
      {
        return true;
      }
    }
  
    return false;
  }
  
  /**
   * The flag is left out, so "com.dorratra" and "com.dorratra." are unequal but share a hash.
   */
  public int hashCode()
  {
    return this.getPackageName().hashCode();
  }
  
  public static PackagePrefix getPackagePrefix( String prefix )
    throws InvalidPackageNameException
  {
    String corePackage = prefix;
    boolean endsWithSeparator = false;
    
    // At most one trailing separator is removed. For "com.dorratra.." the remainder
    // "com.dorratra." still ends in a separator and is rejected as an empty identifier.
    if ( corePackage.endsWith( PackageName.kOptionalPackageSeparatorChar + "" ) || corePackage.endsWith( PackageName.kDefaultPackageSeparator ) )
    {
      corePackage = corePackage.substring( 0, corePackage.length() - 1 );
      endsWithSeparator = true;
    }
    
    // An empty remainder, from "" or from a lone "." or "/", throws InvalidPackageNameException
    // instead of giving the default package.
    PackageName name = PackageName.getNonDefaultPackageName( corePackage );
    
    return new PackagePrefix( name, endsWithSeparator );
  }
}
