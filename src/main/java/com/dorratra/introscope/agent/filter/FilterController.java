/*
 * Decides whether a transaction's trace is collected by running transaction trace filters at head
 * time and again at tail time. Dynamic filters are kept in a shared map from filter to a long
 * encoding, and two volatile flags summarize whether any filter, and any non-head filter, is
 * registered. Legacy permanent filters are fetched from the agent's trace controller and cached by
 * update timestamp. Per-transaction state lives in a TransactionCollectStatus:
 * prepareFiltersForTransaction loads pending filters, optimisticFilterExecute and
 * finalFiltersExecute settle head filters and queue survivors, and the pessimistic methods run
 * queued tail filters; init registers the clamp limits.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.transactiontrace.CrossJVMSympatheticTransactionTraceFilter;
import com.dorratra.introscope.agent.transactiontrace.FirstNPerIntervalSamplingFilter;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.URLSamplingTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITailParameterTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class FilterController {

  /**
   * Registered dynamic filters, each key an IFailFastTransactionTraceFilter because
   * categorizeAndAddFilter wraps other filters in AFailFastTransactionTraceFilter; each value is a
   * Long encoding compared bitwise against a caller's filter enabler key.
   */
  private static final ConcurrentHashMap fFilters = new ConcurrentHashMap();
  /**
   * Holds the entries of fFilters and is handed to each new transaction as its pending filters;
   * copy-on-write lets a transaction keep iterating a stable snapshot while filters are added or
   * removed.
   */
  private static final CopyOnWriteArraySet fFilterArray = new CopyOnWriteArraySet();

  /**
   * True when fFilters held at least one entry at the last add or remove; nearly every execute
   * method returns false at once when it is false.
   */
  private static volatile boolean sDynamicFilterPresence = false;

  /**
   * True when at least one registered filter is not a head filter, which makes every
   * shouldCurrentTraceBePropagated overload return true.
   */
  private static volatile boolean sTailFilterPresence = false;

  /**
   * Both clamps are written only by the configuration properties defined in init, so they read
   * zero until init has run.
   */
  private static int fComponentCountClamp;
  private static int fHeadFilterClamp;

  /**
   * Controller timestamp of the permanent filter set last copied into permanentFilters; a refresh
   * happens only when the controller reports a larger value.
   */
  private static volatile long lastFetchedPermanentFilters;
  /**
   * Cached permanent filters without the cross-JVM sympathetic and sampling filter types; the
   * array is replaced as a whole, never edited in place.
   */
  private static volatile Object[] permanentFilters = new Object[0];
  
  private static final HashMap emptyMap = new HashMap(0);
  

  public FilterController() {
  }

  /**
   * Builds a fresh status, attaches it to the element and returns it; the cross-process data comes
   * from the element's invocation data, directly or through the wrapper, and falls back to the
   * correlation admin cache when none is found.
   */
  public static TransactionCollectStatus updateTransactionCollectStatus(IStackElement data,
      boolean stopTracingFlag, boolean stopCheckingFlag, int headComponentCount) {
    TransactionCollectStatus tcs = new TransactionCollectStatus();

    SharedCrossProcessData cache = null;
    boolean isMarkedCrossProcess = false;

    if (data instanceof InvocationData) {
      cache = ((InvocationData) data).getSharedCrossProcessData();
    }
    if (data instanceof WrappedInvocationData) {
      cache = ((WrappedInvocationData) data).getInvocationData().getSharedCrossProcessData();
    }

    if (cache == null) {
      cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
    }

    tcs.cache = cache;

    // All flags and counters are reset before the status is attached, so no reader of the element
    // sees a half-initialized status.
    resetTransactionCollectStatusValues(tcs, stopTracingFlag, stopCheckingFlag, headComponentCount);

    data.setTransactionCollectStatus(tcs);
    return tcs;
  }

  /**
   * Reset used both for new statuses and for reusing one; component count and clamp-hit flag
   * restart at zero and false, and every decision flag except the passed ones is cleared.
   */
  public static void resetTransactionCollectStatusValues(TransactionCollectStatus tcs,
      boolean stopTracingFlag, boolean stopCheckingFlag, int headComponentCount) {
    tcs.stopCheckingFlag = stopCheckingFlag;
    tcs.startedTrackingOnStartTransaction = false;
    tcs.stopTracingFlag = stopTracingFlag;
    tcs.doTraceFlag = false;
    tcs.headComponentCount = headComponentCount;
    tcs.fComponentCountInTT = 0;
    tcs.fComponentClampAlreadyHitForTT = false;
    tcs.fTriggerHeadFilterPass = false;
  }

  /**
   * Must run before pendingFiltersExecute or finalFiltersExecute, which read the pending filter
   * and status arrays filled here; stateful filters get their initial state only after the pending
   * filters are copied in.
   */
  public static void prepareFiltersForTransaction(TransactionCollectStatus status) {
    status.stopCheckingFlag = false;
    status.stopTracingFlag = false;
    status.doTraceFlag = false;
    status.addPendingFilters(fFilterArray);
    initializePendingFilterStatus(status);
  }

  /**
   * Sets the head-filter-pass flag on the transaction cache returned by VirtualStack;
   * resetTxnTraceCollectionAtHeadFilterTime clears the same flag.
   */
  public static void triggerTxnTraceCollectionAtHeadFilterTime() {
    VirtualStack.getTransactionCache().setfTriggerHeadFilterPass(true);
  }

  public static void resetTxnTraceCollectionAtHeadFilterTime() {
    VirtualStack.getTransactionCache().setfTriggerHeadFilterPass(false);
  }

  /**
   * 
   * @return true if we could be collecting the current transaction, false otherwise. Try not to use
   *         this. Use isCurrentTransactionMarkedForCollection instead.
   */
  public static boolean shouldTraceTransactionInstances() {
    // When no status exists at all the method answers true, treating an untracked transaction as
    // still traceable.
    TransactionCollectStatus tcs = VirtualStack.getTransactionCollectStatus();
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus(); // second pass in case it was made in the
                                                        // mean time
    }
    if (tcs != null) {
      return !tcs.stopTracingFlag;
    }
    return true;
  }

  /**
   * 
   * @return true if we could be collecting the current transaction, false otherwise. Try not to use
   *         this. Use isCurrentTransactionMarkedForCollection instead.
   */
  public static boolean shouldTraceTransactionInstances(IStackElement data) {
    // Prefers the status stored on the element and falls back to the one VirtualStack reports.
    TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return !tcs.stopTracingFlag;
    }
    return true;
  }

  /**
   * 
   * @return true if we could be collecting the current transaction, false otherwise. Try not to use
   *         this. Use isCurrentTransactionMarkedForCollection instead.
   */
  public static boolean shouldTraceTransactionInstances(ITransactionCache cache) {
    // Same rule as the element overload, but the status is looked up on the given cache first.
    TransactionCollectStatus tcs = cache.getTransactionCollectionStatus();
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return !tcs.stopTracingFlag;
    }
    return true;
  }

  /**
   * 
   * @return true if we could be collecting the current transaction, false otherwise. Try not to use
   *         this. Use isCurrentTransactionMarkedForCollection instead.
   */
  public final static boolean canCurrentTransactionBeMarkedForCollection(ITransactionCache cache) {
    // Unlike shouldTraceTransactionInstances, a missing status gives false, and a cross-process
    // mark wins even when stopTracingFlag is set.
    TransactionCollectStatus tcs = cache.getTransactionCollectionStatus();
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return tcs.isMarkedForCrossProcess() || !tcs.stopTracingFlag;
    }
    return false;
  }

  /**
   * 
   * @return true if we could be collecting the current transaction, false otherwise. Try not to use
   *         this. Use isCurrentTransactionMarkedForCollection instead.
   */
  public final static boolean canCurrentTransactionBeMarkedForCollection(IStackElement data) {
    // Same decision as the cache overload, with the status read from the stack element first.
    TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return tcs.isMarkedForCrossProcess() || !tcs.stopTracingFlag;
    }
    return false;
  }

  /**
   * 
   * @return true if a transaction has already been marked for collection, i passed through head
   *         filters or already terminated and marked for collection. Not to be used to determine if
   *         executing filters in the future can mark this transaction for collection.
   */
  public final static boolean isCurrentTransactionMarkedForCollection() {
    // Marked means a cross-process mark, or checking finished with a decision to trace; for
    // example stopCheckingFlag true with doTraceFlag false gives false, since checking ended
    // without choosing to trace.
    TransactionCollectStatus tcs = VirtualStack.getTransactionCollectStatus();
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return tcs.isMarkedForCrossProcess() || (tcs.stopCheckingFlag && tcs.doTraceFlag);
    }
    return false;
  }

  /**
   * The filter goes into the map first so its entry exists when the entries are copied into the
   * snapshot set, and the presence flags are recomputed last from the updated map.
   */
  public static void addFilter(ITransactionTraceFilter filter) {
    categorizeAndAddFilter(filter);
    fFilterArray.addAll(fFilters.entrySet());
    updateTailFilterPresenceStatus();
  }

  /**
   * Non-fail-fast filters were stored wrapped, so a new wrapper is built to find the key; the
   * map's remove matches keys by equals and hashCode, and the snapshot set is then trimmed to
   * entries still in the map.
   */
  public static void removeFilter(ITransactionTraceFilter filter) {
    if (filter instanceof IFailFastTransactionTraceFilter) {
      fFilters.remove(filter);
    } else {
      fFilters.remove(new AFailFastTransactionTraceFilter(filter));
    }
    fFilterArray.retainAll(fFilters.entrySet());
    updateTailFilterPresenceStatus();
  }

  /**
   * A registered tail filter may still choose this transaction later, so its presence alone is
   * reason to propagate.
   */
  public static boolean shouldCurrentTraceBePropagated() {
    return isCurrentTransactionMarkedForCollection() || getTailFilterPresence();
  }

  /**
   * Uses the looser "can be marked" test rather than the "already marked" one.
   */
  public static boolean shouldCurrentTraceBePropagated(IStackElement data) {
    return canCurrentTransactionBeMarkedForCollection(data) || getTailFilterPresence();
  }

  public static boolean shouldCurrentTraceBePropagated(ITransactionCache cache) {
    return canCurrentTransactionBeMarkedForCollection(cache) || getTailFilterPresence();
  }

  /**
   * Clears both flags and rescans the map; the first entry sets the dynamic flag, and the scan
   * stops at the first non-head filter since both flags are then final. Entries head, head give
   * dynamic true and tail false; head, tail give both true.
   */
  private static void updateTailFilterPresenceStatus() {
    sDynamicFilterPresence = false;
    sTailFilterPresence = false;
    Set filterEntries = fFilters.entrySet();
    Iterator itr = filterEntries.iterator();

    while (itr.hasNext()) {
      sDynamicFilterPresence = true;
      Map.Entry entry = (Map.Entry) itr.next();
      Object filter = entry.getKey();
      if (!((ITransactionTraceFilter) filter).isHeadFilter()) {
        sTailFilterPresence = true;
        return;
      }
    }
  }

  public static boolean getDynamicFilterPresence() {
    return sDynamicFilterPresence;
  }

  public static boolean getTailFilterPresence() {
    return sTailFilterPresence;
  }
  
  /**
   * True when cached permanent filters exist or the controller has a newer set not yet fetched, so
   * a caller never skips filtering before a pending refresh.
   */
  public static boolean getPermanentFilterMayBePresent(IAgent agent) {
    long lastPermanentFiltersUpdated =
        agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
    return (permanentFilters.length > 0 || lastFetchedPermanentFilters < lastPermanentFiltersUpdated);    
  }
  
  /**
   * The encoding is computed from the filter as given, before any wrapping; put replaces the value
   * when an equal key is already present.
   */
  private static void categorizeAndAddFilter(ITransactionTraceFilter filter) {
    long encoding = FilterEncodeHelper.getFilterEncoding(filter);
    if (filter instanceof IFailFastTransactionTraceFilter) {
      fFilters.put(filter, new Long(encoding));
    } else {
      fFilters.put(new AFailFastTransactionTraceFilter(filter), new Long(encoding));
    }
  }

  /**
   * Samples the transaction when the sampling filter bit is enabled in the key.
   */
  public static boolean samplingExecute(long filterEnablerKey, IAgent agent) {
    // The fixed mask 4L is tested against the key; only when that bit is enabled does the interval
    // sampler decide, otherwise the answer is false.
    if (FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(4L,
        filterEnablerKey)) {
      return FirstNPerIntervalSampler.shouldSample();
    } else {
      return false;
    }
  }

  /**
   * Refreshes the legacy permanent filters, runs them and then the pending dynamic head filters.
   */
  public static boolean optimisticFilterExecute(long filterEnablerKey,
      TransactionCollectStatus tcs, IStackElement data, IAgent agent) {
    // Returns early when there is nothing to run, so no parameter map is built for transactions
    // without filters.
    boolean hasLegacyFilters = updateLegacyFilters(agent);
    if (!hasLegacyFilters && !sDynamicFilterPresence) {
      return false;
    }
    Map parameters = tcs.getParameters(data);
    // Parameter callbacks are registered before any filter reads the map.
    VirtualStack.addParameterCallbacks(parameters, data);
    // A matching legacy permanent filter decides the transaction before any dynamic filter runs.
    boolean legacyPermanentFilters = legacyPermanentFiltersExecute(parameters, agent);
    if (legacyPermanentFilters) {
      return true;
    }
    boolean result = pendingFiltersExecute(filterEnablerKey, parameters, tcs);
    return result;
  }

  /**
   * Refreshes the cache when the controller's timestamp is newer, dropping three filter types, and
   * reports whether any cached filter remains.
   */
  private static boolean updateLegacyFilters(IAgent agent) {
    long lastPermanentFiltersUpdated =
        agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
    
    if (lastFetchedPermanentFilters < lastPermanentFiltersUpdated) {
      lastFetchedPermanentFilters = lastPermanentFiltersUpdated;
      Collection permanentFiltersSet =
          agent.IAgent_getTransactionTraceController().getPermanentFilters();
      List permanentFiltersWeWantToConsider = new ArrayList();

      for (Iterator i = permanentFiltersSet.iterator(); i.hasNext();) {
        Object o = i.next();
        if (!(o instanceof CrossJVMSympatheticTransactionTraceFilter)
            && !(o instanceof FirstNPerIntervalSamplingFilter) 
            && !(o instanceof URLSamplingTransactionTraceFilter)) {
          permanentFiltersWeWantToConsider.add(o);
        }
      }
      // toArray fills the pre-sized array in place because it is exactly as long as the list.
      Object[] permanentFiltersObject = new Object[permanentFiltersWeWantToConsider.size()];
      permanentFiltersObject = permanentFiltersWeWantToConsider.toArray(permanentFiltersObject);
      permanentFilters = permanentFiltersObject;
    }
    return permanentFilters.length > 0;
  }

  private static boolean dynamicFiltersExecute(long filterEnablerKey, Map parameters,
      TransactionCollectStatus tcs) {
    if (sDynamicFilterPresence) {
      Set filterEntries = fFilters.entrySet();
      Iterator itr = filterEntries.iterator();

      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        ITransactionTraceFilter filter = (ITransactionTraceFilter) entry.getKey();

        Object filterEncodeObj = entry.getValue();
        long filterencoding = ((Long) filterEncodeObj).longValue();
        if (!FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,
            filterEnablerKey))
          continue;

        if (!filter.isHeadFilter()) {
          if (filter instanceof AndTransactionTraceFilter) {
            boolean headFilterResult = filter.shouldCollect(parameters);
            if (headFilterResult) {
              tcs.addFilterForTailCheck(filter);
            }
          } else if (filter instanceof OrTransactionTraceFilter) {
            boolean headFilterResult = filter.shouldCollect(parameters);
            if (headFilterResult) {
              return true;
            }
            tcs.addFilterForTailCheck(filter);
          }
        }
        if (filter.isHeadFilter()) {
          boolean headFilterResult = filter.shouldCollect(parameters);
          if (headFilterResult) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Filters and their states are parallel arrays indexed together; the loop stops at the shorter
   * one and skips null slots. Only stateful filters get a state, and the value they return
   * replaces the slot.
   */
  private static void initializePendingFilterStatus(TransactionCollectStatus tcs) {
    Map.Entry[] filterEntries = tcs.getPendingFilters();
    if (filterEntries == null) {
      return;
    }

    Object[] filterStatus = tcs.getPendingFilterStatus();

    for (int i = 0; i < filterEntries.length && i < filterStatus.length; i++) {
      Map.Entry filterEntry = filterEntries[i];
      if (filterEntry == null) {
        continue;
      }

      Object filter = filterEntries[i].getKey();

      if (filter instanceof IStatefulTransactionTraceFilter) {
        filterStatus[i] =
            ((IStatefulTransactionTraceFilter) filter).initializeFilterState(filterStatus[i]);
      }
    }
  }

  /**
   * A null result means the filter cannot decide yet and must stay pending; stateful filters also
   * receive their own state slot.
   */
  private static Boolean shouldCollectHead(IFailFastTransactionTraceFilter filter, Map parameters,
      Object status) {
    if (filter instanceof IStatefulTransactionTraceFilter) {
      return ((IStatefulTransactionTraceFilter) filter).shouldCollectHead(parameters, status);
    } else {
      return filter.shouldCollectHead(parameters);
    }
  }

  /**
   * Final call for filters still undecided at the end; stateful filters receive their state slot.
   */
  private static boolean shouldCollectFinal(IFailFastTransactionTraceFilter filter, Object status) {
    if (filter instanceof IStatefulTransactionTraceFilter) {
      return ((IStatefulTransactionTraceFilter) filter).shouldCollectFinal(status);
    } else {
      return filter.shouldCollectFinal();
    }
  }

  /**
   * Head-time pass over pending filters whose encoding bit is enabled in the key. And filters:
   * true queues a tail check, false drops them. Or filters: true collects now, false queues a tail
   * check. Head filters: true collects now, false drops them. A null answer, or a disabled bit,
   * leaves the filter pending; for example an And filter answering null stays for
   * finalFiltersExecute.
   */
  private static boolean pendingFiltersExecute(long filterEnablerKey, Map parameters,
      TransactionCollectStatus tcs) {

    if (sDynamicFilterPresence) {
      Map.Entry[] filterEntries = tcs.getPendingFilters();
      Object[] filterStatus = tcs.getPendingFilterStatus();

      // Nothing to do once every pending head filter has been resolved.
      if (!tcs.anyPendingHeadFilters()) {
        return false;
      }

      for (int i = 0; i < filterEntries.length; i++) {
        Map.Entry entry = filterEntries[i];
        if (entry == null) {
          continue;
        }

        IFailFastTransactionTraceFilter filter =
            (IFailFastTransactionTraceFilter) entry.getKey();

        Object filterEncodeObj = entry.getValue();
        long filterencoding = ((Long) filterEncodeObj).longValue();
        if (!filter.isHeadFilter()) {
          if (filter instanceof AndTransactionTraceFilter) {
            if (FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding, filterEnablerKey)) {
              Boolean headFilterResult = shouldCollectHead(filter, parameters, filterStatus[i]);
              if (headFilterResult != null) {
                if (headFilterResult.booleanValue()) {
                  tcs.addFilterForTailCheck(filter);
                  tcs.removePendingHeadFilter(i);
                } else {
                  tcs.removePendingHeadFilter(i);
                }
              }
            }
          } else if (filter instanceof OrTransactionTraceFilter) {
            if (FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding, filterEnablerKey)) {
              Boolean headFilterResult = shouldCollectHead(filter, parameters, filterStatus[i]);
              if (headFilterResult != null) {
                if (headFilterResult.booleanValue()) {
                  return true;
                } else {
                  tcs.addFilterForTailCheck(filter);
                  tcs.removePendingHeadFilter(i);
                }
              }
            }
          } else {
            // Non-head filters that are neither And nor Or skip the head check and the enabler bit
            // test and always go straight to the tail queue.
            tcs.addFilterForTailCheck(filter);
            tcs.removePendingHeadFilter(i);
          }
        } else {
          if (FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding, filterEnablerKey)) {
            Boolean headFilterResult = shouldCollectHead(filter, parameters, filterStatus[i]);
            if (headFilterResult != null) {
              if (headFilterResult.booleanValue()) {
                return true;
              } else {
                tcs.removePendingHeadFilter(i);
              }
            }
          }
        }
      }

    }
    return false;
  }

  /**
   * End-of-transaction pass for filters still pending: each gets a final answer without any
   * enabler key test. An Or or head filter answering true collects the transaction; an And filter
   * answering true, or an Or filter answering false, is queued for the tail check only if not
   * already queued.
   */
  public static boolean finalFiltersExecute(TransactionCollectStatus tcs) {
    if (sDynamicFilterPresence) {
      Map.Entry[] filterEntries = tcs.getPendingFilters();
      Object[] filterStatus = tcs.getPendingFilterStatus();

      if (!tcs.anyPendingHeadFilters()) {
        return false;
      }

      for (int i = 0; i < filterEntries.length; i++) {
        Map.Entry entry = filterEntries[i];
        if (entry == null) {
          continue;
        }

        IFailFastTransactionTraceFilter filter =
            (IFailFastTransactionTraceFilter) entry.getKey();

        if (!filter.isHeadFilter()) {
          if (filter instanceof AndTransactionTraceFilter) {
            boolean headFilterResult = shouldCollectFinal(filter, filterStatus[i]);
            if (headFilterResult) {
              tcs.addFilterForTailCheckIfMissing(filter);
            }
          } else if (filter instanceof OrTransactionTraceFilter) {
            boolean headFilterResult = shouldCollectFinal(filter, filterStatus[i]);
            if (headFilterResult) {
              return true;
            }
            tcs.addFilterForTailCheckIfMissing(filter);
          }
        } else {
          boolean headFilterResult = shouldCollectFinal(filter, filterStatus[i]);
          if (headFilterResult) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Refreshes the cached legacy permanent filters if needed and runs them against the parameters.
   */
  private static boolean legacyPermanentFiltersExecute(Map parameters, IAgent agent) {
    // Repeats the timestamp refresh so this method also works when called without
    // updateLegacyFilters.
    long lastPermanentFiltersUpdated =
        agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
    if (lastFetchedPermanentFilters < lastPermanentFiltersUpdated) {
      lastFetchedPermanentFilters = lastPermanentFiltersUpdated;
      Collection permanentFiltersSet =
          agent.IAgent_getTransactionTraceController().getPermanentFilters();

      List permanentFiltersWeWantToConsider = new ArrayList();

      for (Iterator i = permanentFiltersSet.iterator(); i.hasNext();) {
        Object o = i.next();
        if (!(o instanceof CrossJVMSympatheticTransactionTraceFilter)
            && !(o instanceof FirstNPerIntervalSamplingFilter) 
            && !(o instanceof URLSamplingTransactionTraceFilter)) {
          permanentFiltersWeWantToConsider.add(o);
        }
      }

      Object[] permanentFiltersObject = new Object[permanentFiltersWeWantToConsider.size()];
      permanentFiltersObject = permanentFiltersWeWantToConsider.toArray(permanentFiltersObject);
      permanentFilters = permanentFiltersObject;
    }

    // Runs the cached legacy filters in order and stops at the first that wants the transaction.
    int length = permanentFilters.length;
    if (length > 0) {
      for (int i = 0; i < length; i++) {
        Object o = permanentFilters[i];
        if (!(o instanceof CrossJVMSympatheticTransactionTraceFilter)
            && !(o instanceof URLSamplingTransactionTraceFilter)) {
          boolean headFilterResult = ((ITransactionTraceFilter) o).shouldCollect(parameters);
          if (headFilterResult) {
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * Tail check of the queued filters against the root component data; filter-list filters use
   * their own tail test, others the generic one, and the first pass returns true. Nothing is
   * removed from the queue here.
   */
  public static boolean pessimisticLegacyFiltersExecute(
      TransactionComponentData rootTcdData, TransactionCollectStatus tcs) {
    if (sDynamicFilterPresence) {
      if (!tcs.anyPendingTailFilters()) {
        return false;
      }

      ITransactionTraceFilter[] filters = tcs.getFiltersForTailCheck();
      if (filters == null || filters.length == 0) {
        return false;
      }
      boolean filterResult = false;

      for (int i = 0; i < filters.length; i++) {
        ITransactionTraceFilter filter = filters[i];
        if (filter == null) {
          continue;
        }

        if (filter instanceof AFilterListTransactionTraceFilter) {
          filterResult = ((AFilterListTransactionTraceFilter) filter).passesTailFilter(rootTcdData);
        } else {
          filterResult = filter.ITransactionTraceFilter_passesFilter(rootTcdData);
        }

        if (filterResult) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tail check against the collected filter parameters; only filters without a custom legacy tail
   * filter are evaluated, and each that fails is removed from the pending tail filters. Filters
   * with a custom legacy tail filter stay queued for the legacy overload.
   */
  public static boolean pessimisticFiltersExecute(TransactionCollectStatus tcs) {
    if (sDynamicFilterPresence) {
      if (!tcs.anyPendingTailFilters()) {
        return false;
      }

      ITransactionTraceFilter[] filters = tcs.getFiltersForTailCheck();
      if (filters == null || filters.length == 0) {
        return false;
      }
      boolean filterResult = false;

      for (int i = 0; i < filters.length; i++) {
        // Tracks whether this filter was actually evaluated, so a skipped filter is not removed
        // from the tail queue.
        boolean isFilterProcessed = false;
        ITransactionTraceFilter filter = filters[i];
        if (filter == null) {
          continue;
        }

        if (filter instanceof AFilterListTransactionTraceFilter) {
          if (!((AFilterListTransactionTraceFilter) filter).hasCustomLegacyTailFilter()) {
            isFilterProcessed = true;
            filterResult =
                ((ITailParameterTransactionTraceFilter) filter)
                    .ITailParameterTransactionTraceFilter_passesFilter(tcs.getFilterParameters());
          }
        } else if (filter instanceof AFailFastTransactionTraceFilter) {
          if (!((AFailFastTransactionTraceFilter) filter).hasCustomLegacyTailFilter()) {
            isFilterProcessed = true;
            filterResult =
                ((AFailFastTransactionTraceFilter) filter)
                    .ITailParameterTransactionTraceFilter_passesFilter(tcs.getFilterParameters());
          }
        }

        if (filterResult) {
          return true;
        }

        if (isFilterProcessed) {
          tcs.removePendingTailFilter(i);
        }
      }
    }
    return false;
  }

  /**
   * Unlike the overload taking a status, this one runs every registered filter, not just the ones
   * queued for one transaction.
   */
  public static boolean pessimisticLegacyFiltersExecute(
      TransactionComponentData rootTcdData) {
    if (sDynamicFilterPresence) {
      Set filterEntries = fFilters.entrySet();
      Iterator itr = filterEntries.iterator();

      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        ITransactionTraceFilter filter = (ITransactionTraceFilter) entry.getKey();
        boolean filterResult = filter.ITransactionTraceFilter_passesFilter(rootTcdData);

        if (filterResult) {
          return true;
        }

      }
    }
    return false;
  }

  /**
   * Value last set by the component count property; zero before init.
   */
  public static int getComponentCountLimit() {
    return fComponentCountClamp;
  }

  /**
   * Value last set by the head filter property; zero before init.
   */
  public static int getHeadFilterComponentLimit() {
    return fHeadFilterClamp;
  }

  /**
   * Registers the filter controller configuration properties with the agent's configuration
   * manager, or warns if there is none.
   */
  public static void init(IAgent agent) {
    // Without a configuration manager the clamps stay at zero and only a warning is issued.
    ConfigurationManager cm = agent.IAgent_getConfigurationManager();
    if (cm != null) {
      defineConfigurationProperties(cm, agent.IAgent_getModule(),
          agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    } else {
      agent
          .IAgent_getModuleFeedback()
          .warn(
              "Filter Controller properties could not be initialized because the configuration manager was not found");
    }

  }

  /**
   * Create the configuration properties for the component count and head filter limits.
   */
  private static void defineConfigurationProperties(ConfigurationManager configManager,
      Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    // The overridden set stores each accepted value into the static clamp field; the default is
    // 5000.
    PositiveIntegerConfigurationProperty componentCountClamp =
        new PositiveIntegerConfigurationProperty(
            "introscope.agent.transactiontrace.componentCountClamp", new Integer(5000),
            "TT_Component_Count_Limit", feedback, module, localizer) {
          @Override
          public void set(Object value) {
            fComponentCountClamp = ((Integer) value).intValue();

          }
        };
    configManager.add(componentCountClamp);

    // Same pattern for the head filter limit, with a default of 30.
    PositiveIntegerConfigurationProperty componentHeadFilterClamp =
        new PositiveIntegerConfigurationProperty(
            "introscope.agent.transactiontrace.headFilterClamp", new Integer(30),
            "TT_Head_Filter_Limit", feedback, module, localizer) {
          @Override
          public void set(Object value) {
            fHeadFilterClamp = ((Integer) value).intValue();
          }
        };
    configManager.add(componentHeadFilterClamp);

  }

}
