/*
 * Holds one incident as a mutable bean: each of its fourteen private fields has a plain setter and
 * getter with no checks. IBizEventsLibrary returns arrays of these for the open incidents and for
 * those modified after a date.
 */
package com.dorratra.apm.spec.tess.beans.bizevents;

import java.util.Date;

/**
 * No constructor is declared, so the implicit no-argument one leaves numeric fields at 0 and Date
 * and String fields null until a setter runs. A caller therefore cannot tell an id that was never
 * set from an id of 0.
 */
public class Incident
{
  private long id;
  private Date startDate;
  private Date triggerDate;
  private Date lastModified;
  private Date closeDate;
  private String name;
  private String cause;
  /**
   * Typed as short, so setDefectType takes only values from -32768 to 32767. A caller holding an
   * int must cast it, and the cast wraps any value outside that range.
   */
  private short defectType;
  private String defectName;
  private String severity;
  private long transactionId;
  private int status;
  private long numberOfDefects;
  private String assignee;

  public void setId(long id)
  {
    this.id = id;
  }

  public long getId()
  {
    return id;
  }

  /**
   * The Date setters store the caller's object itself, not a copy, and the getters hand out that
   * same object. A later change made to the Date through any of those references shows up in this
   * incident.
   */
  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setTriggerDate(Date triggerDate)
  {
    this.triggerDate = triggerDate;
  }

  public Date getTriggerDate()
  {
    return triggerDate;
  }

  public void setLastModified(Date lastModified)
  {
    this.lastModified = lastModified;
  }

  public Date getLastModified()
  {
    return lastModified;
  }

  public void setCloseDate(Date closeDate)
  {
    this.closeDate = closeDate;
  }

  public Date getCloseDate()
  {
    return closeDate;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setCause(String cause)
  {
    this.cause = cause;
  }

  public String getCause()
  {
    return cause;
  }

  public void setDefectType(short defectType)
  {
    this.defectType = defectType;
  }

  public short getDefectType()
  {
    return defectType;
  }

  public void setDefectName(String defectName)
  {
    this.defectName = defectName;
  }

  public String getDefectName()
  {
    return defectName;
  }

  public void setSeverity(String severity)
  {
    this.severity = severity;
  }

  public String getSeverity()
  {
    return severity;
  }

  public void setTransactionId(long transactionId)
  {
    this.transactionId = transactionId;
  }

  public long getTransactionId()
  {
    return transactionId;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public int getStatus()
  {
    return status;
  }

  public void setNumberOfDefects(long numberOfDefects)
  {
    this.numberOfDefects = numberOfDefects;
  }

  public long getNumberOfDefects()
  {
    return numberOfDefects;
  }

  public void setAssignee(String assignee)
  {
    this.assignee = assignee;
  }

  public String getAssignee()
  {
    return assignee;
  }
}
