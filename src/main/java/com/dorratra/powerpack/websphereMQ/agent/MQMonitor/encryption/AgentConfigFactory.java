package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption;

/**
 * Singleton that gives access to a single CommonEncryptionProvider.
 */
public class AgentConfigFactory {

	private static AgentConfigFactory factory = null;
	private CommonEncryptionProvider encryptionProvider = null;
	// These classes wraps the encryption/decryption providers used in the product.
	
	/**
	 * Constructor.
	 */
	
	private AgentConfigFactory() {
		// Keystore Encrypt/Decrypt
		encryptionProvider = new CommonEncryptionProvider();
	}
	
		/**
	 * instance.
	 */
	public static AgentConfigFactory instance() {
		// The null check is outside the lock and not repeated inside it, so concurrent first calls
		// can each build an instance. The field is also not volatile.
		if(factory == null) {
			synchronized(AgentConfigFactory.class) {
				factory = new AgentConfigFactory();
			}
		}
		return factory;
	}
	
	/**
	 * getDecryptedString.
	 * @param encryptedString String
	 * @return decrypted String
	 * @throws Exception
	 */
	public String getDecryptedString(String encryptedString) throws Exception {
		return encryptionProvider.decrypt(encryptedString);
	}
	
	/**
	 * getEncryptedString.
	 * @param plainText String 
	 * @return encrypted String
	 * @throws Exception
	 */
	public String getEncryptedString(String plainText) throws Exception {
		return encryptionProvider.encrypt(plainText);
	}	
	
}
