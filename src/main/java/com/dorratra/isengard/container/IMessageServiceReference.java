package com.dorratra.isengard.container;

/**
 * A registered message service; unregistering removes it from the registry and closes it.
 */
public interface IMessageServiceReference {
    /**
     * Afterwards, later connections no longer register the service.
     */
    void unregister();
}
