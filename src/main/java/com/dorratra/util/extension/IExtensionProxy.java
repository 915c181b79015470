package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.topologicalsort.ITopologicalSortNode;

/**
 * A located, not yet loaded extension. The broker sorts proxies by their dependencies and then
 * creates the extensions in that order.
 */
public interface IExtensionProxy extends ITopologicalSortNode {

    public String IExtensionProxy_getName();

    public String IExtensionProxy_getType();

    /**
     * Matched against the names of other proxies when the broker sorts, so those extensions are
     * created before this one.
     */
    public String[] IExtensionProxy_getDependencies();

    /**
     * Loads the extension with its class loader on the given parent.
     */
    public IExtension IExtensionProxy_newInstance(IModuleFeedbackChannel feedback, ClassLoader parentClassLoader) throws InvalidExtensionException;
}
