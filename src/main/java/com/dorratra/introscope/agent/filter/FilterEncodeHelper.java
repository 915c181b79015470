package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;

//contains all the logic that calculates what bit went for any possible filter
//in any transaction trace config
public class FilterEncodeHelper
{	
	/**
	 * Each enabler is a single bit, so several filters combine into one mask with OR; bit 0 is not
	 * used here.
	 */
	public static final long sCEMBTFilterEnablerBit 	= 1 << 1;
	
    public static final long sServletFilterEnablerBit 	= 1 << 2;
	public static final long sSoaFilterEnablerBit 		= 1 << 3;	
	public static final long sWebmethodsFilterEnablerBit = 1 << 4;
	public static final long sSysviewFilterEnablerBit 	= 1 << 5;
	public static final long sTelcoFilterEnablerBit 	= 1 << 6;
	
	/**
	 * A non-head filter always maps to this bit alone, whatever its type.
	 */
	public final static long sTailFilter = 1 << 7; 	
	/**
	 * Zero means "no specific enabler"; checkIfFilterBitEnabledInField treats a zero bit as
	 * enabled in any field.
	 */
	public final static long sOtherHeadFilters = 0;
	/**
	 * Tibco and web-service filters share the SOA bit, so they can't be told apart in the mask.
	 */
	public static final long sTibcoFilterEnablerBit = sSoaFilterEnablerBit;
	
	//for future compat with new filters...
	public static final long sCatchAllFilterBit = Long.MAX_VALUE;

    private static final int TYPE_PV = 2;
    private static final int TYPE_SERVLETFILTER = 9;
    private static final int TYPE_WEBSERVICEFILTER = 60;
    
	
	//we need to look at the filter and determine which head filter caused this
	// to come out...
	public static long getFilterEncoding(ITransactionTraceFilter filter)
	{
		// Container filters are resolved recursively; every other type maps directly to a mask.
		int filterType = filter.ITransactionTraceFilter_getFilterType();
		
		//handle container filters (types 3 and 5) - we need to dig into them to determine what types
		// of filters are contained within
		if (filterType == KTransactionTraceConstants.kAndFilterType || filterType == KTransactionTraceConstants.kOrFilterType)
		{
			// A container that is not an ATransactionTraceFilter, or that holds no filters, yields
			// 0.
			long resultFilterEncode = 0;
			if (filter instanceof ATransactionTraceFilter)
			{
				ATransactionTraceFilter atfilter = (ATransactionTraceFilter)filter;
				ITransactionTraceFilter[] containedFilters = atfilter.getContainedTransactionFilters();
				for (int i = 0; i < containedFilters.length; i++)
				{
					long singleFilterEncode = getFilterEncoding(containedFilters[i]);
					// OR-ing the children's masks, e.g. a servlet child (4) and a telco child (64)
					// give 68.
					resultFilterEncode = FilterMaskEnablerUtil.addFilterEnablerBitInField(singleFilterEncode, resultFilterEncode);
				}
			}
			return resultFilterEncode;
		}
		
		return getFilterEncodingFromFilterType(filterType, filter);
		
	}
	
	// given simple filter type, return the mask of filter enabler bits that this filter would enable
	public static long getFilterEncodingFromFilterType(int filterType, ITransactionTraceFilter filter)
	{
	    // Non-head filters are checked before the type, so a tail parameter filter never reaches
	    // the parameter-name mapping.
	    long result = sOtherHeadFilters; 
		//we need to treat parameter filters specially - the underlying parameter name
		// indicates servlet/ws/bpel/eai filters
		if (filter.isHeadFilter() == false)
			result = sTailFilter;

		else if (filterType == TYPE_PV) //parameter value filter
			result = getFilterEncodingParamFilters((ParameterValueTransactionTraceFilter)filter);
		else if (filterType == TYPE_SERVLETFILTER)
			result = sServletFilterEnablerBit;
		else if (filterType == TYPE_WEBSERVICEFILTER)
			result = sTibcoFilterEnablerBit;		
		else if (filterType >= 50 && filterType <= 59)
			result = sTelcoFilterEnablerBit;
		else if (filterType >= 70 && filterType <= 79)
			result = sSysviewFilterEnablerBit;
	 
		return result;
	}
	
	/**
	 * Maps the parameter name's prefix to an enabler bit; a null name gives 0, an unmatched name
	 * gives sOtherHeadFilters, which is also 0.
	 */
	public static long getFilterEncodingParamFilters(ParameterValueTransactionTraceFilter paramFilter)
	{
		String pname = paramFilter.getParameterName();
		if (pname != null)
	    {
		    // Prefix matching means "URL" already covers "URL Query", and any name starting with
		    // these strings matches.
		    if (pname.startsWith("httprequest.header.") || 
		    	pname.startsWith("httprequest.attribute.") || 
		    	pname.startsWith("httprequest.parameter.") ||
		    	pname.startsWith("httpsession.attribute.") ||
		    	pname.startsWith("Session ID") ||
		    	pname.startsWith("User ID") ||
		    	pname.startsWith("URL") ||
		    	pname.startsWith("URL Query"))
		    {
		    	return sServletFilterEnablerBit;					
		    }
		    else if(pname.startsWith("servicename") ||
		       	 pname.startsWith("namespace") ||
		    	 pname.startsWith("operationname") ||
		    	 pname.startsWith("businessprocess") ||
		    	 pname.startsWith("messageserver")
		    	 ) 
		    {
			   	// "businessprocess" matches here first, so the same prefix in the next branch is
			   	// never reached.
			   	return sSoaFilterEnablerBit;		    	
		    }
		    else if (pname.startsWith("businessstatemachine") ||
					 pname.startsWith("businessprocess") ||
					 pname.startsWith("mediationflow") ||
					 pname.startsWith("mediationflowoperation") ||
					 pname.startsWith("adapternode"))
			{
				return sSoaFilterEnablerBit;
			}
			else
				return sOtherHeadFilters;

	    }
		return 0;
	}
}
