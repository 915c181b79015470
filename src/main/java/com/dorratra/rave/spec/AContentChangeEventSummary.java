/*
 * Holds the facts of one detected change: detection time, resource name, type, owner, data source
 * and, except for deletions, the content summary. Each change kind has one nested subclass, which
 * sets its kind flag, formats its toString and tests a change-type bit mask. Change timestamps
 * come from the content summary when it has one and otherwise fall back to the detection time. The
 * externalized form carries a String marker, so readExternal can also read an older form that had
 * no owner.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;

/**
 * Summary information about a change that has occurred for a specific content managed by Change Detection.
 *
 */
abstract class AContentChangeEventSummary implements IContentChangeEventSummary, Externalizable {
  
  private long changeDetectionTime;
  private String resourceName;
  private Class resourceType;
  private IDataSourceInstance dataSourceInstance;
  /**
   * Null for deletion summaries; the getters that read it check isDeletionEvent first.
   */
  private IContentSummary contentSummary;
  /**
   * Set to an empty string when read from the older serialized form.
   */
  private String resourceOwner;
  private static final long serialVersionUID = 1L;

  public AContentChangeEventSummary () {
  }

  AContentChangeEventSummary (long changeDetectionTime, String resourceName,
                              Class resourceType, String resourceOwner, IDataSourceInstance dataSourceInstance,
                              IContentSummary contentSummary) {
    this.changeDetectionTime = changeDetectionTime;
    this.resourceName = resourceName;
    this.resourceType = resourceType;
    this.resourceOwner = resourceOwner;
    this.dataSourceInstance = dataSourceInstance;
    this.contentSummary = contentSummary;
  }

  @Override
  public void writeExternal (ObjectOutput o) throws IOException {
    // Field order here is the wire format, and writeUTF requires resourceName to be non-null. The
    // String marker sits between the type and the owner and must stay a String for readExternal's
    // format test.
    o.writeLong(changeDetectionTime);
    o.writeUTF(resourceName);
    o.writeObject(resourceType);
    o.writeObject("AContentChangeEventSummary_8.0");
    o.writeObject(this.resourceOwner);
    o.writeObject(dataSourceInstance);
    o.writeObject(contentSummary);
  }

  @Override
  public void readExternal (ObjectInput i) throws IOException, ClassNotFoundException {
    changeDetectionTime = i.readLong();
    resourceName = i.readUTF();
    resourceType = (Class) i.readObject();

    // In the current form this slot holds the marker, which is discarded, and the owner follows
    // it. In the older form the slot held the data source instance, so the stream there read time,
    // name, type, data source, content summary.
    Object ownerOrDSInst = i.readObject();
    if(ownerOrDSInst instanceof String) {
        resourceOwner = (String) i.readObject();
        dataSourceInstance = (IDataSourceInstance) i.readObject();
    }
    else { // older format without a version marker and resource owner
        resourceOwner = "";   
        dataSourceInstance = (IDataSourceInstance) ownerOrDSInst;
    }    
    
    contentSummary = (IContentSummary) i.readObject();
  }

  @Override
  public long getDetectionTimestamp () {
    return changeDetectionTime;
  }

  @Override
  public boolean isChangeTimestampAvailable () {
    // Deletions have no content summary, so they never report a change timestamp; a content
    // summary value of -1 also means none.
    if (isDeletionEvent()) {
      return false;
    }
    else {
      return contentSummary.getChangeTimestamp() != -1L;
    }
  }

  @Override
  public long getChangeTimestamp () {
    // For example, a modification whose content summary reports -1 returns changeDetectionTime, as
    // does every deletion, while a summary reporting 1200 returns 1200.
    if (!isDeletionEvent()) {
      long timestamp = contentSummary.getChangeTimestamp();
      if (timestamp != -1L) {
        return timestamp;
      }
    }
    // This timestamp is the closest approximation we can provide
    return changeDetectionTime;
  }

  @Override
  public IContentSummary getContentSummary () {
    return contentSummary;
  }

  @Override
  public String getResourceName () {
    return resourceName;
  }

  @Override
  public Class getResourceType () {
    return resourceType;
  }

  @Override
  public String getResourceOwner () {
    return resourceOwner;
  }

  @Override
  public IDataSourceInstance getDataSourceInstance () {
    return dataSourceInstance;
  }
  
  @Override
  public boolean equals (Object o) {
    // Compares name, detection time, data source and content summary, the last null-safely. The
    // same concrete class is required, so an addition never equals a deletion with the same
    // fields.
    if (o.getClass() == getClass()) {
      AContentChangeEventSummary otherContentChangeEventSummary = (AContentChangeEventSummary) o;
      if (otherContentChangeEventSummary.resourceName.equals(resourceName) &&
        (otherContentChangeEventSummary.changeDetectionTime == changeDetectionTime) &&
        (otherContentChangeEventSummary.dataSourceInstance.equals(dataSourceInstance)) &&
        (((otherContentChangeEventSummary.contentSummary == contentSummary) ||
          ((otherContentChangeEventSummary.contentSummary != null) && (otherContentChangeEventSummary.contentSummary.equals(contentSummary)))))) {
        return true;
      }
    }

    return false;
  }

  @Override
  public int hashCode () {
    // Combines name, data source, resource type and detection time; owner and content summary are
    // left out.
    int code = HashCodeUtils.accumulateHashCode(resourceName.hashCode(), dataSourceInstance);
    code = HashCodeUtils.accumulateHashCode(code, resourceType.hashCode());
    code = HashCodeUtils.accumulateHashCode(code, changeDetectionTime);
    return code;
  }

  @SuppressWarnings("unused")
  private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }
 
  @Override
  public boolean isDeletionEvent() {
    return false;
  }

  @Override
  public boolean isModificationEvent() {
    return false;
  }

  @Override
  public boolean isAdditionEvent() {
    return false;
  }

  @Override
  public abstract String toString();

  /**
   * Only package code can build a summary with data; the public no-arg constructor exists for
   * deserialization, which then calls readExternal.
   */
  static class ContentAddEventSummary extends AContentChangeEventSummary {
    private static final long serialVersionUID = 1L;

    public ContentAddEventSummary() {}

    ContentAddEventSummary (long changeDetectionTime, String resourceName,
                            Class resourceType, String resourceOwner, IDataSourceInstance dataSourceInstance, IContentSummary contentSummary) {
      super (changeDetectionTime, resourceName, resourceType, resourceOwner, dataSourceInstance, contentSummary);
    }

    @Override
    public boolean isAdditionEvent () {
      return true;
    }

    @Override
    public String toString() {
      return "Addition of resource " + super.resourceName + " / " +
        super.dataSourceInstance + " at " + super.changeDetectionTime;
    }

    /**
     * True when the mask has the addition bit set; a mask combining several kinds matches each
     * kind it includes.
     */
    public boolean changeTypeMatches(int changeTypeMask) {
      return (changeTypeMask & kAddition) > 0;
    }    
  }

  static class ContentModifyEventSummary extends AContentChangeEventSummary {
    private static final long serialVersionUID = 1L;

    public ContentModifyEventSummary() { }

    ContentModifyEventSummary (long changeDetectionTime, String resourceName,
                               Class resourceType, String resourceOwner, IDataSourceInstance dataSourceInstance, IContentSummary contentSummary) {
      super (changeDetectionTime, resourceName, resourceType, resourceOwner, dataSourceInstance, contentSummary);
    }

    @Override
    public boolean isModificationEvent () {
      return true;
    }

    @Override
    public String toString() {
      return "Modification of resource " + super.resourceName + " / " + super.dataSourceInstance +
        " at " + super.changeDetectionTime;
    }

    public boolean changeTypeMatches(int changeTypeMask) {
       return (changeTypeMask & kModification) > 0;
    }
  }

  /**
   * Passes a null content summary, which isChangeTimestampAvailable and getChangeTimestamp avoid
   * reading.
   */
  static class ContentDeleteEventSummary extends AContentChangeEventSummary {
    private static final long serialVersionUID = 1L;

    public ContentDeleteEventSummary() { }

    ContentDeleteEventSummary (long changeDetectionTime, String resourceName,
                               Class resourceType, String resourceOwner, IDataSourceInstance dataSourceInstance) {
      super (changeDetectionTime, resourceName, resourceType, resourceOwner, dataSourceInstance, null);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDeletionEvent () {
      return true;
    }

    @Override
    public String toString() {
      return "Deletion of resource " + super.resourceName + " / " + super.dataSourceInstance +
        " at " + super.changeDetectionTime;
    }

    public boolean changeTypeMatches(int changeTypeMask) {
      return (changeTypeMask & kDeletion) > 0;
    }
  }
}
