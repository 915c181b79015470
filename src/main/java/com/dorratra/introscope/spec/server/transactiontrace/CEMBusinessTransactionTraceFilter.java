/*
 * Decides whether a transaction trace is kept: either one of its top three levels carries the
 * configured business transaction name or a force-trace flag, or the trace is a single node whose
 * CorGUID was recorded by an earlier name match. ITransactionTraceFilter_passesFilter runs the
 * name test first. A name match stores the GUID found on the root, its first child or that child's
 * first child into one of 32 static buckets. A later leaf trace with that GUID passes once and
 * removes it. The buckets and the passed flag are static, so every instance shares them, and each
 * bucket keeps at most 1000 GUIDs by dropping its oldest.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class CEMBusinessTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, Externalizable
{
    private static final long serialVersionUID = 4701750805504271919L;
    private static final String kGuidKey = "CorGUID";
    /**
     * Bucket cap: once an add pushes a bucket past this, cleanGUIDMap drops its oldest entry.
     */
    private static final int kGuidMapMaximumSize = 1000;
    /**
     * getHashCode masks with 31 and yields 0..31, so this must stay at least 32 to keep bucket
     * indices in range.
     */
    private static final int kGUIDSetSize = 32;
    // marks a missing GUID; must lie outside the bucket range 0..kGUIDSetSize-1
    private static final int kInvalidHashCode = -1;

    private String fBusinessTransactionName;
    /**
     * Static and shared by all instances: set by the first tree that passes on any instance and
     * never cleared in this class. From then on shouldCollect returns true for every instance and
     * every parameter map.
     */
    private static volatile boolean fFilterPassed = false;
	/**
	 * Raw lists of GUID strings indexed by getHashCode; each list is also the lock held while it
	 * is changed.
	 */
	private static LinkedList[] brtaGUIDArray;
    
    static {
		// Every slot is filled up front, so lookups and synchronized blocks never meet a null
		// bucket.
		brtaGUIDArray = new LinkedList[kGUIDSetSize];
		for (int i = 0; i < kGUIDSetSize; i++) 
		{
			brtaGUIDArray[i] = new LinkedList();
		}
    }

    public CEMBusinessTransactionTraceFilter(String businessTransactionName)
    {
    	this();
        fBusinessTransactionName = businessTransactionName;
    }

    /**
     * No-arg constructor required by Externalizable and used by read; the name stays null until
     * readInternal fills it.
     */
    public CEMBusinessTransactionTraceFilter() 
    {
	}

	public boolean shouldCollect(Map parameters) 
	{
		return "true".equals(parameters.get("CEM Force Trace")) || fFilterPassed|| shouldCollectTT(parameters);
	}      
    
    /**
     * Matches when the force flag is "true" or the "CEM Business Transaction" parameter equals the
     * configured name; the name must be non-null here.
     */
    private boolean shouldCollectTT(Map parameters)
    {
		Assertion.wilyAssert(false);
		return ("true".equals(parameters.get("CEM Force Trace")) || fBusinessTransactionName.equals(parameters.get("CEM Business Transaction")));
    }

    
    private boolean cemTransactionMatches(TransactionComponentData data)
    {
    	if(data==null)
    		return false;
		Map params = data.getParameters();
		if (shouldCollectTT(params))
		{
		    return true;
		}
		return false;
    }

    /**
     * A hit consumes the GUID by removing it from its bucket, so each recorded GUID lets only one
     * later trace through. A missing GUID or an unknown GUID gives false.
     */
    private boolean shouldCollectBrta(Map parameters)
    {
		Assertion.wilyAssert(false);
		String guidKey = (String)parameters.get(kGuidKey);
		if (guidKey != null)
		{
			int hashCode = getHashCode(guidKey);
			if (hashCode != kInvalidHashCode)
			{
				LinkedList guidSet = brtaGUIDArray[hashCode];
				boolean guidKeyToCompare = guidSet.contains(guidKey);
				if (guidKeyToCompare)
				{
					this.removeGUIDFromMap(guidKey);
					return true;
				}
			}
		}
		return false;
    }
   
    private boolean brtaTransactionMatches(TransactionComponentData data)
    {
    	if(data==null)
    		return false;
    	// Only single-node roots are matched by GUID; trees with children can pass only through
    	// the name test.
    	if(data.getSubNodeCount()>0)
    		return false;
		Map params = data.getParameters();
		if (shouldCollectBrta(params))
		{
		    return true;
		}
		return false;
    }
    
    /**
     * Takes CorGUID from the root, else from its first called component, else from that
     * component's first called component. It stops at the first level with a non-null GUID, and
     * records nothing if none of the three has one or the tree is shallower.
     */
    private void addGUIDMap(TransactionComponentData root)
	{
		Map parameters = root.getParameters();
		String guidKey =  (String)parameters.get(kGuidKey);
		int hashCode = getHashCode(guidKey);
		if (hashCode != kInvalidHashCode)
		{
			synchronized(brtaGUIDArray[hashCode])
			{
				LinkedList guidSet = brtaGUIDArray[hashCode];
				guidSet.add(guidKey);
				// Trimming runs inside the same lock as the add, so another thread cannot add
				// between the append and the size check.
				cleanGUIDMap(getHashCode(guidKey));
			}
		}
		else
		{
	  		TransactionComponentData child1 = null;
	  		if(root.getSubNodeCount() > 0)
	 			child1 = root.getCalledComponent(0);
	 		if(child1 != null)
			{
		  		parameters = child1.getParameters();
	 			guidKey =  (String)parameters.get(kGuidKey);
				hashCode = getHashCode(guidKey);
		 		if (hashCode != kInvalidHashCode)
		 		{
		 			synchronized(brtaGUIDArray[hashCode])
		 			{	
			 			LinkedList guidSet = brtaGUIDArray[hashCode];
		 				guidSet.add(guidKey);
		 				cleanGUIDMap(hashCode);
		 			}
		 		}
			  		else
				{
					TransactionComponentData child1ofchild1 = null;
					if(child1.getSubNodeCount() > 0)
						child1ofchild1 = child1.getCalledComponent(0);
					if(child1ofchild1 != null)
					{
						parameters = child1ofchild1.getParameters();
						guidKey =  (String)parameters.get(kGuidKey);
						hashCode = getHashCode(guidKey);
						if (hashCode != kInvalidHashCode)
						{
							synchronized(brtaGUIDArray[hashCode])
							{	
								LinkedList guidSet = brtaGUIDArray[hashCode];
								guidSet.add(guidKey);
								cleanGUIDMap(hashCode);
							}
						}
					}
				}
			}
		}
	}
    
    private void removeGUIDFromMap(String guidKey)
	{
		int hashCode = getHashCode(guidKey);		
		if (hashCode != kInvalidHashCode)
		{
			synchronized(brtaGUIDArray[hashCode])
			{
				LinkedList guidSet = brtaGUIDArray[hashCode];
				guidSet.remove(guidKey);
			}
		}
	}
    
    /**
     * Callers hold the bucket's lock. Because add appends, the head is the earliest GUID; e.g. the
     * 1001st add makes size 1001 > 1000, so the head is dropped and the size returns to 1000.
     */
    private void cleanGUIDMap(int hashCode)
	{
		if (hashCode != kInvalidHashCode)
		{
			LinkedList guidSet = brtaGUIDArray[hashCode];
			if (guidSet.size() > kGuidMapMaximumSize)
			{
				Iterator iter = guidSet.iterator();
				Object firstObject = iter.next();
				guidSet.remove(firstObject);
			}
		}
	}

    /**
     * Masks String.hashCode to its low five bits, so even negative hashes land in 0..31; e.g. a
     * hash of -7 gives -7 & 31 = 25. A null key maps to -1.
     */
    private int getHashCode (String guidKey)
    {
    	if (guidKey == null)
    	{
    		return kInvalidHashCode;
    	}
		int key = guidKey.hashCode();
		return key & 31;
    }
    
	/**
	 * Applies the name test to the root, its first called component and that component's first
	 * called component. Whichever level matches, the GUID is searched for from the root via
	 * addGUIDMap(root).
	 */
	private boolean cemPassesFilter(TransactionComponentData root)
	{	    
		if(cemTransactionMatches(root))
		{
			addGUIDMap(root);
			return true;
		}	
		else
		{
	  		TransactionComponentData child1 = null;
	  		if(root.getSubNodeCount() > 0)
	 			child1 = root.getCalledComponent(0);
	 		if(child1 == null) return false;
	 		if(child1 != null)
	 		{
	 			if(cemTransactionMatches(child1))
	 			{
	 				addGUIDMap(root);
	 				return true;
	 			}
	 			else
	 			{
			  		TransactionComponentData child1of1 = null;
				  	if(child1 != null && child1.getSubNodeCount() > 0)
				 			child1of1 = child1.getCalledComponent(0);
				  	if(child1of1 == null) return false;
				  	if(child1of1 != null)
				  	{
			  			if(cemTransactionMatches(child1of1))
			  			{
			  				addGUIDMap(root);
			  				return true;
			  			}	 	  		
				  	}  		
	 			}
	 		}
		}  
		return false;
	}
    
    /**
     * The name match comes first and records a GUID; only if it fails is the GUID match tried,
     * which consumes one. Either success sets the shared flag.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) 
    {
		if (root==null)
			return false;	
		if(cemPassesFilter(root))
		{
			if(!fFilterPassed )
				fFilterPassed = true;
			return true;
		}
		else if (brtaTransactionMatches(root))
		{			
			// Fills Trace Type only when it is absent; an existing value is kept.
			setTraceTypeToNormal(root);
			if(!fFilterPassed)
				fFilterPassed = true;
			return true;
		}
		return false;
	}
    
    private void setTraceTypeToNormal(TransactionComponentData root )
    {
		if (root.getParameterValue("Trace Type") == null)
		{
			root.setParameterValue("Trace Type", "Normal");
		}
    }

    public static int getFilterType() 
    {
		return KTransactionTraceConstants.kCEMBusTransFilterType;
    }

    public int ITransactionTraceFilter_getFilterType() 
    {
		return getFilterType();
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) 
    {
 		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", 
                            ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    /**
     * Builds and returns a fresh instance from the stream; this instance is left unchanged.
     */
    public CEMBusinessTransactionTraceFilter read(DataInput in) throws IOException 
    {
		CEMBusinessTransactionTraceFilter filter = new CEMBusinessTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
    }

    public String getBusinessTransactionName()
    {
        return fBusinessTransactionName;
    }

    /**
     * equals and hashCode both use only the name, so filters for the same name are interchangeable
     * as keys.
     */
    public int hashCode() 
    {
	return fBusinessTransactionName.hashCode();
    }

    public boolean equals(Object obj) 
    {
		if (obj instanceof CEMBusinessTransactionTraceFilter) {
		    CEMBusinessTransactionTraceFilter filter = (CEMBusinessTransactionTraceFilter) obj;
		    return fBusinessTransactionName.equals(filter.fBusinessTransactionName);
		}
		return false;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException 
    {
		writeInternal(out);
    }

    public final void writeExternal(ObjectOutput out) throws IOException 
    {
		writeInternal(out);
    }

    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
		readInternal(in);
    }

    /**
     * Only the name is written, as one UTF string that readInternal reads back; the static buckets
     * and flag are not serialized.
     */
    public void writeInternal(DataOutput out) throws IOException 
    {
		out.writeUTF(fBusinessTransactionName);
    }

    private void readInternal(DataInput in) throws IOException 
    {
		fBusinessTransactionName = in.readUTF();
    }

    public String toString()
    {
        return new StringBuffer().append("[businesstransactionname = ").append(fBusinessTransactionName).append("]").toString();
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) 
    {
        final String name = "CEM Business Transaction";
        // A null name appears as empty text rather than failing.
        final String value = (fBusinessTransactionName == null ? "" : fBusinessTransactionName);
        final String operation = localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Equals_Text");
        final String text = localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Parameter_Filter_Message",
                new String[]{name, operation, value});
        return text;
    }

	public boolean isHeadFilter() 
	{
		return true;
	}

    /**
     * Always returns TRUE or FALSE and never null, so the head decision is never deferred;
     * shouldCollectFinal always answers false.
     */
    public Boolean shouldCollectHead(Map parameters) 
    {
        return shouldCollect(parameters) ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean shouldCollectFinal() 
    {
        return false;
    }
}
