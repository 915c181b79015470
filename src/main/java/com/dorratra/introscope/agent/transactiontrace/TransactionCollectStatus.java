/*
 * Keeps the tracing state of one transaction: the stop, check and trace flags, sampling, a head
 * component count, a component count checked against a clamp, and the filter parameter map. It
 * also keeps two filter lists: pending head filters, each with a status slot, and tail filters
 * queued for a later check. addPendingFilters sizes both lists for a new filter set, reusing
 * arrays held by an attached ITransactionCache when they fit and storing new ones back, so
 * setTransactionCache must be called first for any reuse. Filters leave a list by having their
 * slot nulled and the count lowered, so arrays keep their length and may hold null gaps.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TransactionCollectStatus
{
  /**
   * The cross-process cache is fetched once, when this object is created.
   */
  public SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
  Map filterParameters;
  public boolean stopTracingFlag;
  public boolean stopCheckingFlag;
  public boolean doTraceFlag;
  public int headComponentCount;
  boolean isSampled;
  public boolean startedTrackingOnStartTransaction;
  public boolean fTriggerHeadFilterPass;
  private Map.Entry[] pendingFilters;
  private Object[] pendingFilterStatus;
  private static final Map.Entry[] kEmptyEntryArray;
  private int pendingFilterCount;
  private ITransactionTraceFilter[] pendingTailFilters;
  private int pendingTailFilterCount;
  ITransactionCache transactionCache;
  public int fComponentCountInTT;
  public boolean fComponentClampAlreadyHitForTT;

  public TransactionCollectStatus()
  {
    this.filterParameters = new HashMap();

    this.pendingFilters = null;
    this.pendingFilterStatus = null;

    this.pendingFilterCount = 0;

    this.pendingTailFilters = null;
    this.pendingTailFilterCount = 0;

    this.transactionCache = null;
  }

  public boolean isMarkedForCrossProcess() {
    // A null cache counts as not marked.
    return this.cache == null ? false : this.cache.isMarkedForSympatheticCrossJVMTracing();
  }

  public boolean getStopTracingFlag()
  {
    return this.stopTracingFlag;
  }

  public boolean getStopCheckingFlag()
  {
    return this.stopCheckingFlag;
  }

  public boolean getStartedTrackingOnStartTransaction()
  {
    return this.startedTrackingOnStartTransaction;
  }

  public boolean getDoTraceFlag()
  {
    return this.doTraceFlag;
  }

  public void setDoTraceFlag(boolean doTraceFlag) {
    this.doTraceFlag = doTraceFlag;
  }

  public int getHeadComponentCount() {
    return this.headComponentCount;
  }

  public void incrementHeadComponentCount() {
    this.headComponentCount += 1;
  }

  public void setStopTracingFlag(boolean state) {
    this.stopTracingFlag = state;
  }

  public void setStopCheckingFlag(boolean state) {
    this.stopCheckingFlag = state;
  }

  public void setStartedTrakingOnStartTransaction()
  {
    this.startedTrackingOnStartTransaction = true;
  }

  public Map getFilterParameters() {
    return this.filterParameters;
  }

  public boolean isSampled() {
    return this.isSampled;
  }

  public void setSampled(boolean isSampled) {
    this.isSampled = isSampled;
  }

  public Map getParameters(IStackElement data)
  {
    Map parameters = getFilterParameters();
    Map newParameters = data.getParameterCallbacks(parameters);
    // The callbacks may return a different map, which replaces the stored one so later calls start
    // from it.
    if (newParameters != parameters)
    {
      this.filterParameters = newParameters;
    }

    return newParameters;
  }

  public void addFilterForTailCheck(ITransactionTraceFilter filter) {
    // Requires addPendingFilters to have allocated the tail array with a free slot; writing past
    // its length throws ArrayIndexOutOfBoundsException.
    this.pendingTailFilters[(this.pendingTailFilterCount++)] = filter;
  }

  public void addFilterForTailCheckIfMissing(ITransactionTraceFilter filter) {
    // Filters are compared by identity, so a filter already queued is not added twice.
    for (int i = 0; i < this.pendingTailFilterCount; ++i) {
      if (this.pendingTailFilters[i] == filter) {
        return;
      }

    }

    this.pendingTailFilters[(this.pendingTailFilterCount++)] = filter;
  }

  public ITransactionTraceFilter[] getFiltersForTailCheck()
  {
    // The whole array is returned, including null slots from removals and unused capacity, so
    // callers must skip nulls.
    return this.pendingTailFilters;
  }

  public boolean anyPendingTailFilters() {
    return this.pendingTailFilterCount != 0;
  }

  public void addPendingFilters(Collection filterEntries)
  {
    this.pendingFilterCount = filterEntries.size();
    // With no entries the count becomes zero, but the previous arrays and the tail count are left
    // as they were.
    if (this.pendingFilterCount == 0)
    {
      return;
    }

    // Reuse the arrays held by the transaction cache where possible
    Map.Entry[] oldPendingFilterArray = null;
    Object[] oldPendingFilterStatusArray = null;
    ITransactionTraceFilter[] oldTailFilterArray = null;
    if (this.transactionCache != null)
    {
      oldPendingFilterArray = this.transactionCache.getPendingFilterArray();
      oldPendingFilterStatusArray = this.transactionCache.getPendingFilterStatusArray();
      oldTailFilterArray = this.transactionCache.getfTailFilterArray();
    }

    if (oldPendingFilterArray != null) {
      // Clearing first leaves no stale entries behind. toArray fills this array when it is large
      // enough and otherwise allocates one of exact size: 3 entries into a length-8 array reuse
      // it, while 10 entries give a new length-10 array.
      Arrays.fill(oldPendingFilterArray, null);
      this.pendingFilters = ((Map.Entry[])filterEntries.toArray(oldPendingFilterArray));
    } else {
      // The shared empty array only fixes the element type, so a new array of exact size comes
      // back.
      this.pendingFilters = ((Map.Entry[])filterEntries.toArray(kEmptyEntryArray));
    }

    // The status array is reused only on an exact length match, and a longer one is replaced.
    if ((oldPendingFilterStatusArray != null) && (oldPendingFilterStatusArray.length == this.pendingFilterCount))
    {
      this.pendingFilterStatus = oldPendingFilterStatusArray;
    }
    else {
      this.pendingFilterStatus = new Object[this.pendingFilterCount];
    }

    // Any newly allocated array is stored back in the transaction cache, so a later call can reuse
    // it.
    if (((this.pendingFilters != oldPendingFilterArray) || (this.pendingFilterStatus != oldPendingFilterStatusArray))
        && (this.transactionCache != null))
    {
      this.transactionCache.setPendingFilterArray(this.pendingFilters, this.pendingFilterStatus);
    }

    // The tail array is reused whenever it can hold one entry per head filter, after being
    // cleared; otherwise a new one of exact size is made and stored back.
    if ((oldTailFilterArray != null) && (oldTailFilterArray.length >= this.pendingFilterCount))
    {
      Arrays.fill(oldTailFilterArray, null);
      this.pendingTailFilters = oldTailFilterArray;
    }
    else {
      this.pendingTailFilters = new ITransactionTraceFilter[this.pendingFilterCount];
      if (this.transactionCache != null)
        this.transactionCache.setfTailFilterArray(this.pendingTailFilters);
    }

    // Tail filters start empty for each new filter set.
    this.pendingTailFilterCount = 0;
  }

  public Map.Entry[] getPendingFilters()
  {
    return this.pendingFilters;
  }

  public Object[] getPendingFilterStatus()
  {
    return this.pendingFilterStatus;
  }

  public void clearPendingFilters()
  {
    this.pendingFilterCount = 0;
    // The tail filter list is left untouched here.
    this.pendingFilters = null;
    this.pendingFilterStatus = null;
  }

  public boolean anyPendingHeadFilters() {
    return this.pendingFilterCount != 0;
  }

  public void removePendingHeadFilter(int index)
  {
    // The count drops on every call, so index must name a slot that has not been removed yet.
    --this.pendingFilterCount;
    this.pendingFilters[index] = null;
  }

  public void removePendingTailFilter(int index) {
    --this.pendingTailFilterCount;
    this.pendingTailFilters[index] = null;
  }

  public int incrementAndGetTxnTraceComponentCount()
  {
    // This is a pre-increment, so the first call returns 1.
    return ++this.fComponentCountInTT;
  }

  public void markComponentClampAlreadyHitForTxn() {
    this.fComponentClampAlreadyHitForTT = true;
  }

  public boolean isComponentClampAlreadyHitForTxn() {
    return this.fComponentClampAlreadyHitForTT;
  }

  public void setTransactionCache(ITransactionCache cache)
  {
    this.transactionCache = cache;
  }

  public HashSet getErrorsSeenInThisTxn() {
    // Requires setTransactionCache to have been given a non-null cache, or this throws
    // NullPointerException.
    return this.transactionCache.getErrorsSeenInThisTxn();
  }

  static
  {
    kEmptyEntryArray = new Map.Entry[0];
  }
}
