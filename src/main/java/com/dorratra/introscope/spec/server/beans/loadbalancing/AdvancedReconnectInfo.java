/*
 * Carries a load balancer's answer to an agent: an ordered list of collector endpoints, a
 * timestamp and a bit field of flags (from a MoM, stay connected, allow data send). It travels
 * through IConstructorExternalizable, where writeExternal writes and the ObjectInput constructor
 * reads the same fields in the same order. Public construction goes through the five-argument
 * constructor, which chains through private ones that first copy the list and then set each flag
 * in turn.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link ReconnectInfo} provides a host, port combination which can be used for reconnecting. 
 * This class holds a list of them together with flags that provide extra information.
 */
public class AdvancedReconnectInfo
    implements IConstructorExternalizable {
  /**
   * Read order must match writeExternal: flags int, timestamp long, count int, then count
   * ReconnectInfo objects.
   */
  public AdvancedReconnectInfo(ObjectInput in)
    throws IOException {
    super();
    fFlags = in.readInt();
    fTimestamp = in.readLong();
    
    int count = in.readInt();
    // A negative count is rejected as corrupt input rather than treated as an empty list.
    if (count < 0) {
      throw new IOException("Invalid collector count: " + count);
    }
    List collectors = new ArrayList();
    // If a ReconnectInfo class cannot be resolved, reading stops and the array keeps only the
    // entries read before that point.
    try {
      for(int i = 0; i < count; i++) {
        collectors.add((ReconnectInfo) in.readObject());
      }
    }
    catch(ClassNotFoundException failedNoOp) {
      // ignore

    }
    // For example, a count of 3 with a failure on the second read leaves an array of length 1.
    fCollectorList = (ReconnectInfo[]) collectors.toArray(new ReconnectInfo[collectors.size()]);
  }
  
  public void writeExternal(ObjectOutput out)
    throws IOException {
    out.writeInt(fFlags);
    out.writeLong(fTimestamp);
    // Relies on fCollectorList being non-null, which every constructor ensures.
    out.writeInt(fCollectorList.length);
    for(int i = 0; i < fCollectorList.length; i++) {
      out.writeObject(fCollectorList[i]);
    }
  }
  
  public void setIsMom( final boolean isMom ) {
    setBit( isMom, kThisComesFromAMom );
  }

  public boolean getIsMom() {
    return (fFlags & kThisComesFromAMom) != 0;
  }
  
  public void setStayConnected( final boolean treatMeNice ) {
    setBit( treatMeNice, kStayConnected );
  }

  public boolean getStayConnected() {
    return (fFlags & kStayConnected) != 0;
  }

  public void setAllowSend(final boolean allow) {
    setBit( allow, kAllowDataSend );
  }
  
  public boolean getAllowSend() {
    return (fFlags & kAllowDataSend) != 0;
  }

  /**
   * An out-of-range index returns null instead of throwing.
   */
  public ReconnectInfo getConnection( int index ) {
    if (fCollectorList != null &&
       (index >= 0) &&
       (index < fCollectorList.length) ) {
      return fCollectorList[index];
    }
    return null;
  }
  
  public int getNumConnections() {
    return fCollectorList.length;
  }
  
  /**
   * Sets or clears one flag without touching the others; for example, fFlags 0x5 with
   * setBit(false, 0x4) gives 0x1.
   */
  private void setBit( final boolean flag, final int newBit ) {
    if (flag) {
      fFlags |= newBit;
    } else {
      fFlags &= ~newBit;
    }
  }
  
  public String toString() {
    StringBuffer info = new StringBuffer();
    info.append("{");
    // Each entry is followed by ", ", so two collectors give {a@1, b@2, } and none gives {}.
    for (int i = 0; i < fCollectorList.length; i++) {
      ReconnectInfo collector = fCollectorList[i];
      info.append(collector.toString());
      info.append(", ");
    }
    info.append("}");
    return info.toString();
  }
  
  public long getTimestamp() {
    return fTimestamp;
  }
  
  /**
   * Returns the held array itself, not a copy, so changes made by the caller show in this object.
   */
  public ReconnectInfo[] getReconnectInfos() {
    return fCollectorList;
  }
  
  // --- Private functions
  // ------------------

  /**
   * Creates a new response object based on the collector connection information. 
   * The allow send flag is set; the other flags are cleared.
   */
  private AdvancedReconnectInfo(final ReconnectInfo[] collectorList,
                                final long timeStamp) {
    super();
    // The copy is shallow: the ReconnectInfo elements are shared, but later changes to the
    // caller's array do not affect this object.
    fCollectorList = new ReconnectInfo[collectorList.length]; // We make a copy
    System.arraycopy(collectorList,0,fCollectorList,0,collectorList.length);
    // Starting value for the chained constructors; allow send stays on until the public
    // constructor applies allowSend.
    fFlags = kAllowDataSend;
    fTimestamp = timeStamp;
  }

  private AdvancedReconnectInfo(final ReconnectInfo[] collectorList,
                               final boolean isMoM,
                               final long timeStamp) {
    this(collectorList, timeStamp);
    setIsMom( isMoM );
  }
                               
  private AdvancedReconnectInfo(final ReconnectInfo[] collectorList,
                                final boolean isMoM,
                                final boolean stayConnected,
                                final long timeStamp) {
    this(collectorList, isMoM, timeStamp);
    setStayConnected( stayConnected );
  }

  /**
   * Creates a new response object based on the collector connection information. 
   * Allow send is set to the "allowSend" flag.  
   */
  public AdvancedReconnectInfo(final ReconnectInfo[] collectorList,
                               final boolean isMoM,
                               final boolean stayConnected,
                               final boolean allowSend,
                               final long timeStamp) {
    // Example: isMoM true, stayConnected false, allowSend false takes fFlags through 0x4, 0x5,
    // 0x5, then 0x1.
    this(collectorList, isMoM, stayConnected, timeStamp);
    setAllowSend( allowSend );
  }

  // --- Ivars
  // -----
  private int fFlags;
  /**
   * Order is kept as given; getConnection indexes into it.
   */
  private ReconnectInfo[] fCollectorList;
  private long fTimestamp;

  // Flag bits
  private static final int kThisComesFromAMom = 0x1;
  /**
   * Each flag is a distinct bit, so all three can be held in fFlags at once.
   */
  private static final int kStayConnected     = 0x2;
  private static final int kAllowDataSend     = 0x4; 
}
