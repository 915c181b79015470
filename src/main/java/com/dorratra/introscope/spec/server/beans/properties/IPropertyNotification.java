package com.dorratra.introscope.spec.server.beans.properties;

/** Callback interface for <code>getProperties</code>
 * 
 */
public interface IPropertyNotification {
    /** Hand off property changes as they occur.
     * 
     * @param events  not <code>null</code>.
     */
    void handlePropertyEvents(PropertyEvent[] events);
}
