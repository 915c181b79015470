/*
 * Callback that decides per child whether to remove it, then hears of each removal.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IChildEditor
{
	public boolean removeElement(ITransactionElement element);

	public void onPostRemove(ITransactionElement element);
}
