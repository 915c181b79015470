/*
 * Declares one callback through which a receiver is handed the data of one transaction component.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface IEventReceiver {
	void receiveSnapshot(TransactionComponentData componentData);
}
