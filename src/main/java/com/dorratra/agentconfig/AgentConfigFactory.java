package com.dorratra.agentconfig;

public class AgentConfigFactory {

	/**
	 * Volatile is needed for the double-checked locking in instance(). Without it, another thread
	 * could see the reference before construction has finished.
	 */
	private static volatile AgentConfigFactory factory = null;
	private AgentConfigManager agentConfigManager = null;
	private AgentConfigBean agentConfigBean = null;
	private CommonEncryptionProvider encryptionProvider = null;
	/**
	 * Reads the default config file once. Later changes to the file are not seen through this
	 * instance.
	 */
	private AgentConfigFactory() {
		agentConfigManager = new AgentConfigManager();
		 // A null name keeps the path chosen by the AgentConfigManager constructor.
		 agentConfigBean = agentConfigManager.readAgentConfigProps(null);
		 encryptionProvider = new CommonEncryptionProvider();
	}
	
	public static AgentConfigFactory instance() {
		if (factory == null) {
		    synchronized(AgentConfigFactory.class) {
		    	if (factory == null) {
		    		factory = new AgentConfigFactory();
		    	}
		      }
		}
		return factory;
	}

	public GlobalPropertiesBean getGlobalPropertiesBean() {
		return agentConfigBean.getGlobalProps();
	}

	/**
	 * Returns null when the file held no truststore keys.
	 */
	public TrustStoreBean geTrustStoreBean() {
	  return agentConfigBean.getTrustStoreProps();
	}

	public String getDecryptedString(String encryptedString) throws Exception {
		return encryptionProvider.decrypt(encryptedString);
	}
	
	/**
	  * Verifies the path of the file if required, specially for Windows.
	  * Prepends "../../" if its a relative path.
	  * @param path
	  * @return
	  */
	 public String getValidWindowsPath(String path) {
	     // Null input gives null. Any path containing ':' is taken as absolute, for example
	     // "C:\certs\a.jks" is returned unchanged. Otherwise "conf/a.jks" becomes
	     // "../../conf/a.jks".
	     String newPath = null;
	        if (path != null) {
	            newPath = isAbsolutePathInWindows(path) ? path : "../../" + path;  
	        }
	        return newPath;
	 }
	
	 /**
	  * Checks whether specified path is an absolute path for Windows.
	  * @param path
	  * @return
	  */
	 private boolean isAbsolutePathInWindows(String path) {
		 return path.indexOf(':') > -1;
	 }
}
