/*
 * Transaction tree node that keeps all of its children in one ConcurrentHashMap keyed by child
 * key. goToChildStartTransaction returns the stored child for a key or builds one through the
 * provider and stores it with putIfAbsent; the two goToChild overloads forward to it with a zero
 * method hash. PureMapIterator, also used by the mixed node, yields the end-transaction child from
 * the parent class before the map values.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class APureMapTransactionElement
    extends AbstractTransactionElement
    implements
        ITransactionElement,
        IEditableTransactionElement {

  /**
   * Constructor for APureMapTransactionElement.
   * @param parent
   * @param isStart
   */
  public APureMapTransactionElement(ITransactionElement parent,
            boolean isStart) {
      super(parent, isStart);
  }

  public Iterator iterateChildren() {
      return new PureMapIterator(fChildrenMap, fEndTransactionChild);
  }

  public int countChildren() {
      // The end child held in the parent class's reference counts as one extra.
      int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
      return fChildrenMap.size() + sizeOfEnd;
  }

  // returns the end transaction child first, if any, then the map values
  public static class PureMapIterator implements Iterator {
      /**
       * Stays false until next has been called once; until then the end child comes first.
       */
      boolean hasStartedUsingSnapshotIterator = false;
      final AtomicReference fEnd;
      final Iterator snapshotIterator;
      PureMapIterator(ConcurrentHashMap map, AtomicReference end) {
            fEnd = end;
          snapshotIterator = map.values().iterator();
      }

      public boolean hasNext() {
          if (hasStartedUsingSnapshotIterator) return snapshotIterator.hasNext();
          // Before the first next, this is true if either an end child or any map value is
          // present.
          return fEnd.get() != null || snapshotIterator.hasNext();
      }

      public Object next() {
          if (hasStartedUsingSnapshotIterator) return snapshotIterator.next();
          Object o = fEnd.get();
          // With no end child, switches to the map values and returns the first of them, which
          // throws NoSuchElementException if the map is empty.
          if (o == null) {
              hasStartedUsingSnapshotIterator = true;
              return next();
          } else {
              hasStartedUsingSnapshotIterator = true;
              return o;
          }
      }

      /**
       * Does nothing, so callers cannot remove children through this iterator.
       */
      public void remove() {
          // cannot modify
      }
  }
  
  private final ConcurrentHashMap fChildrenMap = new ConcurrentHashMap();

  public boolean isLastInTransaction() {
    return false;
  }

  public ITransactionElement goToChildStartTransaction(
      Object key,
      int methodHash,
      IStackElement element,
      ITransactionElementProvider pIProvider) {
      ITransactionElement result = (ITransactionElement) fChildrenMap.get(key);
      // Miss: checkCount runs before the provider builds a candidate; if another thread stores one
      // for the same key first, that element is returned and this candidate is neither stored nor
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
  }

  public ITransactionElement goToChild(
      Object key,
      ITransactionElementProvider pIProvider) {
      // Passes a zero method hash and no stack element.
      return goToChildStartTransaction(key, 0, null, pIProvider);
  }

  public ITransactionElement goToChild(
      Object key,
      IStackElement element,
      ITransactionElementProvider pIProvider) {
      return goToChildStartTransaction(key, 0, element, pIProvider);
  }

  public void terminateTransaction(String endKey) {
    // Only the first call stores an end element, under the given key in the children map, so it is
    // counted and iterated like any other child.
    if (!isEndTrace()) {
      setEndTrace(true);
      fChildrenMap.put(endKey, new EndTransactionElement(this));
    }
  }

  public boolean hasChildren() {
      // Also true when only the end-transaction child is set.
      return !fChildrenMap.isEmpty() || (fEndTransactionChild.get() != null);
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

  public void offerChildrenForEdit(IChildEditor editor) {
          // Iterator.remove on the entry view deletes the child from the map before onPostRemove
          // is called.
          Iterator i = fChildrenMap.entrySet().iterator();
          while (i.hasNext()) {
              Map.Entry ee = (Map.Entry) i.next();
              ITransactionElement e = (ITransactionElement) ee.getValue();
              if (editor.removeElement(e)) {
                  i.remove();
                  editor.onPostRemove(e);
              }
          }
  }

  public void offerChildrenForRead(IChildRead reader) {
          Iterator i = fChildrenMap.values().iterator();
          while (i.hasNext()) {
              ITransactionElement e = (ITransactionElement) i.next();
              reader.readElement(e);
          }
      // The end child is read after the map values.
      ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
      if (e!=null) reader.readElement(e);
  }
  
  private void clear() {
      fChildrenMap.clear();
  }

}
