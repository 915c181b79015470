/*
 * Keeps a shared registry of platform cross-process helpers and, on request, returns the first one
 * that reports itself valid for the running platform. Construction installs two callbacks on
 * SharedCrossProcessData: one stamps outgoing data with the caller's current time, the other
 * removes the NBThreadTxn parameter after cross-process work. register and unregister change the
 * set under the object's monitor, while lookup copies the set first so validity checks run without
 * holding the lock.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NameNotFoundException;

/**
 * Manages various data sources and selects the one that is appropriate for the current state.
 */

public class CrossProcessDataHelper implements ICrossProcessDataManager
{
    /**
     * Monitor is CrossProcessDataHelper
     */
    private Set helpers;
	/**
	 * Volatile so lookups can skip locking when nothing was ever registered; it is set true on
	 * first register and unregister does not reset it.
	 */
	private volatile boolean hasAnyHelpers = false;
    /**
     * Created eagerly, so the default callbacks are installed when this class initializes.
     */
    private static final CrossProcessDataHelper instance = new CrossProcessDataHelper();
	

    public CrossProcessDataHelper()
    {
        super();
        // Install our default callbacks for cross process data
        SharedCrossProcessData.addCrossProcessDataCallback (new SharedCrossProcessData.ICrossProcessDataCallBack() 
        {
        	public void prepareOptionalParameters (SharedCrossProcessData data)
        	{
        		Long currentTime = new Long (System.currentTimeMillis() );
        		// The value is the current time in milliseconds, sent as a decimal string.
        		data.addParamOut("CallerTimestamp", currentTime.toString());        		
        	}
        });
        
        SharedCrossProcessData.addPostCrossProcessCallback(new SharedCrossProcessData.IPostCrossProcessCallBack() 
        {
        	public void postCrossProcessCleanup (SharedCrossProcessData data)
        	{
            		data.removeParamOut("NBThreadTxn");
        	}
        });
    }

    public static CrossProcessDataHelper getInstance()
    {
        return instance;
    }

    /**
     * Returns the first registered helper that is valid for the current platform, or null if there is none.
     * @throws NameNotFoundException
     */
    public IPlatformCrossProcessDataHelper getValidEjbCrossProcessHelper () throws NameNotFoundException
    {
		Set copyOfHelpers = null;
		
		if (hasAnyHelpers)
		{
			synchronized (this)
			{
				// The copy is taken inside the lock so the loop below walks a snapshot that
				// concurrent register or unregister calls cannot modify.
				if (hasAnyHelpers) copyOfHelpers = new HashSet(helpers);
			}
			
			boolean breakLoop = false;
			
			for(Iterator it = copyOfHelpers.iterator(); it.hasNext() && !breakLoop;)
			{
				IPlatformCrossProcessDataHelper helper = (IPlatformCrossProcessDataHelper)it.next();
				// A NameNotFoundException from this check propagates to the caller; iteration
				// follows HashSet order, so when several helpers are valid, which one is returned
				// is not fixed.
				int validStatus = helper.isValidForPlatform();
				if (validStatus == APlatformCrossProcessDataHelper.kIsValidForPlatform)
				{
					return helper;
				}
			}
		}
		
		// Reached when nothing was ever registered, the set has been emptied, or no helper
		// reported kIsValidForPlatform.
		return null;
    }

    public synchronized void register(IPlatformCrossProcessDataHelper helper)
    {
        // The set is created lazily on first registration; adding a helper equal to one already
        // present leaves the set unchanged.
        if (helpers == null)
            helpers = new HashSet();
     
        helpers.add(helper);
		hasAnyHelpers = true;
    }

	public synchronized void unregister(IPlatformCrossProcessDataHelper helper)
	{
		if ( helpers != null )
		{
			helpers.remove(helper);
		}
	}
}
