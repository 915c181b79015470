package com.dorratra.introscope.extension;

/**
 * Callback used with the <code>PluginLoader</code> to allow the user of that class to handle
 * instantiated extensions.
 */
public interface IPluginLoaderCallback {
  /**
   * Called by the <code>PluginLoader</code> with each extension it instantiates.
   * @param extensionPoint    the extension point the extension was instantiated for
   * @param extensionInstance the instance of the extension that was instantiated
   */
  void onExtensionFound( final java.lang.Object extensionPoint,
                         final java.lang.Object extensionInstance );
}
