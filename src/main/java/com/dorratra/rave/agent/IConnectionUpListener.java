/*
 * A callback handed a connected server, which may throw ConnectionException back to its caller.
 */
package com.dorratra.rave.agent;

import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.isengard.messageprimitives.ConnectionException;

interface IConnectionUpListener {
  void connectionUp(ConnectedServer server) throws ConnectionException;
}
