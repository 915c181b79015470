/*
 * Receives TransactionComponentData events, the type IAgent_queueEvent and addEventListener use.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface IEventListener {
	void noticeEvent(TransactionComponentData event);
}
