package com.dorratra.util;

import java.lang.reflect.Method;
import java.util.Vector;

/**
  * WilyUtilities.java is a low-level class that provides commonly-used methods.
  */
public abstract class WilyUtilities
{
		/**
		  * This method extends the <code>equals</code> method of the Object class by allowing you to compare null objects for equivalence
		  * (two null objects are accepted as being equal).
		  */
		public static boolean nullHandlingEquals(Object object1, Object object2)
		{
			if(object1 == null)
			{
				if(object2 == null)
				{
					return(true);
				}
				else
				{
					return(false);
				}
			}
			else
			{
				return(object1.equals(object2));
			}
		}

	  /**
	   * Compare two objects using reflection to make the correct call to 
	   * compareTo (or CompareTo) on the first object with the second as argument.
	   * 
	   * @return the result of the compareTo call.
	   * 
	   * @exception ClassCastException if no suitable compareTo method exists
	   * or the comparison fails.
	   */
	  public static int compare(Object object1, Object object2)
	  {
	  	int compareResult = 0;
	  	
	  	// Both arguments must be non-null; a null becomes a NullPointerException, not a
	  	// ClassCastException.
	  	Class compareSourceClass = object1.getClass();
	  	Class compareObjectClass = object2.getClass();

	  	try
	  	{
		  	Method compareToMethod = null;
		  	try
		  	{
		  		// Lookup needs the exact runtime class of object2 as the parameter type, so
		  		// compareTo(Object) is not found when object2 is a String.
		  		compareToMethod = compareSourceClass.getMethod("compareTo", new Class[] { compareObjectClass });
		  	} catch(NoSuchMethodException e)
		  	{
		  		compareToMethod = compareSourceClass.getMethod("CompareTo", new Class[] { compareObjectClass });
		  	}
			Integer integerResult = (Integer) compareToMethod.invoke(object1, new Object[] { object2 });
		  	compareResult = integerResult.intValue();
	  	} catch(Throwable t)
	  	{
		  	// Every failure, including reflection errors and exceptions thrown by compareTo, is
		  	// reported as a ClassCastException without the cause.
		  	throw new ClassCastException();
	  	}
	  	
	  	return(compareResult);
	  }
  
  
    /**
      * Combines the contents of two vectors together and returns that new Vector, holding
      * the elements of the first vector followed by those of the second.
      */
    public static Vector combineVectorContents( Vector srcVector1, Vector srcVector2 )
    {
    	int size1 = srcVector1.size();
    	int size2 = srcVector2.size();
    	
    	// Pre-sized so that adding both vectors never grows the result; neither input is modified.
    	Vector result = new Vector( size1 + size2 );
    	
    	for( int i=0; i<size1; i++ )
    	{
    		result.addElement( srcVector1.elementAt( i ));
    	}
    	
    	for( int i=0; i<size2; i++ )
    	{
    		result.addElement( srcVector2.elementAt( i ));
    	}
    	
    	return( result );
    }
}
