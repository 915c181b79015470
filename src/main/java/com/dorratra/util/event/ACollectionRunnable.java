package com.dorratra.util.event;

import java.util.Collection;

/**
 * Base class for Runnable classes whose operation depends on a Collection.
 */
abstract class ACollectionRunnable implements Runnable {
  /**
   * The Collection on which this Runnable instance applies its operation.
   */
  private final Collection fCollection;

  /**
   * Store the Collection when the Runnable instance is initialized.
   * 
   * @param collection The Collection on which this Runnable instance operates.
   */
  public ACollectionRunnable(Collection collection) {
    // Stored by reference; a runnable queued on an executor sees changes made to this collection
    // after it was built.
    fCollection = collection;
  }

  /**
   * Get the Collection on which this Runnable instance operates.
   * 
   * @return The Collection being operated on.
   */
  public Collection getCollection() {
    return fCollection;
  }
}
