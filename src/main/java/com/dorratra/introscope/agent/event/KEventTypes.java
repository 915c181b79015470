package com.dorratra.introscope.agent.event;

/**
 * These constants are used as type IDs
 * eg
 * they may be used to "switch"
 * to deal with an event.
 *
 */
public interface KEventTypes {
	/**
	 * Values are compared as strings, so changing one breaks any code switching on the old text.
	 */
	public static final String kObjectCreatedEventType = "Object_Created";
	public static final String kConstructorCompletedEventType = "Constructor_Completed";
    public static final String kInstanceFieldAssignmentEventType = "Instance_Field_Assignment";
	public static final String kStaticFieldAssignmentEventType = "Static_Field_Assignment";
    public static final String kApplicationStartedEventType = "Application_Started";
	public static final String kExceptionThrownEventType = "Exception_Thrown";
	public static final String kExceptionCaughtEventType = "Exception_Caught";
}
