/*
 * Keeps a node's children as key/element entries in a CopyOnWriteArrayList, plus at most one
 * end-transaction child in the inherited atomic reference. Lookup by key scans the list by index.
 * On a miss it checks the global element limit, asks the provider for a new element with this node
 * as parent, and publishes it with addIfAbsent, retrying when another thread added first.
 * Iterating and reading present the end child together with the list entries, while editing offers
 * only the list entries for removal.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This transaction element holds its children in a copy-on-write set, plus an optional end transaction child.
 */

public abstract class APureSetTransactionElement extends AbstractTransactionElement implements ITransactionElement, IEditableTransactionElement
{

/**
 * Returns the end child first, if it is set when next is first called, and then the objects of a
 * snapshot of the list taken at construction, so later list changes are not seen.
 */
public static class PureSetIterator implements Iterator
{

  /**
   * Once true, only the snapshot is consulted, so the end child is returned at most once.
   */
  boolean hasStartedUsingSnapshotIterator = false;
  final AtomicReference fEnd;
  final Iterator snapshotIterator;

  
  PureSetIterator(CopyOnWriteArrayList set, AtomicReference end)
  {
    fEnd = end;
    this.snapshotIterator = set.iterator();
    
    
  }
  
  public boolean hasNext()
  {
    if(hasStartedUsingSnapshotIterator)
    {
      return snapshotIterator.hasNext();
    }
    
    // Before the first next the end child is read live, so one installed after construction still
    // counts.
    return fEnd.get() != null || snapshotIterator.hasNext();
  }
  
  public Object next()
  {
    if(hasStartedUsingSnapshotIterator)
    {
      return snapshotIterator.next();
    }
    
    Object o = fEnd.get();
    if(o == null)
    {
      // No end child: switch to the snapshot and let the recursive call return its first entry,
      // which throws NoSuchElementException if the snapshot is empty.
      hasStartedUsingSnapshotIterator = true;
      return next();
    } else
    {
      hasStartedUsingSnapshotIterator = true;
      return o;
    }
    
  }
  
  public void remove()
  {
  }
}


  public APureSetTransactionElement(ITransactionElement parent, boolean isStartTrace)
  {
    super(parent, isStartTrace);
    
  }

  private final CopyOnWriteArrayList fSet = new CopyOnWriteArrayList();

  
  public Iterator iterateChildren()
  {
    return new PureSetIterator(fSet, fEndTransactionChild);
  }

  public int countChildren()
  {
    // The list size and the end child are two separate reads, so under concurrent change the sum
    // may mix states; three entries plus an end child give 4.
    int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
    
    return fSet.size()+sizeOfEnd;
  }

  public boolean isLastInTransaction()
  {
    return false;
  }

  public ITransactionElement goToChild(Object key, ITransactionElementProvider provider)
  {
    // Plain lookup takes the same path as a start-trace lookup, with tracer index 0 and no stack
    // data.
    return goToChildStartTransaction(key, 0, null, provider);
  }

  public ITransactionElement goToChildStartTransaction(Object key, int tracerIndex, IStackElement data, ITransactionElementProvider provider)
  {
    // The size is read once; entries appended later are not scanned here, but addIfAbsent below
    // still sees them.
    int currentSize = fSet.size();
    for(int i=0; i < currentSize; i++)
    {
      try
      {
        SetElement se = (SetElement)fSet.get(i);
        if(!se.equalsObject(key))
        {
          continue;
        }
        return se.element;
      } catch(ArrayIndexOutOfBoundsException e)
      {
        // concurrency: the list shrank since its size was read,
        // so skip to the next index
        continue;
      }

    }

    // Throws TransactionTransitionException when the element limit is reached, before any element
    // is created.
    checkCount(provider, key, tracerIndex, data, this);
    
    ITransactionElement result = provider.getElementOnStartTrace(key, tracerIndex, data, this);
    SetElement newElement = new SetElement(key, result);
    // On success the new element is already visible to other threads when notifyPublished runs; on
    // failure it is dropped unpublished and the retry rescans the list.
    if(fSet.addIfAbsent(newElement))
    {
      result.notifyPublished();
      return result;
    } else
    {
      // concurrency: the element was added between our snapshot and now
      // therefore start over
      return goToChildStartTransaction(key, tracerIndex, data, provider);
    }
  }

  public void terminateTransaction(String endKey)
  {
    //do nothing
  }

  public boolean hasChildren()
  {
    return fSet.size() > 0 || fEndTransactionChild.get() != null;
  }

  public ITransactionElement goToChild(Object keyToNextStep, IStackElement currentData, ITransactionElementProvider elementProvider)
  {
    return goToChildStartTransaction(keyToNextStep, 0, currentData, elementProvider);
  }

  public IErrorSubscriber getErrorSubscriber()
  {
    return null;
  }

  public IStallSubscriber getStallSubscriber()
  {
    return null;
  }

  public IFaultSubscriber getFaultSubscriber()
  {
    return null;
  }


  /**
   * Ending a transaction stays on this node rather than moving up.
   */
  public ITransactionElement getNextOnEndTransaction()
  {
    return this;
  }
  
  public void offerChildrenForEdit(IChildEditor editor)
  {
    // Iterates a snapshot, so removing from fSet inside the loop does not disturb the iteration;
    // the end child is not offered for editing.
    Iterator i = fSet.iterator();
    while (i.hasNext())
    {
      SetElement se = (SetElement)i.next();
      ITransactionElement e = se.element;
      if(editor.removeElement(e))
      {
        fSet.remove(se);
        // The callback runs only after the entry is gone from the list.
        editor.onPostRemove(e);
      }
    }
  }
  
  public void offerChildrenForRead(IChildRead reader)
  {
    int currentSize = fSet.size();
    for(int i=0; i < currentSize; i++)
    {
      try
      {
        SetElement se = (SetElement)fSet.get(i);
        ITransactionElement e = se.element;
        reader.readElement(e);
      } catch(ArrayIndexOutOfBoundsException e)
      {
        // concurrency: the list shrank since its size was read
        continue;
      }

    }
    // The end child is read after the list entries, so readers see it last.
    ITransactionElement e = (ITransactionElement)fEndTransactionChild.get();
    if(e != null)
    {
      reader.readElement(e);
    }
  }
  
  
}
