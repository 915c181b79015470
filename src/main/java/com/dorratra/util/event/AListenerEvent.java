package com.dorratra.util.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is a base class for implementing specific events. Events possess a code
 * that is dependent on the listener interface that the object supports.
 */
public abstract class AListenerEvent {
  /**
   * Common declaration of serialVersionUID for each AKListenerBasketEvent
   * generation.
   */
  private static final long serialVersionUID = -3128961452652695439L;

  /**
   * Serial number of this event. Listeners may use this number to ignore events
   * they are processing that would duplicate ones previously handled.
   */
  private final transient int fSerialNumber;

  /**
   * ID associated with the listener support class for this event.
   */
  private int fClassID;

  /**
   * ID associated with this particular subclass. Values for this field are
   * specific to the class identified by {classID} which is the <i>context</i>
   * of the ID value.
   */
  private int fEventID;

  /**
   * Unit-of-work identifier for matching up with other events.
   */
  private transient EventMarker fEventMarker;

  /**
   * Constructor that takes a <i>classID</i> and an <i>ID</i> identifier to
   * distinguish what kind of transaction it was that caused the broadcast.
   * 
   * @param serialNumber The unique serial number for this event.
   * @param classID  Class- or interface- id value.
   * @param  eventID     Event id.
   */
  protected AListenerEvent(final int serialNumber, final int classID, final int eventID) {
    // The serial number is transient and not written by writeExternal, so a re-read event keeps
    // the serial number given to its constructor.
    fSerialNumber = serialNumber;
    fClassID = classID;
    fEventID = eventID;
    // Only setEventMarker assigns the marker, and its assertion allows that once per event.
    fEventMarker = null; // To be initialized later by an EventMarker instance.
  }

  /**
   * Class ID not specified.
   * 
   * @param serialNumber The event serial number.
   */
  protected AListenerEvent(final int serialNumber) {
    // -1 marks both the class ID and the event ID as unspecified.
    this(serialNumber, -1, -1);
  }

  /**
   * Get the event's serial number for unique identification.
   * 
   * @return The event's serial number.
   */
  public int getSerialNumber() {
    return fSerialNumber;
  }

  /**
   * Class/interface ID key for this event.
   * 
   * @return the class/interface ID key for this event.
   */
  public int getClassID() {
    return fClassID;
  }

  /**
   * The event ID key associated with this event.
   * 
   * @return the event ID key associated with this event.
   */
  public int getEventID() {
    return fEventID;
  }

  /**
   * Get the EventMarker instance for which this AListenerEvent is registered.
   * 
   * @return The EventMarker to which this event is registered. This value
   *         should never be null because all events MUST be registered to an
   *         EventMarker.
   */
  public EventMarker getEventMarker() {
    // With assertions off this returns null for an event that was never registered.
    assert fEventMarker != null;
    return fEventMarker;
  }

  /**
   * Register this event with an EventMarker. This method should be called
   * <i>only</i> from the EventMarker class.
   * 
   * @param eventMarker The EventMarker instance to register this event to. This
   *          must not be null.
   */
  void setEventMarker(EventMarker eventMarker) {
    // A second registration trips this assertion; with assertions off the later marker silently
    // replaces the first.
    assert fEventMarker == null;
    fEventMarker = eventMarker;
  }

  /**
   * Get a string identifying this event object.
   * 
   * @return An identifying string from the serial number, classID and eventID.
   */
  public String toString() {
    return new StringBuffer("AListenerEvent: serial: ").append(fSerialNumber).append(" classID: ").append(fClassID)
      .append(" id: ").append(fEventID).toString();
  }

  /**
   * Indicate that this event is being externalized for some kind of
   * persistence.
   * <p>
   * Note that the externalized form of an event does <i>not</i> include the
   * {EventMarker reference}.
   * 
   * @param out The ObjectOutput instance for writing the external form of this
   *          object to persistent storage.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Only the two IDs are written, in this order; readExternal must read them back in the same
    // order.
    out.writeInt(fClassID);
    out.writeInt(fEventID);
  }

  /**
   * Read/re-create an object from persistent storage.
   * <p>
   * Note that the externalized form of an event does <i>not</i> include the
   * {EventMarker reference}, so that must be filled in separately.
   * 
   * @param in The external storage for creating a copy of the object.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The event marker and serial number are not restored here and keep their current values.
    fClassID = in.readInt();
    fEventID = in.readInt();
  }
}
