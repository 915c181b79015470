package com.dorratra.soaextension.tibcoems.agent.encryption;

/**
 * The password encryption shared by the config wizards, under the name this package uses.
 */
public class CommonEncryptionProvider extends com.dorratra.agentconfig.CommonEncryptionProvider {
}
