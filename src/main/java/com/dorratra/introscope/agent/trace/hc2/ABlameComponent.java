package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.HashCodeUtils;

/**
 * foundation class to create a multi-part lookup key.
 * NOTE:
 * If a subclass is created of this class it MUST prepend its Class object
 * (or a guaranteed unique class object of its equivalent such as a java.lang.String
 * object) to the object array.
 * 
 * 
 */
public class ABlameComponent implements IBlameComponent
{
	protected static final String kEndKey = "ABt.e";
	
	/**
	 * singleton object to wrap all null passed in
	 */
	private static class NullObject
	{
	}

	protected static final NullObject kNullObject = new NullObject();
	
	/**
	 * utility method to return a lookup key for ending a transaction.
	 */
	public static ABlameComponent getEndKey(ABlameComponent theStartKey)
	{
		// The end key is the start key's components shifted right by one with the marker first, so
		// a start key [a,b] becomes ["ABt.e",a,b] and never equals a start key.
		Object[] startarray = theStartKey.fArray;
		int startlength = theStartKey.fArrayLength;
		Object[] arrayend = new Object[startlength + 1];
		System.arraycopy(startarray, 0, arrayend, 1, startlength);
		arrayend[0] = kEndKey;
		return new ABlameComponent(arrayend);
	}
	
	public ABlameComponent getEndKey()
	{
		Object[] arrayend = new Object[fArrayLength + 1];
		System.arraycopy(fArray, 0, arrayend, 1, fArrayLength);
		arrayend[0] = kEndKey;
		return new ABlameComponent(arrayend);
	}

	
	protected final Object[] fArray;
	protected final int fArrayLength;
	
	/**
	 * The array is held, not copied; changing it afterwards changes equality and hash.
	 */
	protected ABlameComponent(Object[] theArray)
	{
		fArray = theArray;
		fArrayLength = theArray.length;
	}
	
	/**
	 * 
	 * @param theArray   this method takes an array. array objects are permitted to be null
	 */
	public static ABlameComponent getArrayInstance(final Object[] theArray)
	{
		ABlameComponent result = new ABlameComponent(theArray);
		return result;
	}
	
	public static ABlameComponent getInstance(Object a)
	{
		ABlameComponent result = new ABlameComponent(new Object[]{a});
		return result;
	}
	
	public static ABlameComponent getInstance(Object a, Object b)
	{
		ABlameComponent result = new ABlameComponent(new Object[]{a,b});
		return result;
	}
	
	public static ABlameComponent getInstance(Object a, Object b, Object c)
	{
		ABlameComponent result = new ABlameComponent(new Object[]{a,b,c});
		return result;
	}
	
	public static ABlameComponent getInstance(Object a, Object b, Object c, Object d)
	{
		ABlameComponent result = new ABlameComponent(new Object[]{a,b,c,d});
		return result;
	}
	
	public static ABlameComponent getInstance(Object a, Object b, Object c, Object d, Object e)
	{
		ABlameComponent result = new ABlameComponent(new Object[]{a,b,c,d,e});
		return result;
	}
	
	public static ABlameComponent getInstance(Object a, Object b, Object c, Object d, Object e, Object f)
	{
		ABlameComponent result = new ABlameComponent(new Object[]{a,b,c,d,e,f});
		return result;
	}
	
	public boolean equals(Object other)
	{
		boolean retval = true;
		if (other == null)
		{
			retval = false;
		}
		else if (!(other instanceof ABlameComponent))
		{
			retval = false;
		}
		else
		{
			final Object[] otherarray = ((ABlameComponent)other).fArray;
			if (otherarray.length != fArrayLength)
			{
				retval = false;
			}
			else
			{
				for ( int i=0; i<fArrayLength; i++)
				{
					Object ta = fArray[i];
					Object oa = otherarray[i];
					
					// Nulls match only nulls; other components compare with their own equals.
					if ((ta==null)?(oa!=null):(!ta.equals(oa)))
					{
						retval = false;
						break;
					}
				}
			}	
		}
		return retval;
	}
		
	public int hashCode()
	{
		int result = 17;
		
		for (int i=0; i<fArrayLength; i++)
		{
			Object o = fArray[i];
			if (o == null)
			{
				// Nulls hash as one shared placeholder, so keys with nulls in the same positions
				// hash alike.
				o = kNullObject;
			}
			result = HashCodeUtils.unsafeAccumulateHashCode(result, o);
		}
		
		return result;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(128);
		sb.append("[");
		for (int i=0; i<fArrayLength; i++)
		{
			sb.append(fArray[i]);
			if (i < (fArrayLength-1))
			{
				sb.append(", ");
			}
		}
		
		sb.append("]");
		return sb.toString();
	}
}
