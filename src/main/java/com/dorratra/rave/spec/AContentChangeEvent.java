/*
 * Pairs a piece of content with a summary of how it changed, and builds one event per change kind
 * through three static factories. Addition and modification events keep the content and pass the
 * content's own summary into the event summary. Deletion events keep no content and a summary
 * without a content summary. Every timestamp, name, type and data source query is answered by the
 * event summary, so it must be set before any of those getters runs. The event is written and read
 * as two objects, content then summary.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Summary information about a change that has occurred for a specific content managed by Change Detection.
 */
public abstract class AContentChangeEvent implements IContentChangeEvent, Externalizable {
  private static final long serialVersionUID = 1L;

  /**
   * Null for deletion events; equals treats two null contents as matching.
   */
  private IContent fContent;

  private IContentChangeEventSummary fContentChangeEventSummary;

  /**
   * Externalizable needs a public no-arg constructor; both fields stay null until readExternal
   * fills them.
   */
  public AContentChangeEvent () {
  }

  private AContentChangeEvent (IContent content, IContentChangeEventSummary contentChangeEventSummary) {
    fContentChangeEventSummary = contentChangeEventSummary;
    fContent = content;
  }

  /**
   * The values the content returns at this moment are stored in the summary, and the resource type
   * is the content's runtime class.
   */
  public static IContentChangeEvent getAdditionChangeEvent (long changeDetectionTime, IContent content) {
    return new ContentAddEvent(changeDetectionTime, content, content.getResourceName(), content.getClass(),
      content.getResourceOwner(), content.getDataSourceInstance());
  }

  public static IContentChangeEvent getModificationChangeEvent (long changeDetectionTime, IContent content) {
    return new ContentModifyEvent(changeDetectionTime, content, content.getResourceName(), content.getClass(),
      content.getResourceOwner(), content.getDataSourceInstance());
  }

  /**
   * No content is passed, so the identifying fields come from the caller and the resulting event
   * holds null content.
   */
  public static IContentChangeEvent getDeletionChangeEvent (long changeDetectionTime, IDataSourceInstance dataSourceInstance,
                                                            String resourceName, String resourceOwner, Class resourceType) {
    return new ContentDeleteEvent(changeDetectionTime, resourceName, resourceType, resourceOwner, dataSourceInstance);
  }

  @Override
  public IContentChangeEventSummary getContentChangeEventSummary () {
    return fContentChangeEventSummary;
  }

  @Override
  public long getDetectionTimestamp () {
    return fContentChangeEventSummary.getDetectionTimestamp();
  }

  @Override
  public long getChangeTimestamp () {
    return fContentChangeEventSummary.getChangeTimestamp();
  }

  @Override
  public boolean isChangeTimestampAvailable () {
    return fContentChangeEventSummary.isChangeTimestampAvailable();
  }

  @Override
  public IContent getContent () {
    return fContent;
  }

  /**
   * Delegates to the stored content with this event's detection time, so it needs an addition or
   * modification event; deletion events hold no content.
   */
  @Override
  public IContentChange getChange (IContent priorContent) throws InvalidContent {
    return fContent.getChange(getDetectionTimestamp(), priorContent);
  }

  @Override
  public String getResourceName () {
    return fContentChangeEventSummary.getResourceName();
  }

  @Override
  public Class getResourceType () {
    return fContentChangeEventSummary.getResourceType();
  }

  @Override
  public IDataSourceInstance getDataSourceInstance () {
    return fContentChangeEventSummary.getDataSourceInstance();
  }

  /**
   * The base class answers false for all three kinds; each private subclass overrides exactly one
   * of them to return true.
   */
  @Override
  public boolean isDeletionEvent () {
    return false;
  }

  @Override
  public boolean isModificationEvent () {
    return false;
  }

  @Override
  public boolean isAdditionEvent () {
    return false;
  }

  /**
   * Events are equal only when they have the same concrete class and equal summaries, and either
   * the same content reference (including both null) or equal content.
   */
  public boolean equals (Object o) {

    if (o == this) {
      return true;
    }

    if (o.getClass() == getClass()) {
      AContentChangeEvent otherContentChangeEvent = (AContentChangeEvent) o;
      if (otherContentChangeEvent.fContentChangeEventSummary.equals(fContentChangeEventSummary) &&
        (((otherContentChangeEvent.fContent == fContent) ||
          ((otherContentChangeEvent.fContent != null) && (otherContentChangeEvent.fContent.equals(fContent)))))) {
        return true;
      }
    }

    return false;
  }

  @Override
  public int hashCode () {
    return HashCodeUtils.accumulateHashCode(fContentChangeEventSummary.hashCode(), fContent);
  }

  @Override
  public String toString () {
    return fContentChangeEventSummary.toString();
  }

  @Override
  public void writeExternal (ObjectOutput o) throws IOException {
    // readExternal reads in this same order, content first, so the two methods must change
    // together.
    o.writeObject (fContent);
    o.writeObject (fContentChangeEventSummary);
  }

  @Override
  public void readExternal (ObjectInput i) throws ClassNotFoundException, IOException {
    fContent = (IContent) i.readObject();
    fContentChangeEventSummary = (IContentChangeEventSummary) i.readObject();
  }

  /**
   * The private nested subclasses are created only through the outer factories or by
   * deserialization, which uses their public no-arg constructors.
   */
  private static class ContentAddEvent extends AContentChangeEvent {
    private static final long serialVersionUID = 1L;

    public ContentAddEvent () {
    }

    private ContentAddEvent (long changeDetectionTime, IContent content, String resourceName,
                            Class resourceType, String resourceOwner, IDataSourceInstance dataSourceInstance) {
      super(content, new AContentChangeEventSummary.ContentAddEventSummary(changeDetectionTime, resourceName, resourceType,
        resourceOwner, dataSourceInstance, content.getContentSummary()));
    }

    @Override
    public boolean isAdditionEvent () {
      return true;
    }
  }

  private static class ContentModifyEvent extends AContentChangeEvent {
    private static final long serialVersionUID = 1L;

    public ContentModifyEvent () {
    }

    private ContentModifyEvent (long changeDetectionTime, IContent content, String resourceName,
                               Class resourceType, String resourceOwner, IDataSourceInstance dataSourceInstance) {
      super(content, new AContentChangeEventSummary.ContentModifyEventSummary(changeDetectionTime, resourceName, resourceType, resourceOwner,
        dataSourceInstance, content.getContentSummary()));
    }

    @Override
    public boolean isModificationEvent () {
      return true;
    }
  }

  private static class ContentDeleteEvent extends AContentChangeEvent {
    private static final long serialVersionUID = 1L;

    public ContentDeleteEvent () {
    }

    private ContentDeleteEvent (long changeDetectionTime, String resourceName, Class resourceType,
                                String resourceOwner, IDataSourceInstance dataSourceInstance) {
      super(null, new AContentChangeEventSummary.ContentDeleteEventSummary(changeDetectionTime, resourceName, resourceType, resourceOwner, dataSourceInstance));
    }

    @Override
    public boolean isDeletionEvent () {
      return true;
    }
  }
}
