/*
 * Stand-in for the broker client library's connection settings. The stand-in broker server
 * (com.dorratra.stubs.broker.BrokerServerStandIn) takes plain TCP connections only, so a connection with SSL
 * settings is refused with a BrokerException.
 */
package COM.activesw.api.client;

import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

public class BrokerConnectionDescriptor {
	boolean fAutomaticReconnect;
	boolean fSSL;

	public void setAutomaticReconnect(boolean automaticReconnect) {
		fAutomaticReconnect = automaticReconnect;
	}

	public void setSSLEncrypted(boolean encrypted) {
		fSSL |= encrypted;
	}

	/**
	 * This stub ignores every argument and only sets the SSL flag; the client library uses them to
	 * set up SSL.
	 */
	public void setSSLCertificate(String keystore, String truststore, KeystoreType keystoreType, TruststoreType truststoreType, String password) {
		fSSL = true;
	}

	public void setSSLCertificate(String certificateFile, String password, String distinguishedName) {
		fSSL = true;
	}

	public void setSSLDistinguishedName(String distinguishedName) {
		fSSL = true;
	}
}
