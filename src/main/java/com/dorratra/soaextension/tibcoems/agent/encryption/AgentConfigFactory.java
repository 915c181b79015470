package com.dorratra.soaextension.tibcoems.agent.encryption;

public class AgentConfigFactory {

	private static AgentConfigFactory factory = null;
	private CommonEncryptionProvider encryptionProvider = null;

	private AgentConfigFactory() {
		encryptionProvider = new CommonEncryptionProvider();
	}

	/**
	 * The check is outside the lock and is not repeated inside it, so two threads arriving
	 * together can each build an instance.
	 */
	public static AgentConfigFactory instance() {
		if (factory == null) {
			synchronized(AgentConfigFactory.class) {
				factory = new AgentConfigFactory();
			}
		}
		return factory;
	}

	/**
	 * Returns the decrypted string of the given 'encryptedString'
	 *
	 * @param encryptedString Encrypted string
	 * @return Decrypted string
	 */
	public String getDecryptedString(String encryptedString) throws Exception {
        // Decryption is delegated to the shared provider; any provider error reaches the caller.
        return encryptionProvider.decrypt(encryptedString);
    }

    /**
     * Returns the encrypted string of the given 'string'
     *
     * @param string The string to be encrypted
     * @return Encrypted string
     */
	public String getEncryptedString(String string) throws Exception {
        return encryptionProvider.encrypt(string);
    }
}
