package com.dorratra.util.extension;

/**
 * Hands out the loaded extensions and their plug-ins by type.
 */
public interface IExtensionBroker {

    public IExtension[] IExtensionBroker_getFilteredExtensionList(String extensionTypeFilter);

    /**
     * Only plug-ins of extensions of the given extension type are searched; each plug-in must also
     * match the plug-in type.
     */
    public IPlugin[] IExtensionBroker_getFilteredPluginList(String extensionTypeFilter, String pluginTypeFilter);
}
