/*
 * Stand-in for the broker client library's sequence of structs.
 */
package COM.activesw.api.client;

import java.util.Arrays;

public class NativeSequence {
	private final NativeStruct[] fElements;

	NativeSequence(NativeStruct[] elements) {
		fElements = elements;
	}

	public int getLength() {
		return fElements.length;
	}

	/** Returns the n elements from offset on, as NativeStruct[]. */
	public Object getElements(int offset, int n) {
		return Arrays.copyOfRange(fElements, offset, offset + n);
	}
}
