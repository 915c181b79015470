package com.dorratra.util.event;

import java.util.Collection;

/**
 * Runnable for adding an element to a Collection asynchronously.
 */
public class AddToCollectionRunnable extends ACollectionElementRunnable {
  /**
   * Constructor to collect the Collection and new Object to add to the
   * Collection.
   * 
   * @param collection The Collection to add to.
   * @param listener The new Object to add to the Collection.
   */
  public AddToCollectionRunnable(final Collection collection, final Object listener) {
    super(collection, listener);
  }

  /**
   * When this method is called, the element obtained when the Runnable was
   * created gets added to the Collection.
   */
  public void run() {
    // The add happens on whichever thread runs this runnable; a Vector keeps that safe against
    // concurrent reads.
    getCollection().add(getElement());
  }
}
