package com.dorratra.util.extension;

/**
 * Finds the extensions available to a broker.
 */
public interface IExtensionLocator {

    /**
     * @return a proxy for each extension found; never null.
     */
    public IExtensionProxy[] IExtensionLocator_locateExtensionProxies();
}
