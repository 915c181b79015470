/*
 * Abstract harvest step. read takes one element from the repository and lets the subclass merge it
 * into the target element. The repository is reset only when that element asks to be consumed on
 * read, and a null element is skipped.
 */
package com.dorratra.introscope.agent.trace.cas;

public abstract class Reader {

	private final IRepository structure;

	public Reader(IRepository structure) {
		this.structure = structure;
	}

	public final void read(ISharedElement threadSafeRepository) {
		ISharedElement element = structure.get();
		if (element != null) {
			merge(threadSafeRepository, element);
			if (element.shouldBeConsumendOnRead()) {
				structure.reset();
			}
		}
	}

	protected abstract void merge(ISharedElement threadSafeRepository, ISharedElement kstruct);

}
