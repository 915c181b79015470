/*
 * A transaction element that also reports the element provider tied to it.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IPlaceholderElement extends ITransactionElement {

	ITransactionElementProvider getProvider();
}
