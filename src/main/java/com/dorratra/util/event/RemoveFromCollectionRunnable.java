package com.dorratra.util.event;

import java.util.Collection;

/**
 * A runnable which removes the specified element from the specified collection when it's run.
 */
public class RemoveFromCollectionRunnable extends ACollectionElementRunnable {

	/**
	 * The collection and element are held and used only when run() is called.
	 */
	public RemoveFromCollectionRunnable(Collection collection, Object element) {
		super(collection, element);		
	}
	
	public void run() {
		// Removes one matching element, if any; a missing element is not an error.
		getCollection().remove(getElement());
	}
}
