package com.dorratra.apm.spec.tess.beans.bizeventtrace;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Session details for one business event trace, serialized by hand through Externalizable rather
 * than default serialization.
 */
public class BizEventTransactionTraceSessionInfo
  implements Externalizable
{	
  /**
   * Externalizable needs a public no-arg constructor, because deserialization builds the object
   * with it and then calls readExternal.
   */
  public BizEventTransactionTraceSessionInfo()
  {
  }
  
  private long bizEventId;
  private String tranSetDefName;
  private long transSetGroupId;
  private int defectDefValue;
  private int thresholdTime;
  private int tranTraceDuration;
  private Date startTime;
  
  /**
   * @return business event ID.
   */
  public long getBizEventId()
  {
    return bizEventId;
  }
  
  /**
   * Sets business event ID
   * @param bizEventId
   */
  public void setBizEventId(long bizEventId)
  {
    this.bizEventId = bizEventId;
  }
  
  /**
   * @return Name of the transaction defect definition.
   */
  public String getTranSetDefName()
  {
    return tranSetDefName;
  }
  
  /**
   * Sets Name of the transaction defect definition.
   * @param tranSetDefName Name of the transaction defect definition.
   */
  public void setTranSetDefName(String tranSetDefName)
  {
    this.tranSetDefName = tranSetDefName;
  }
  
  /**
   * @return Transaction trace set group ID.
   */
  public long getTransSetGroupId()
  {
    return transSetGroupId;
  }
  
  /**
   * Sets transaction trace set group ID.
   * @param transSetGroupId
   */
  public void setTransSetGroupId(long transSetGroupId)
  {
    this.transSetGroupId = transSetGroupId;
  }
  
  /**
   * @return Value of the defect definition.
   */  
  public int getDefectDefValue()
  {
    return defectDefValue;
  }
  
  /**
   * Sets value of the defect definition.
   * @param defectDefValue
   */
  public void setDefectDefValue(int defectDefValue)
  {
    this.defectDefValue = defectDefValue;
  }
  
  /**
   * @return Current threshold time for the transaction trace.
   */
  public int getThresholdTime()
  {
    return thresholdTime;
  }
  
  /**
   * Sets threshold time for the transaction trace.
   * @param thresholdTime
   */
  public void setThresholdTime(int thresholdTime)
  {
    this.thresholdTime = thresholdTime;
  }
  
  /**
   * @return Duration of the transaction trace.
   */
  public int getTranTraceDuration()
  {
    return tranTraceDuration;
  }
  
  public void setTranTraceDuration(int tranTraceDuration)
  {
    this.tranTraceDuration = tranTraceDuration;
  }
  
  /**
   * @return time when transaction sessions started.
   */
  public Date getStartTime()
  {
    return startTime;
  }
  
  /**
   * Sets time when transaction sessions started.
   * @param startTime
   */
  public void setStartTime(Date startTime)
  {
    this.startTime = startTime;
  }
  
  /**
   * Fields must be read in exactly the order and types writeExternal writes them; adding, removing
   * or reordering a field breaks reading of earlier streams.
   */
  public void readExternal( ObjectInput in )
    throws IOException, ClassNotFoundException
  {
    this.bizEventId = in.readLong();
    this.tranSetDefName = in.readUTF();
    this.transSetGroupId = in.readLong();
    this.defectDefValue = in.readInt();
    this.thresholdTime = in.readInt();
    this.tranTraceDuration = in.readInt();
    // The start time travels as epoch milliseconds and is rebuilt as a new Date.
    this.startTime = new Date(in.readLong());
  }
  
  /**
   * tranSetDefName and startTime must be non-null here: writeUTF rejects null and getTime() on a
   * null startTime throws NullPointerException.
   */
  public void writeExternal( ObjectOutput out )
    throws IOException
  {
    out.writeLong(this.bizEventId);
    // writeUTF limits the encoded name to 65535 bytes and throws UTFDataFormatException beyond
    // that.
    out.writeUTF(this.tranSetDefName);
    out.writeLong(this.transSetGroupId);
    out.writeInt(this.defectDefValue);
    out.writeInt(this.thresholdTime);
    out.writeInt(this.tranTraceDuration);
    out.writeLong(this.startTime.getTime());
  }
}
