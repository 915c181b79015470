package com.dorratra.util.extension;

/**
 * A locator that finds no extensions, for when no extension directory is configured.
 */
public final class NullExtensionLocator implements IExtensionLocator {

    /**
     * Shared by every call; an empty array has no elements to change, and the result is never
     * null.
     */
    private static final IExtensionProxy[] kNoProxies = new IExtensionProxy[0];

    public IExtensionProxy[] IExtensionLocator_locateExtensionProxies() {
        return kNoProxies;
    }
}
