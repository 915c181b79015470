/*
 * Stand-in for the broker client library's struct: named fields, as a broker server sends them in a
 * sequence field (for instance the storage sessions and their files).
 */
package COM.activesw.api.client;

import java.util.List;
import java.util.Map;

public class NativeStruct {
	private final Map<String, Object> fFields;

	NativeStruct(Map<String, Object> fields) {
		fFields = fields;
	}

	/** A nested sequence comes back as a NativeSequenceField. */
	public BrokerField getField(String name) throws BrokerException {
		Object value = fFields.get(name);
		if (value == null) {
			throw new BrokerException("Field not set: " + name);
		}
		if (value instanceof List) {
			return new NativeSequenceField(new NativeSequence(array((List<?>) value)));
		}
		return new BrokerField(value);
	}

	@SuppressWarnings("unchecked")
	static NativeStruct[] array(List<?> structs) {
		NativeStruct[] array = new NativeStruct[structs.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = new NativeStruct((Map<String, Object>) structs.get(i));
		}
		return array;
	}
}
