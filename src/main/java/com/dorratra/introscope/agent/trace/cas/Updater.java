package com.dorratra.introscope.agent.trace.cas;

/**
 * Template class for updating a shared element: the element is taken from the repository, updated by
 * {@link #executeUpdate}, and offered back to the repository.
 */
public abstract class Updater {
	
	private final IRepository structure;
	
	public Updater(final IRepository structure) {
		this.structure = structure;
	}
	
	/**
	 * The same element taken by get is offered back even if executeUpdate replaces its contents.
	 * If executeUpdate throws, offer is skipped and the element is not returned to the repository.
	 */
	public final void update() {
		final ISharedElement element=structure.get();
		executeUpdate(element);
		structure.offer(element);
	}
	
	/**
	 * Called by {@link #update} between taking the element from the repository and offering it back.
	 * @param element the element to update
	 */
	protected abstract void executeUpdate(ISharedElement element);
	
}
