/*
 * Transaction tree node that stores its children in a small copy-on-write list and, once that list
 * reaches kMaxSetSize entries, moves them into a ConcurrentHashMap keyed by child key. goToChild
 * finds a child by key or asks the provider to build one, and publishes the new child only when
 * its own store succeeded. The volatile fUseMap flag picks which store readers and writers use;
 * switchToMap is the one place that sets it, under this object's lock. Iteration, counting and the
 * read visitor also include the end-transaction child held by the parent class.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMixedTransactionElement
    extends AbstractTransactionElement
    implements ITransactionElement, IEditableTransactionElement {

  /**
   * Constructor for AMixedTransactionElement.
   * @param parent
   * @param isStart
   */
  public AMixedTransactionElement(ITransactionElement parent, boolean isStart) {
    super(parent, isStart);
  }

  public Iterator iterateChildren() {
      if (fUseMap) {
          return new APureMapTransactionElement.PureMapIterator(fChildrenMap, fEndTransactionChild);
      } else {
          return new APureSetTransactionElement.PureSetIterator(fChildrenSet, fEndTransactionChild);
      }
  }

  /**
   * Null until switchToMap builds it; read only after fUseMap is seen true.
   */
  private volatile ConcurrentHashMap fChildrenMap;
  private final CopyOnWriteArrayList fChildrenSet = new CopyOnWriteArrayList();
  protected volatile boolean fUseMap = false;
  private final static int kMaxSetSize = 15;

  // copies the set into a map, retrying until no child was added during the copy
  private synchronized void switchToMap() {
      // Another thread may already have switched while this one waited for the lock.
      if (fUseMap) return;
      int originalLength = -1;
      do {
          originalLength = fChildrenSet.size();
          fChildrenMap = new ConcurrentHashMap();
          Iterator i = fChildrenSet.iterator();
          while (i.hasNext()) {
              SetElement element = (SetElement)i.next();
              fChildrenMap.put(element.key,element.element);
          }
      } while (originalLength != fChildrenSet.size());
      fUseMap = true;
      // Children added to the list before the flag became visible are copied once more.
      Iterator i = fChildrenSet.iterator();
      while (i.hasNext()) {
          SetElement element = (SetElement)i.next();
          // putIfAbsent keeps any child already placed by a thread that saw the flag.
          fChildrenMap.putIfAbsent(element.key,element.element);
      }
  }
  
  private ITransactionElement goToChild(
      Object key,
      int methodHash,
      IStackElement element,
      ITransactionElementProvider pIProvider) {
    if (fUseMap) {
        ITransactionElement result = (ITransactionElement) fChildrenMap.get(key);
        // Miss: build a candidate and store it only if no other thread stored one for the key
        // first; the losing thread returns the winner's element, and its own candidate is never
        // published.
        if (result == null) {
            checkCount(pIProvider, key, methodHash, element,this);
            result = pIProvider.getElementOnStartTrace(key, methodHash, element, this);
            ITransactionElement isPresent =
                (ITransactionElement) fChildrenMap.putIfAbsent(key, result);
            if (isPresent != null) {
              return isPresent;
            } else {
              result.notifyPublished();
              return result;
            }
          } else {
            return result;
          }
    } else {
        int currentSize = fChildrenSet.size();
        // At 15 children the list is converted and the lookup restarts in map mode.
        if (currentSize >= kMaxSetSize) {
            switchToMap();
            return goToChild(key, methodHash, element, pIProvider);
        }
        for (int i = 0; i < currentSize; i++) {
            // The list can shrink between size and get when children are removed, so an index past
            // the end is skipped instead of failing the lookup.
            try {
                SetElement se = (SetElement)fChildrenSet.get(i);
                if (se.equalsObject(key))
                    return se.element;
            } catch (ArrayIndexOutOfBoundsException e) {
                // silently drop
            }
        }
        checkCount(pIProvider, key, methodHash, element,this);
        ITransactionElement result = pIProvider.getElementOnStartTrace(key, methodHash, element, this);
        SetElement newElement = new SetElement(key, result);
        // If addIfAbsent rejects the entry, the lookup is run again, which can then find the child
        // that another thread added.
        if (fChildrenSet.addIfAbsent(newElement)) {
            result.notifyPublished();
            // If the switch happened after this add, the child may have missed the copy, so it is
            // also put into the map, and an element already there takes precedence.
            if (fUseMap) {
                ITransactionElement isPresent =
                    (ITransactionElement) fChildrenMap.putIfAbsent(key, result);
                if (isPresent != null) {
                    return isPresent;
                }
            }
            return result;
        } else {
            return goToChildStartTransaction(key, methodHash, element, pIProvider);
        }
    }
  }

  public final int countChildren() {
      // The end-transaction child held by the parent class counts as one more.
      int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
    if (fUseMap) {
        return fChildrenMap.size() + sizeOfEnd;
    } else {
        return fChildrenSet.size() + sizeOfEnd;
    }
  }

  public boolean isLastInTransaction() {
    return false;
  }

  public final ITransactionElement goToChildStartTransaction(
      Object key,
      int methodHash,
      IStackElement element,
      ITransactionElementProvider pIProvider) {
    return goToChild(key, methodHash, element, pIProvider);
  }

  public final ITransactionElement goToChild(
      Object key,
      ITransactionElementProvider pIProvider) {
    return goToChild(key, 0, null, pIProvider);
  }

  public final ITransactionElement goToChild(
      Object key,
      IStackElement element,
      ITransactionElementProvider pIProvider) {
    return goToChild(key, 0, element, pIProvider);
  }

  public final void terminateTransaction(String endKey) {
    // Only the first call adds an end element; later calls do nothing, whatever endKey they pass.
    if (!isEndTrace()) {
      setEndTrace(true);
      if (fUseMap) {
          fChildrenMap.put(endKey, new EndTransactionElement(this));
      } else {
          fChildrenSet.add(new SetElement(endKey, new EndTransactionElement(this)));
      }
    }
  }

  public final boolean hasChildren() {
      if (fUseMap) return !fChildrenMap.isEmpty();
      else return !fChildrenSet.isEmpty();
    }

  public IErrorSubscriber getErrorSubscriber() {
    return null;
  }

  public IStallSubscriber getStallSubscriber() {
    return null;
  }

  public IFaultSubscriber getFaultSubscriber() {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getNextOnEndTransaction()
   */
  public ITransactionElement getNextOnEndTransaction() {
    return this;
  }

  public void notifyPublished() {
      // Throws only while assertions are enabled; otherwise the call does nothing.
      if (Assertion.isEnabled()) {
	  throw new IllegalArgumentException("this method should not be called on a Mixed Transaction Element");
      }
  }
  
  public void notifyRemoved() {
      // invalidate runs before the check, so it happens even when the exception follows.
      invalidate();
      if (Assertion.isEnabled()) {
	  throw new IllegalArgumentException("this method should not be called on a Mixed Transaction Element");
      }
  }
  

  public void offerChildrenForEdit(IChildEditor editor) {
      if (fUseMap) {
          Iterator i = fChildrenMap.entrySet().iterator();
          while (i.hasNext()) {
              Map.Entry ee = (Map.Entry) i.next();
              ITransactionElement e = (ITransactionElement) ee.getValue();
              if (editor.removeElement(e)) {
                  i.remove();
                  editor.onPostRemove(e);
              }
          }
      } else {
          // The list iterator reads a snapshot, so removing from the list inside this loop does
          // not disturb it.
          Iterator i = fChildrenSet.iterator();
          while (i.hasNext()) {
              SetElement se = (SetElement)i.next();
              ITransactionElement e = se.element;
              if (editor.removeElement(e)) {
                  fChildrenSet.remove(se);
                  editor.onPostRemove(e);
              }
          }
      }
  }

  public void offerChildrenForRead(IChildRead reader) {
      if (fUseMap) {
          Iterator i = fChildrenMap.values().iterator();
          while (i.hasNext()) {
              ITransactionElement e = (ITransactionElement) i.next();
              reader.readElement(e);
          }
      } else {
          int currentSize = fChildrenSet.size();
          for (int i = 0; i<currentSize; i++) {
              try {
                  SetElement se = (SetElement)fChildrenSet.get(i);
                  ITransactionElement e = se.element;
                  reader.readElement(e);
              } catch (ArrayIndexOutOfBoundsException e) {
                  // silently skip
              }
          }
      }
      // The end-transaction child is read last, after all stored children.
      ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
      if (e!=null) reader.readElement(e);
  }
}
