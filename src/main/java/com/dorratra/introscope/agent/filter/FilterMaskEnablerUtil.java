/*
 * Treats a long as a field of filter enabler bits, with stateless helpers that set, test and clear
 * bits and return the new value.
 */
package com.dorratra.introscope.agent.filter;

public class FilterMaskEnablerUtil
{
	public static long addFilterEnablerBitInField(long newFilterBit, long existingFilterEnableField)
	{
		long result = existingFilterEnableField | newFilterBit;
		return result;
	}
	
	public static boolean checkIfFilterBitEnabledInField(long filterBitUnderTest, long existingFilterEnableField)
	{
		boolean result;
		// A zero bit under test always passes, even against an empty field.
		if (filterBitUnderTest == 0) //all filterEnables fall into this...
		{
			return true;
		}
		result = (filterBitUnderTest & existingFilterEnableField) != 0 ? true : false;
		return result;
		
	}
	
	public static long deleteFilterEnablerBitInField(long filterBit, long filterEnableField)
	{
		long filterBitInverse =  ~filterBit;
		long result = filterEnableField & filterBitInverse;
		return result;
	}
	

}
