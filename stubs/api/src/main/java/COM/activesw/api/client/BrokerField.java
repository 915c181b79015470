/*
 * Stand-in for the broker client library's field holder: the value of one field of an event or struct.
 */
package COM.activesw.api.client;

public class BrokerField {
	/** Integer, Long or String; NativeStruct[] for a slice of a sequence field; NativeSequence for a sequence in a struct */
	public Object value;

	BrokerField(Object value) {
		this.value = value;
	}
}
