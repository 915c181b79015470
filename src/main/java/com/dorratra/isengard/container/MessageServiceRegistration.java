/*
 * Holds the settings that one message service registration needs; the registry hands it to
 * RegisteredMessageService.registerMessageService. Every field except the hub-name flag is fixed
 * at construction, and that flag starts false and can be changed later through its setter.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * What registering a message service needs: the handler, its interface, the location relative to
 * "/service/&lt;interface name&gt;" (null for none), the security groups (null for all), whether it
 * is grouped and whether the hub name goes in front of the location.
 */
public class MessageServiceRegistration {
    private final IMessageService fHandler;
    private final Class fInterfaceClass;
    private final String fRelativeServiceName;
    private final String[] fSecurityGroups;
    private final boolean fGrouped;
    /**
     * Not final and set by no constructor, so it starts false; it is the only setting that can
     * change after construction.
     */
    private boolean fPrependHubNameToRelativeServiceName;

    public MessageServiceRegistration(IMessageService handler, Class interfaceClass, String relativeServiceName,
                                      String[] securityGroups) {
        // Without the grouped flag the registration is ungrouped.
        this(handler, interfaceClass, relativeServiceName, securityGroups, false);
    }

    public MessageServiceRegistration(IMessageService handler, Class interfaceClass, String relativeServiceName,
                                      String[] securityGroups, boolean isGrouped) {
        fHandler = handler;
        fInterfaceClass = interfaceClass;
        fRelativeServiceName = relativeServiceName;
        fSecurityGroups = securityGroups;
        fGrouped = isGrouped;
    }

    public MessageServiceRegistration(IMessageService handler, Class interfaceClass, String[] securityGroups,
                                      boolean isGrouped) {
        // Passes null as the relative name, so nothing is appended to the interface's location.
        this(handler, interfaceClass, null, securityGroups, isGrouped);
    }

    public IMessageService getHandler() {
        return fHandler;
    }

    public Class getInterfaceClass() {
        return fInterfaceClass;
    }

    public String getRelativeServiceName() {
        return fRelativeServiceName;
    }

    /**
     * Returns the array given to the constructor itself, so a caller's later changes to it show
     * here.
     */
    public String[] getSecurityGroups() {
        return fSecurityGroups;
    }

    public boolean isGrouped() {
        return fGrouped;
    }

    public boolean isPrependHubNameToRelativeServiceName() {
        return fPrependHubNameToRelativeServiceName;
    }

    public void setPrependHubNameToRelativeServiceName(boolean prepend) {
        fPrependHubNameToRelativeServiceName = prepend;
    }
}
