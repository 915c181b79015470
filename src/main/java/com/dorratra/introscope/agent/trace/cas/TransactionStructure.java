/*
 * Keeps a tree of transaction elements under one root and moves a cursor through it as tracers
 * start and end. The submitStart* methods descend from the root, the submitNext* methods descend
 * from a given current step, and the end variants return the element's getNextOnEndTransaction as
 * the new cursor. Listeners in one static list, shared by every instance, are told of each start,
 * each added component, and the moments before and after a transaction is terminated. Each failure
 * goes through abortTransaction; ThreadDeath is rethrown afterwards, while other Throwables are
 * swallowed and null is returned. The IBlameStack methods and the protected hooks here do nothing
 * or return fixed defaults, and subclasses can override them.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionStructure implements ITransactionStructure, IBlameStack {

   /**
    * Created once in the constructor. Every submitStartTransaction variant descends from this
    * element, and getTransactionsCount counts its direct children.
    */
   final ITransactionElement root;

   /**
    * Static, so a listener registered through any instance is notified by every instance.
    * Copy-on-write lets listeners be added while other threads iterate. Each trigger reads the
    * size once before its loop, so a listener added during a round is not called until the next
    * round.
    */
   private static final CopyOnWriteArrayList sTransactionEventListeners = new CopyOnWriteArrayList();

   public TransactionStructure (ITransactionElementProvider provider) {
      // The root is keyed "Root" and gets null as its second argument; all transaction keys become
      // its descendants.
      this.root = provider.getElement("Root",null);
   }

   // tells listeners that a txn is about to be started, and passes the stack
   public void startTransactionTrigger (final IStackElement data) {   
      // The data is marked before any listener runs, so every listener already sees it as a
      // started transaction.
      data.markStartTransaction();
      final int size = sTransactionEventListeners.size();
      for (int i = 0; i < size; i++) {
         final ITransactionEventListener listener = (ITransactionEventListener) sTransactionEventListeners.get(i);
         // getAgent returns null in this class, so listeners receive a null agent unless a
         // subclass overrides getAgent.
         listener.transactionStartedCallback(getAgent(),data);
      }
   }

   // tells listeners that a new txn component is about to be added, and passes the stack
   public void addComponentTrigger (final IStackElement data) {
      final int size = sTransactionEventListeners.size();
      for (int i = 0; i < size; i++) {
         final ITransactionEventListener listener = (ITransactionEventListener) sTransactionEventListeners.get(i);
         listener.transactionComponentAddCallback(getAgent(),data);
      }
   }

   // tells listeners that a new txn end is about to be added, and passes the stack
   public void preEndTransactionTrigger (final IStackElement data) {
      final int size = sTransactionEventListeners.size();
      for (int i = 0; i < size; i++) {
         final ITransactionEventListener listener = (ITransactionEventListener) sTransactionEventListeners.get(i);
         listener.preTransactionEndCallback(getAgent(),data);
      }
   }

   // tells listeners that a new txn end has been added, and passes the stack
   public void postEndTransactionTrigger (final IStackElement data) {
      final int size = sTransactionEventListeners.size();
      for (int i = 0; i < size; i++) {
         final ITransactionEventListener listener = (ITransactionEventListener) sTransactionEventListeners.get(i);
         listener.postTransactionEndCallback(getAgent(),data);
      }
   }

   protected boolean conditionalStartTransactionInstanceCreate (final ITransactionInstanceProvider instanceProvider, final IStackElement data, final ITransactionElement element, final int tracerIndex,
         final boolean onStartTransaction, final boolean doTrySampling) {
      // Hook that always returns false here. Every caller in this class ignores the result. The
      // two booleans are true on the root start paths and false on the next-start paths.
      return false;
   }

   /**
    * End-side hook that does nothing here. Some callers pass it a result that may still be null,
    * because they check for null only after the call.
    */
   protected void conditionalEndTransactionInstanceCreate (final ITransactionInstanceProvider instanceProvider, final IStackElement data, final ITransactionElement element, final int tracerIndex) {
      // do nothing
   }

   /**
    * Runs in the finally blocks around termination. It therefore runs whether terminateTransaction
    * or suggestEndTrace succeeds or fails, and always before the post-end trigger.
    */
   protected void refreshTransactionCollectionStatus (final IStackElement data) {
   }

   /**
    * Unlike submitStartTransaction, this fires no triggers, does not record the element on data
    * and does not touch it. It returns the raw child, or null after an abort.
    */
   public ITransactionElement submitStartTransactionNoBlameTracer (final Object transactionKey, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider provider) {
      try {
         final ITransactionElement element = root.goToChildStartTransaction(transactionKey,tracerIndex,data,provider);
         return element;
      }
      catch (final ThreadDeath td) {
         // ThreadDeath is aborted and then rethrown so the thread still stops. Any other Throwable
         // is handled below and turned into a null return.
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   /**
    * Both triggers fire before the descent, so listeners run even when the descent then fails. The
    * element is recorded on data before touch, and the value touch returns, stamped with the start
    * time, becomes the cursor. A null element is not checked for: it makes
    * setStartTransactionElement throw, which aborts and returns null.
    */
   public ITransactionElement submitStartTransaction (final Object transactionKey, final int tracerIndex, final IStackElement data, final ITransactionElementProvider provider) {
      startTransactionTrigger(data);
      addComponentTrigger(data);
      try {
         final ITransactionElement element = root.goToChildStartTransaction(transactionKey,tracerIndex,data,provider);
         data.setStartTransactionElement(element);
         return element.touch(data.getWallClockStartTime());
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitStartTransaction (final Object transactionKey, final int tracerIndex, final IStackElement data, final ITransactionElementProvider provider,
         final ITransactionInstanceProvider instanceProvider) {
      startTransactionTrigger(data);
      addComponentTrigger(data);
      try {
         final ITransactionElement element = root.goToChildStartTransaction(transactionKey,tracerIndex,data,provider);
         try {
            // onStartTransaction and doTrySampling are both true on this root path. The hook runs
            // before the element is recorded on data.
            conditionalStartTransactionInstanceCreate(instanceProvider, data, element, tracerIndex, true, true);
            data.setStartTransactionElement(element);
            return element.touch(data.getWallClockStartTime());
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            // Failures after the descent are handled by this inner pair of catches and do not
            // reach the outer ones.
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitStartTransaction (final Object transactionKey, final int tracerIndex, final IStackElement data, final ITransactionElementProvider provider,
         final IMetricUpdater metricUpdater) {
      startTransactionTrigger(data);
      addComponentTrigger(data);
      try {
         final ITransactionElement element = root.goToChildStartTransaction(transactionKey,tracerIndex,data,provider);
         // A null element returns null without an abort and without a metric update, but the start
         // and add-component listeners have already run.
         if (element == null) {
            return null;
         }
         try {
            metricUpdater.doOnStartTrace(tracerIndex, data, element);
            data.setStartTransactionElement(element);
            return element.touch(data.getWallClockStartTime());
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitStartTransaction (final Object transactionKey, final int tracerIndex, final IStackElement data, final ITransactionElementProvider elementProvider,
         final ITransactionInstanceProvider instanceProvider, final IMetricUpdater metricUpdater) {
      startTransactionTrigger(data);
      addComponentTrigger(data);
      try {
         final ITransactionElement element = root.goToChildStartTransaction(transactionKey,tracerIndex,data,elementProvider);
         try {
            if (element == null) {
               return null;
            }
            // The order is metric update, then the instance hook, then recording the element, then
            // touch. A failure in any step aborts and returns null, and no later step runs.
            metricUpdater.doOnStartTrace(tracerIndex,data, element);
            try {
               conditionalStartTransactionInstanceCreate(instanceProvider, data, element, tracerIndex, true, true);
               data.setStartTransactionElement(element);
               return element.touch(data.getWallClockStartTime());
            }
            catch (final ThreadDeath td) {
               abortTransaction(data);
               throw td;
            }
            catch (final Throwable t) {
               abortTransaction(t,data);
            }
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   /**
    * Ends with the fixed key "<end>" and the shared end-element provider, and stamps the finish
    * time. The return value is the end element's getNextOnEndTransaction, not the end element
    * itself. No listener is notified on this path.
    */
   public ITransactionElement submitEndTransaction (final ITransactionElement cursor, final int tracerIndex, final IStackElement data) {
      try {
         final ITransactionElement tElem = cursor.goToChildEndTransaction("<end>",tracerIndex,data,
               AbstractTransactionElement.kEndTransactionElementProvider);
         tElem.touch(data.getWallClockFinishTime());
         return moveToCursorOnEndTransaction(tElem);
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   /**
    * Descends with a blame-component key. For a non-null result the metric update comes first.
    * Only when terminateTransaction is true are listeners notified and the element terminated.
    */
   public ITransactionElement submitNextEndTransaction (final ABlameComponent keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final InvocationData data,
         final ITransactionElementProvider elementProvider, final IMetricUpdater updater, final boolean terminateTransaction) {
      try {
         final ITransactionElement result = currentStep.goToChildEndTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         try {
            if (result == null) {
               return null;
            }
            updater.doOnEndTrace(tracerIndex,data, result);
            if (terminateTransaction) {
               preEndTransactionTrigger(data);
               try {
                  result.terminateTransaction("<end>");
               }
               catch (final ThreadDeath td) {
                  abortTransaction(data);
                  throw td;
               }
               catch (final Throwable t) {
                  // A failure in terminateTransaction is aborted and swallowed here. After the
                  // finally block, execution still goes on to touch and to move the cursor, so the
                  // caller gets a cursor even though the termination failed.
                  abortTransaction(t,data);
               }
               finally {
                  refreshTransactionCollectionStatus(data);
                  // The refresh hook always runs before the post-callback, so listeners see the
                  // refreshed collection status.
                  postEndTransactionTrigger(data); // post-callback is called whether or not an exception is thrown
               }
            }
            result.touch(data.getWallClockFinishTime());
            return moveToCursorOnEndTransaction(result);
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextEndTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final ITransactionInstanceProvider instanceProvider, final boolean terminateTransaction) {
      try {
         final ITransactionElement result = currentStep.goToChildEndTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         try {
            // The hook runs before the null check below, so it can receive a null result.
            conditionalEndTransactionInstanceCreate(instanceProvider, data, result, tracerIndex);
            if (result == null) {
               return null;
            }
            if (terminateTransaction) {
               preEndTransactionTrigger(data);
               try {
                  // The instance provider is asked about ending the trace before the element is
                  // terminated. If suggestEndTrace throws, terminateTransaction is skipped, but
                  // the finally block still runs.
                  instanceProvider.suggestEndTrace(tracerIndex,data, result);
                  result.terminateTransaction("<end>");
               }
               catch (final ThreadDeath td) {
                  abortTransaction(data);
                  throw td;
               }
               catch (final Throwable t) {
                  abortTransaction(t,data);
               }
               finally {
                  refreshTransactionCollectionStatus(data);
                  postEndTransactionTrigger(data); // post-callback is called whether or not an exception is thrown
               }
            }
            result.touch(data.getWallClockFinishTime());
            return moveToCursorOnEndTransaction(result);
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

// Ends the innermost tracer; the end key is always "<end>", so it is not passed in
   public ITransactionElement submitEndTransaction (final ITransactionElement cursor, final int tracerIndex, final IStackElement data, final ITransactionElementProvider elementProvider,
         final ITransactionInstanceProvider instanceProvider, final IMetricUpdater metricUpdater) {
      // The elementProvider argument is not used.
      try {
         // The pre-end trigger fires before suggestEndTrace and before the descent, unlike the
         // next-end variants, where it comes after the descent.
         preEndTransactionTrigger(data);
         final ITransactionElement element;
         try {
            instanceProvider.suggestEndTrace(tracerIndex,data, cursor);
            // If suggestEndTrace or the descent throws, element stays unassigned. The finally
            // block still runs, and the exception then reaches the outer catch, which aborts and
            // returns null.
            element = cursor.goToChildEndTransaction("<end>",tracerIndex,data,AbstractTransactionElement.kEndTransactionElementProvider);
         }
         finally {
            refreshTransactionCollectionStatus(data);
            postEndTransactionTrigger(data); // post-callback is called whether or not an exception is thrown
         }
         element.touch(data.getWallClockFinishTime());
         // Here the metric update comes after touch, while the submitNextEndTransaction variants
         // update metrics before touching.
         metricUpdater.doOnEndTrace(tracerIndex,data, element);
         return moveToCursorOnEndTransaction(element);
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   /**
    * Next-step start without triggers or hooks. The returned cursor is whatever touch returns for
    * the start time.
    */
   public ITransactionElement submitNextStartTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider) {
      try {
         final ITransactionElement result = currentStep.goToChildStartTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         return result.touch(data.getWallClockStartTime());
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextStartTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final IMetricUpdater metricUpdater) {
      try {
         final ITransactionElement result = currentStep.goToChildStartTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         // A null child returns null with no metric update and no abort.
         if (result == null) {
            return null;
         }
         try {
            metricUpdater.doOnStartTrace(tracerIndex,data, result);
            return result.touch(data.getWallClockStartTime());
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextStartTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final ITransactionInstanceProvider instanceProvider) {
      try {
         final ITransactionElement result = currentStep.goToChildStartTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         try {
            // Both hook flags are false on the next-step path, while the root start paths pass
            // true.
            conditionalStartTransactionInstanceCreate(instanceProvider,data,result,tracerIndex,false,false);
            return result.touch(data.getWallClockStartTime());
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextStartTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final ITransactionInstanceProvider instanceProvider, final IMetricUpdater metricUpdater) {
      try {
         final ITransactionElement result = currentStep.goToChildStartTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         if (result == null) {
            return null;
         }
         try {
            // The metric update precedes the instance hook. If the metric update throws, the hook
            // and touch are skipped and the method returns null.
            metricUpdater.doOnStartTrace(tracerIndex,data, result);
            try {
               conditionalStartTransactionInstanceCreate(instanceProvider,data,result,tracerIndex,false,false);
               return result.touch(data.getWallClockStartTime());
            }
            catch (final ThreadDeath td) {
               abortTransaction(data);
               throw td;
            }
            catch (final Throwable t) {
               abortTransaction(t,data);
            }
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   /**
    * Counts only the root's direct children, which are the distinct first-level transaction keys.
    * Deeper elements are not counted.
    */
   public int getTransactionsCount () {
      return root.countChildren();
   }

   public ITransactionElement submitNextEndTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider) {
      try {
         // No null check: a null child makes touch throw, which aborts and returns null.
         final ITransactionElement result = currentStep.goToChildEndTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         result.touch(data.getWallClockFinishTime());
         return moveToCursorOnEndTransaction(result);
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextEndTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final ITransactionInstanceProvider instanceProvider) {
      try {
         final ITransactionElement result = currentStep.goToChildEndTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         try {
            // The hook sees the result before touch and before the cursor moves.
            conditionalEndTransactionInstanceCreate(instanceProvider,data,result,tracerIndex);
            result.touch(data.getWallClockFinishTime());
            return moveToCursorOnEndTransaction(result);
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextEndTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final IMetricUpdater metricUpdater) {
      try {
         final ITransactionElement result = currentStep.goToChildEndTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         // A null child returns null before the metric update, so no end metrics are recorded for
         // it.
         if (result == null) {
            return null;
         }
         try {
            metricUpdater.doOnEndTrace(tracerIndex,data, result);
            result.touch(data.getWallClockFinishTime());
            return moveToCursorOnEndTransaction(result);
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t,data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,data);
      }
      return null;
   }

   public ITransactionElement submitNextEndTransaction (final Object keyToNextStep, final ITransactionElement currentStep, final int tracerIndex, final IStackElement data,
         final ITransactionElementProvider elementProvider, final ITransactionInstanceProvider instanceProvider, final IMetricUpdater metricUpdater, final boolean terminateTransaction) {
      try {
         final ITransactionElement result = currentStep.goToChildEndTransaction(keyToNextStep,tracerIndex,data,elementProvider);
         if (result == null) {
            return null;
         }
         try {
            metricUpdater.doOnEndTrace(tracerIndex,data,result);
            try {
               conditionalEndTransactionInstanceCreate(instanceProvider,data,result,tracerIndex);
               if (terminateTransaction) {
                  preEndTransactionTrigger(data);
                  try {
                     instanceProvider.suggestEndTrace(tracerIndex,data, result);
                     result.terminateTransaction("<end>");
                  }
                  catch (final ThreadDeath td) {
                     // Passing null here has the same effect as the one-argument abortTransaction
                     // used elsewhere.
                     abortTransaction(null, data);
                     throw td;
                  }
                  catch (final Throwable t) {
                     abortTransaction(t, data);
                  }
                  finally {
                     refreshTransactionCollectionStatus(data);
                     postEndTransactionTrigger(data); // post-callback is called whether or not an exception is thrown
                  }
               }
               // Reached even when termination failed and was swallowed above. The cursor still
               // advances by getNextOnEndTransaction.
               result.touch(data.getWallClockFinishTime());
               return moveToCursorOnEndTransaction(result);
            }
            catch (final ThreadDeath td) {
               abortTransaction(data);
               throw td;
            }
            catch (final Throwable t) {
               abortTransaction(t, data);
            }
         }
         catch (final ThreadDeath td) {
            abortTransaction(data);
            throw td;
         }
         catch (final Throwable t) {
            abortTransaction(t, data);
         }
      }
      catch (final ThreadDeath td) {
         abortTransaction(data);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t, data);
      }
      return null;
   }

   /**
    * A plain cursor move with no tracer index: goToChild gets no index, and the result is touched
    * with the start time.
    */
   public ITransactionElement submitNextCursor (final Object keyToNextStep, final ITransactionElement currentStep, final IStackElement currentData, final ITransactionElementProvider elementProvider) {
      try {
         final ITransactionElement result = currentStep.goToChild(keyToNextStep,currentData,elementProvider);
         return result.touch(currentData.getWallClockStartTime());
      }
      catch (final ThreadDeath td) {
         abortTransaction(currentData);
         throw td;
      }
      catch (final Throwable t) {
         abortTransaction(t,currentData);
      }
      return null;
   }

   public ITransactionElement getRoot () {
      return root;
   }

   public void registerTxnEventListener (final ITransactionEventListener listener) {
      sTransactionEventListeners.add(listener);
   }

   /**
    * The node after an end element is taken from that element itself, so this structure keeps no
    * separate cursor state.
    */
   private ITransactionElement moveToCursorOnEndTransaction (final ITransactionElement endCursor) {
      final ITransactionElement result = endCursor.getNextOnEndTransaction();
      return result;
   }

   /**
    * The IBlameStack methods from here down are empty, or return null or false. This class records
    * no blame components.
    */
   public void IBlameStack_addComponent (final String component) {
   }

   public void IBlameStack_addComponent (final String component, final String key, final String val) {
   }

   public void IBlameStack_addComponent (final String component, final IComponentParameterCallback callback) {
   }

   public void IBlameStack_addExtraParameter (final String key, final String val) {
   }

   public BlameStackSnapshot IBlameStack_getSnapshot (final String componentToAppend) {
      return null;
   }

   /**
    * Always false, so callers see a non-empty blame stack even though nothing is kept.
    */
   public boolean IBlameStack_isEmpty () {
      return false;
   }

   public void IBlameStack_removeComponent (final String component) {
   }

   public void IBlameStack_tearDown () {
   }

   public void addMapComponent (final IStackType logType, final String stackMapClasspath) {
   }

   public void addMapComponent (final IStackType logType, final String stackMapClasspath, final String paramName, final String paramValue) {
   }

   public void addMapComponent (final IStackType logType, final String stackMapClasspath, final HashMap map) {
   }

   public void addRootParameter (final String key, final String val) {
   }

   public void endBoundaryPopped (final String componentToAppend) {
   }

   public void frontBoundaryPopped (final String componentToAppend) {
   }

   public String[] getDefaultBackendData () {
      return null;
   }

   public BlameStackSnapshot getDefaultBackendSnapshot () {
      return null;
   }

   public boolean getHeadFilteringStatus () {
      return false;
   }

   public boolean hasFrontBoundary () {
      return false;
   }

   public boolean noteBoundaryError () {
      return false;
   }

   public void popMapComponent (final IStackType logType, final String stackMapClasspath) {
   }

   public void removeMapComponent (final IStackType logType, final String stackMapClasspath) {
   }

   public void setDefaultBackendComponent (final String componentToReplace, final String backendComponent) {
   }

   public void setEndBoundary (final String stackMapClasspath) {
   }

   public void setFrontBoundary (final String stackMapClasspath) {
   }

   public boolean shouldCurrentTraceBePropagated () {
      return false;
   }

   /**
    * Prints the total element count, every path from the root to a leaf, and the total repository count.
    */
   public void dump (final PrintStream out) {
      // The leaves are gathered first. Then, for each leaf, the path from the root down to it is
      // printed.
      final List leaves = new ArrayList();
      final int numberofnodes = 0;
      final int numberofrepositories = 1;
      // Only index 0, the visited-node count, is filled by findAllLeaves.
      final long[] counters = new long[3];
      findAllLeaves(root,leaves,counters);
      out.println("[total number of element =" + counters[numberofnodes] + "]");
      final Stack stack = new Stack();
      final Set reps = new HashSet();
      final Iterator i = leaves.iterator();
      while (i.hasNext()) {
         ITransactionElement leaf;
         // Walks from the leaf up through getParent until null and pushes each node, so popping
         // prints from the root down. For Root, A, B, <end>, the pushes are <end>, B, A, Root, and
         // the pops come out as Root, A, B, <end>.
         for (leaf = (ITransactionElement) i.next(); leaf != null; leaf = leaf.getParent()) {
            stack.push(leaf);
         }
         int j = 0;
         while (!stack.isEmpty()) {
            leaf = (ITransactionElement) stack.pop();
            j++;
            printNodeString(out, leaf);
            addReps(reps, leaf);
            // The second printed node is a direct child of the root, a first-level transaction
            // element. Only that node gets its touched flag printed.
            if (j == 2) {
               out.print("[touched=" + leaf.wasTouchedSinceLastReadTime() + "]");
            }
            // Arrows go between nodes, and a line break follows the last node, so each leaf path
            // takes one line.
            if (!stack.isEmpty()) {
               out.print("->");
            }
            else {
               out.println("");
            }
         }
      }
      // reps is filled only by addReps, which does nothing here, so the base class prints 0.
      out.println("[total number of repositories =" + reps.size() + "]");
   }

   /**
    * Depth-first walk with an explicit stack, so deep trees cause no recursion. Each popped node
    * adds one to counters[0]. A node whose iterator is null or empty is a leaf and is added to
    * repository. The walk assumes a tree: a node reachable by two paths would be counted and
    * listed twice.
    */
   protected void findAllLeaves (final ITransactionElement cursor, final List repository, final long[] counters) {
      final int nnodes = 0;
      final Stack stack = new Stack();
      stack.push(cursor);
      while (!stack.isEmpty()) {
         final ITransactionElement pivot = (ITransactionElement) stack.pop();
         counters[nnodes]++;
         final Iterator children = pivot.iterateChildren();
         if (children == null || !children.hasNext()) {
            repository.add(pivot);
         }
         else {
            while (children.hasNext()) {
               // Children are pushed in iteration order and popped in reverse, so the leaves come
               // out in reverse child order at each level.
               stack.push((ITransactionElement) children.next());
            }
         }
      }
   }

   protected void printNodeDepth (final PrintStream out, final ITransactionElement leaf) {   
   }

   /**
    * Empty here, so the base dump prints only the touched flag, the arrows and the counts.
    */
   protected void printNodeString (final PrintStream out, final ITransactionElement leaf) {
   }

   protected void addReps (final Set reps, final ITransactionElement leaf) {
   }

   /**
    * Returns null, and the triggers pass this value to every listener.
    */
   protected IAgent getAgent () {
      return null;
   }

   private void abortTransaction (final IStackElement data) {
      abortTransaction(null, data);
   }

   public void abortTransaction (final Throwable th, final IStackElement data) {
      // Both arguments are ignored. The abort goes to VirtualStack's static abortTransaction and
      // does not change this structure's tree or the data element.
      VirtualStack.abortTransaction();
   }

}
