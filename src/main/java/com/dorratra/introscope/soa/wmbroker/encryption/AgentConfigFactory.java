package com.dorratra.introscope.soa.wmbroker.encryption;

import com.dorratra.agentconfig.CommonEncryptionProvider;

/**
 * Decrypts the encrypted values of the broker monitor's properties, such as the SSL password, through the
 * shared encryption provider.
 */
public class AgentConfigFactory {

	/**
	 * Created when the class loads and shared by every caller, together with its one provider.
	 */
	private static final AgentConfigFactory factory = new AgentConfigFactory();
	private final CommonEncryptionProvider encryptionProvider = new CommonEncryptionProvider();

	public static AgentConfigFactory instance() {
		return factory;
	}

	/**
	 * Returns the decrypted string of the given 'encryptedString'
	 *
	 * @param encryptedString Encrypted string
	 * @return Decrypted string
	 */
	public String getDecryptedString(String encryptedString) throws Exception {
		// Any exception the provider throws reaches the caller as is.
		return encryptionProvider.decrypt(encryptedString);
	}
}
