package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.introscope.spec.server.api.IPropertySpecifier;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.File;

/**
 *  Message Service for Properties beans.
 */
public interface IPropertyService extends IMessageService {

    /** Receive notification of any changes to properties in <code>spec</code>. The
     * <code>notificationCallback</code> will be called one or more times to report any
     * property changes.
     *
     * @param notificationCallback not <code>null</code>.
     * @throws ConnectionException If a connection error occurs
     */
    void getPropertiesAsync(IPropertySpecifier spec, PropertyNotification notificationCallback) throws ConnectionException;
	
	/** Return the current set of properties in <code>spec</code>.
	 *
	 * @throws ConnectionException If a connection error occurs
	 */
	 PropertyEvent [] getProperties(IPropertySpecifier spec) throws ConnectionException;
	/** @return Return the number of ongoing RemoteMatchers managed on behalf of this context
	 * @throws ConnectionException If a connection error occurs
	 */
	 int getNumberOfOngoingMatchers() throws ConnectionException;
	 
	 /** Convenience method to get the value of a property.
	  * @return property or <code>null</code>
	  * @throws ConnectionException If a connection error occurs
	  * @see #getProperties(IPropertySpecifier)
	  */
	 String getProperty(String group, String name) throws ConnectionException;
	 
	 /** Convenience method to get the value of a top level structure,
	  * e.g. IntroscopeEM, introscope.agent.
	  * 
	  * @return structure or <code>null</code>
	  * @throws ConnectionException If a connection error occurs
	  * @see #getProperties(IPropertySpecifier)
	  */
	 String getProperty(String structureName) throws ConnectionException;
	 
	 /** Convenience method to get the installation root directory.
	  *
	  * @throws ConnectionException If a connection error occurs
	  */
	 File getInstallationRootDirectory() throws ConnectionException;
}
