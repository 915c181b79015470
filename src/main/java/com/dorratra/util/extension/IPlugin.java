package com.dorratra.util.extension;

import com.dorratra.util.adt.IStringDictionaryReader;

/**
 * A plug-in declared in an extension's manifest: a typed, versioned entry point class.
 */
public interface IPlugin {

    /**
     * @return the label under which the plug-in's attributes are listed in the manifest.
     */
    public String IPlugin_getLabel();

    public String IPlugin_getName();

    /**
     * Compared with the filter passed to IExtension_getFilteredPluginList.
     */
    public String IPlugin_getType();

    public int IPlugin_getVersion();

    public String IPlugin_getEntryPointClassName();

    /**
     * @return the plug-in's own manifest attributes, keyed without the plug-in prefix.
     */
    public IStringDictionaryReader IPlugin_getAttributes();

    /**
     * The extension whose manifest declares this plug-in.
     */
    public IExtension IPlugin_getOwningExtension();
}
