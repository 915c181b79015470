/*
 * Stand-in for the broker client library's holder of a sequence field within a struct; its value is a
 * NativeSequence.
 */
package COM.activesw.api.client;

public class NativeSequenceField extends BrokerField {
	NativeSequenceField(NativeSequence value) {
		super(value);
	}
}
