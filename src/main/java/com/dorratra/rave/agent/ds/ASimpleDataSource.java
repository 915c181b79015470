/*
 * Turns a data source's per-scan reports of name/value strings into addition, modification and
 * deletion events for its listener. It does this by comparing each report with the listener's
 * cache and with the names seen in the previous scan. init must run first, and it seeds the
 * previous-scan names from the cache keys. During a scan, handContent records each name and sends
 * additions or modifications. reportEndOfScan then sends deletions for previous names not
 * reported, signals end of scan and makes the current names the previous ones. A
 * RestartCollectionException from the listener restarts collection and is rethrown as
 * RestartScanException.
 */
package com.dorratra.rave.agent.ds;

import com.dorratra.rave.agent.cache.IRaveContentCache;
import com.dorratra.rave.agent.ds.exception.DataSourceRuntimeException;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class simplifies the interaction with the cache by providing table-like
 * interface (based on Strings) for data provider developers.
 */
public abstract class ASimpleDataSource implements IDataSource {

    private List contentList;	//alphabetically sorted names reported in the current scan
    private List prevContentList;	//names reported in the previous scan (initially the cached keys)
    private IDataSourceListener listener;

    protected ASimpleDataSource() {
    }

    protected void init(IDataSourceListener listener) {
        this.listener = listener;
        contentList = new ArrayList();
        // The keys are added to a new list, so the removeAll in reportEndOfScan changes this list
        // and not the cache's key set.
        prevContentList = new ArrayList(listener.getCache().keySet().size());

        Iterator iter = listener.getCache().keySet().iterator();

        while (iter.hasNext()) {
            prevContentList.add(iter.next());
        }
    }

    protected final IModuleFeedbackChannel getFeedback() {
        return listener.getFeedback();
    }

    protected final void handContent(String resourceName, String resourceValue)
            throws RestartScanException {
        // Binary search needs contentList sorted, which is kept true by inserting at the position
        // found here. A negative result encodes the insertion point as -(point)-1.
        int index = Collections.binarySearch(contentList, resourceName);

        // A name reported twice in one scan is an unchecked error, not an event.
        if (index >= 0) {
            throw new DataSourceRuntimeException("Reporting the same resource name in the same scan is not supported. Duplicate data point: " + resourceName);
        }

        IRaveContentCache cache = listener.getCache();
        Serializable cachedContent = cache.get(resourceName);

        // No event is sent when the cached value equals the new string, so unchanged resources
        // stay silent.
        try {
            if (cachedContent == null) {
                listener.contentChangeEvent(AgentPropertyChangeEvent.getAgentPropertyAdditionEvent(resourceName, resourceValue, listener.getDSInstance(), new Date().getTime()));
            } else if (!cachedContent.equals(resourceValue)) {
                listener.contentChangeEvent(AgentPropertyChangeEvent.getAgentPropertyModificationEvent(resourceName, resourceValue, listener.getDSInstance(), new Date().getTime()));
            }
        } catch (RestartCollectionException e) {
            restartCollection();
            throw new RestartScanException(e.getMessage());
        }

        // For example, with [a, c] and name "b", the search returns -2, so the name is inserted at
        // 1, giving [a, b, c]. The name is recorded only after its event was delivered without a
        // restart.
        contentList.add(-index - 1, resourceName);
    }

    protected final void reportEndOfScan()
            throws RestartScanException {
        prevContentList.removeAll(contentList);	//what remains are names not reported in this scan, i.e. deleted resources

        try {
            Iterator iter = prevContentList.iterator();

            while (iter.hasNext()) {
                String resourceName = (String) iter.next();

                listener.contentChangeEvent(AgentPropertyChangeEvent.getAgentPropertyDeletionEvent(resourceName, listener.getDSInstance(), System.currentTimeMillis()));
            }

            listener.endOfScan();
        } catch (RestartCollectionException e) {
            restartCollection();
            throw new RestartScanException(e.getMessage());
        }

        // This is reached only when every deletion and endOfScan succeeded. Afterwards the next
        // scan is compared against this scan's names.
        prevContentList = contentList;
        contentList = new ArrayList();
    }

    /**
     * A collection restart requested by the listener is handled here first, so the caller only
     * ever sees RestartScanException.
     */
    public final void requestScanRestart()
            throws RestartScanException {
        try {
            listener.requestScanRestart();
        } catch (RestartCollectionException ex) {
            restartCollection();
            throw new RestartScanException(ex.getMessage());
        }
    }

    /**
     * Only the current scan's names are dropped, and prevContentList is left as it is.
     */
    public final void restartScan() {
        contentList.clear();
        listener.restartScan();
    }

    public final void restartCollection() {
        contentList.clear();
        listener.restartCollection();
    }

    public String getTaskName() {
        return "Main collection for " + getClass().getName() + "; Instance: " + listener.getDSInstance();
    }

    protected final IDataSourceInstance getDSInstance() {
        return listener.getDSInstance();
    }
}
