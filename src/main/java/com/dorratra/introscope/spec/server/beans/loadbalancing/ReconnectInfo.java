/*
 * Immutable host and port of one collector endpoint; writeExternal writes them with writeUTF then
 * writeInt, and the ObjectInput constructor reads them back in that order.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Host and port of a collector to connect to, as returned by the ILoadBalancer.
 */
public class ReconnectInfo
    implements IConstructorExternalizable {
  /**
   * One shared zero-length array, usable wherever an empty list of endpoints is needed.
   */
  public static final ReconnectInfo[] kEmptyReconnectInfoArray = new ReconnectInfo[0];
  public ReconnectInfo(ObjectInput in)
    throws IOException {
    super();
    fHostName = in.readUTF();
    fPort = in.readInt();
  }
  
  public ReconnectInfo(final String host, final int port) {
    fHostName = host;
    fPort = port;
  }

  public String getReconnectHost() {
    return fHostName;
  }

  public int getReconnectPort() {
    return fPort;
  }
  
  /**
   * Formats as host@port, for example hostA@5001.
   */
  public String toString() {
    return getReconnectHost() + '@' + getReconnectPort();
  }

  public void writeExternal(ObjectOutput out)
    throws IOException {
    out.writeUTF(fHostName);
    out.writeInt(fPort);
  }

  private final String fHostName;
  private final int fPort;
}
