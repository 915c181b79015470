/*
 * Stand-in for the broker client library's key store types.
 */
package COM.activesw.api.client.enums;

public enum KeystoreType {
	PKCS12
}
