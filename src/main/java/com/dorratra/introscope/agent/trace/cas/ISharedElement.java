package com.dorratra.introscope.agent.trace.cas;

/**
 * The idea of this type is to be able to offer and merge to shared values in a threadsafe manner.
 * A shared element, as well as the way to merge it, are defined by the implementation itself.
 * For extra info, see {@link com.dorratra.introscope.agent.trace.cas.ListSharedDataStructure}
 */
public interface ISharedElement extends IGathererElement {

	/**
	 * Returns a fresh empty instance of the same kind, used to seed or reset a repository.
	 */
	public ISharedElement getSharedElementInstance();

	/**
	 * When true, a Reader resets the repository after merging this element into its target.
	 */
	public boolean shouldBeConsumendOnRead();

}
