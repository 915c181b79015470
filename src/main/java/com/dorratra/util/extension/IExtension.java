package com.dorratra.util.extension;

import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.topologicalsort.ITopologicalSortNode;

/**
 * A loaded extension: a named, typed unit with its own class loader and plug-ins. Extensions are
 * sorted by their dependencies on other extensions.
 */
public interface IExtension extends ITopologicalSortNode {

    /**
     * The value other extensions list in IExtension_getDependencies to depend on this one.
     */
    public String IExtension_getName();

    public String IExtension_getType();

    public int IExtension_getVersion();

    /**
     * @return where the extension was loaded from, e.g. the path of its jar.
     */
    public String IExtension_getSource();

    /**
     * Compare it only as the whole string it is.
     */
    public String IExtension_getClassloaderKey();

    /**
     * @return the names of the extensions this one depends on.
     */
    public String[] IExtension_getDependencies();

    public IStringDictionaryReader IExtension_getAttributes();

    /**
     * Meaningful once IExtension_setParentClassLoader has built the loader on its parent.
     */
    public ClassLoader IExtension_getClassLoader();

    /**
     * Builds the extension's class loader on the given parent.
     */
    public void IExtension_setParentClassLoader(ClassLoader parentClassLoader) throws InvalidExtensionException;

    /**
     * @return the plug-ins of the given type.
     */
    public IPlugin[] IExtension_getFilteredPluginList(String pluginTypeFilter);

    /**
     * @return a localizer over the extension's own bundles that falls back to the given one.
     */
    public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback);
}
