/*
 * Stand-in for the broker client library's trust store types.
 */
package COM.activesw.api.client.enums;

public enum TruststoreType {
	JKS
}
