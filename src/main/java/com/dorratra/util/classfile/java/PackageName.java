package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidPackageNameException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.util.StringTokenizer;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////
//
// Package and identifier utility classes
//
/////////////////////////////////////////////////////////////////////////

/**
 * An immutable object representing a Java package name.  
 * Package names are valid Java/CLDC identifiers that are separated by
 * period, '.', characters.
 */
public final class PackageName implements IPackageName
{
  /////////////////////////////////////////////////////////////////////////////
  //
  // Constants
  //
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * A String constant representing the character used to separate package
   * segments (used to match the ZIP/JAR specification).
   */
  public static final String kDefaultPackageSeparator = "/";

  /**
   * Character form of kDefaultPackageSeparator; toString() and the separator normalization both
   * rely on the two holding the same slash.
   */
  public static final char kDefaultPackageSeparatorChar = '/';
  
  /**
   * A character constant representing a package separator that may be used
   * when working with strings representing package names (which is more 
   * consistent with the Java language).
   */
  public static final char kOptionalPackageSeparatorChar = '.';
  
  /////////////////////////////////////////////////////////////////////////////
  //
  // Data members
  //
  /////////////////////////////////////////////////////////////////////////////
  
  private static final PackageName kDefaultPackage = new PackageName();
  
  /**
   * Segments in order, outermost first, each a valid simple identifier. Empty only for the shared
   * default-package instance.
   */
  private final String[] fPackages;
  
  /**
   * Used only for kDefaultPackage, so an empty segment array always means the default package.
   */
  private PackageName()
  {
    super();
    
    fPackages = new String[0];
  }

  /**
   * Stores the array without copying; callers pass a freshly built array that nothing else holds.
   */
  private PackageName( String[] packages )
  {
    super();
    
    fPackages = packages;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  //
  // IPackageName compliance
  //
  /////////////////////////////////////////////////////////////////////////////
  
  public String getNameString()
  {
    return this.toString();
  }
  
  /**
   * Returns <code>true</code> if this package represents the default package
   * (i.e. is unnamed).  Returns <code>false</code> otherwise.
   */
  public boolean isDefaultPackage()
  {
    // Identity test is enough because every parse that yields no segments returns the shared
    // kDefaultPackage instead of a new empty instance.
    if ( this == kDefaultPackage )
    {
      return true;
    }
    
    return false;
  }

  public int getPackageCount()
  {
    return fPackages.length;
  }
  
  /**
   * An index outside 0..getPackageCount()-1 throws ArrayIndexOutOfBoundsException.
   */
  public String getPackageSegment( int index )
  {
    return fPackages[ index ];
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // New interface
  //
  /////////////////////////////////////////////////////////////////////////////
  
  public String getDotSeparatedName()
  {
    return this.buildString( kOptionalPackageSeparatorChar );
  }
  
  public String toString()
  {
    return this.buildString( kDefaultPackageSeparatorChar );
  }
  
  /**
   * Joins segments with the separator and no trailing one, e.g. {"java","util"} with '.' gives
   * "java.util"; the default package gives "".
   */
  private String buildString( char separator )
  {
    if ( fPackages.length == 0 )
    {
      return "";
    }
    
    StringBuffer buffer = new StringBuffer();
    
    for ( int i = 0; i < fPackages.length; i++ )
    {
      buffer.append( fPackages[ i ] );
      
      if ( i < fPackages.length - 1 )
      {
        buffer.append( separator );
      }
    }
    
    return buffer.toString();
  }
  
  /**
   * Compares the slash-joined form, so two instances built from "a.b" and "a/b" are equal.
   */
  public boolean equals( Object obj )
  {
    if ( obj instanceof PackageName )
    {
      return this.toString().equals( obj.toString() );
    }
    
    return false;
  }
  
  public int hashCode()
  {
    // Hashes the same string equals compares, keeping the two consistent.
    return this.toString().hashCode();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  //
  // static accessors
  //
  /////////////////////////////////////////////////////////////////////////////
  
  public static PackageName getPackageName( String packageName )
    throws InvalidPackageNameException
  {
    // Null and "" both mean the unnamed package here, unlike getNonDefaultPackageName which
    // rejects them.
    if ( ( packageName == null ) || ( packageName.length() == 0 ) )
    {
      return kDefaultPackage;
    }
    
    // Dots become slashes so "java.lang" and "java/lang" parse identically; a name mixing both
    // separators is also accepted.
    String normalizedName = packageName.replace( kOptionalPackageSeparatorChar, kDefaultPackageSeparatorChar );

    return parseSlashSeparatedPackageName( normalizedName, true );
  }

  /**
   * Returns a non-default package name.  This method will throw an exception
   * if called with a null or zero-length string.  This method should be called
   * on input that is assumed to be non-null and non-zero-length.
   */
  public static PackageName getNonDefaultPackageName( String packageName )
    throws InvalidPackageNameException
  {
    if ( ( packageName == null ) || ( packageName.length() == 0 ) )
    {
      // The message and exception carry the original argument, which may be null.
      throw new InvalidPackageNameException( new FormattedLocalizableMessage( "Class_File_Invalid_Package_Name",packageName ), packageName );
    }

    String normalizedName = packageName.replace( kOptionalPackageSeparatorChar, kDefaultPackageSeparatorChar );

    return parseSlashSeparatedPackageName( normalizedName, false );
  }

  /**
   * Expects slash separators only; dots must already be replaced. Any invalid or empty segment is
   * reported as InvalidPackageNameException naming the whole input.
   */
  private static PackageName parseSlashSeparatedPackageName( String name, boolean allowDefaultPackage )
    throws InvalidPackageNameException
  {
    try
    {
      String[] packages = separatePackages( name );
      
      // separatePackages throws on a non-empty name with no identifiers, so an empty result comes
      // only from an empty string.
      if ( ( packages == null ) || ( packages.length == 0 ) )
      {
        if ( allowDefaultPackage )
        {
          return kDefaultPackage;
        }
        else
        {
          throw new InvalidPackageNameException( new FormattedLocalizableMessage( "Class_File_Invalid_Package_Name", name ), name );
        }
      }
      else
      {
        return new PackageName( packages );
      }
    }
    catch ( InvalidIdentifierException e )
    {
      // The identifier failure is reported as a package-name failure; the underlying exception is
      // not passed on.
      throw new InvalidPackageNameException( new FormattedLocalizableMessage( "Class_File_Invalid_Package_Name", name  ), name );
    }    
  }
  
  
  /**
   * Separates packages into string elements.  Checks package contents
   * and returns them in an array of strings if valid.
   * 
   * @throws InvalidIdentifierException if any token does not
   * represent a valid Java identifier.
   */
  public static String[] separatePackages( String name ) throws InvalidIdentifierException
  {
    Vector results = new Vector();
  
    // Returning the delimiters as tokens is what lets empty segments be detected; without it
    // "a//b" would silently become {"a","b"}.
    StringTokenizer tokenizer = new StringTokenizer( name, PackageName.kDefaultPackageSeparator, true );
    // Starts true so a leading separator, as in "/a", counts as an empty identifier.
    boolean lastWasSeparator = true;
  
    while ( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken();
  
      if ( token.equals( PackageName.kDefaultPackageSeparator ) )
      {
        // Two separators in a row, e.g. "a//b", mean an empty identifier between them.
        if ( lastWasSeparator )
        {
          // then an empty identifier was encountered - this is invalid.
          throw new InvalidIdentifierException( new SimpleLocalizableMessage( "Class_File_Empty_Identifier" ), name );
        }
        else
        {
          lastWasSeparator = true;
        }
      }
      else
      {
        // Throws InvalidIdentifierException for a token that is not a simple Java identifier, so
        // no element is added after a bad one.
        ClassFileValidationUtilities.validateSimpleJavaIdentifier( token );
        
        results.addElement( token );
        lastWasSeparator = false;
      }
    }
  
    // If the name ends in a separator, then it is invalid.
    if ( lastWasSeparator )
    {
      throw new InvalidIdentifierException( new SimpleLocalizableMessage( "Class_File_Empty_Identifier" ), name );
    }
    
    // For "" the loop never runs and lastWasSeparator stays true, so an empty name throws rather
    // than returning an empty array.
    String[] identifiers = new String[ results.size() ];
    
    results.copyInto( identifiers );
    return identifiers;
  }
}
