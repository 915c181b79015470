package com.dorratra.util.event;

import java.util.Collection;

/**
 * Base class for Runnable instances that operate on a single element of a
 * Collection.
 */
abstract class ACollectionElementRunnable extends ACollectionRunnable {
  /**
   * The element of the collection on which this Runnable instance operates.
   */
  private final Object fElement;

  /**
   * Constructor - save the element to operate on and the Collection of which
   * that element is a member.
   * 
   * @param collection The Collection of which element is a member.
   * @param element The element being operated on.
   */
  public ACollectionElementRunnable(Collection collection, Object element) {
    // The collection is held by reference, not copied, so the element is acted on in whatever
    // state the collection has when the runnable runs.
    super(collection);
    fElement = element;
  }

  /**
   * Get the element on which this Runnable instance operates.
   * 
   * @return The element being worked on.
   */
  public Object getElement() {
    return fElement;
  }
}
