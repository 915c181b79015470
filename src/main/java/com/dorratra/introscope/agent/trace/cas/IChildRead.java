/*
 * Callback that receives one transaction element per readElement call.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IChildRead
{

	public void readElement(ITransactionElement element) ;
  
}
