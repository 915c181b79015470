/*
 * Stand-in for the broker client library's event: the statistics a broker server answers with, as
 * named fields (Integer counts, Long sizes, String names, and sequences of structs).
 */
package COM.activesw.api.client;

import java.util.List;
import java.util.Map;

public class BrokerEvent {
	private final Map<String, Object> fFields;

	BrokerEvent(Map<String, Object> fields) {
		fFields = fields;
	}

	/** The field's value, or null when it is not set. */
	public Object getProperty(String name) {
		return fFields.get(name);
	}

	public boolean isFieldSet(String name) {
		return fFields.containsKey(name);
	}

	public String getStringField(String name) throws BrokerException {
		return (String) field(name, String.class);
	}

	public int getIntegerField(String name) throws BrokerException {
		return ((Integer) field(name, Integer.class)).intValue();
	}

	public long getLongField(String name) throws BrokerException {
		return ((Long) field(name, Long.class)).longValue();
	}

	public int getSequenceFieldSize(String name) throws BrokerException {
		return ((List<?>) field(name, List.class)).size();
	}

	/** The n structs from offset on; the returned field's value is a NativeStruct[]. */
	public BrokerField getSequenceField(String name, int offset, int n) throws BrokerException {
		List<?> sequence = (List<?>) field(name, List.class);
		return new BrokerField(NativeStruct.array(sequence.subList(offset, offset + n)));
	}

	private Object field(String name, Class<?> type) throws BrokerException {
		Object value = fFields.get(name);
		if (value == null) {
			throw new BrokerException("Field not set: " + name);
		}
		if (!type.isInstance(value)) {
			throw new BrokerException("Field " + name + " is not of type " + type.getSimpleName());
		}
		return value;
	}
}
