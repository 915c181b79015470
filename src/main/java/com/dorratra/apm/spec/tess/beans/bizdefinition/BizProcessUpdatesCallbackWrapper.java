/*
 * Adapts an IBizProcessUpdatesCallback handler to the Callback base, passing the post office, the
 * handler and that interface's Class.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class BizProcessUpdatesCallbackWrapper extends Callback{
	static Class bpCallbackClass;

	public BizProcessUpdatesCallbackWrapper() {
	}

	public BizProcessUpdatesCallbackWrapper(PostOffice po, IBizProcessUpdatesCallback bpHandler) {
		// The Class is looked up by name on first construction and cached in the static field for
		// later ones.
		super(po, (bpCallbackClass != null) ? bpCallbackClass
				: (bpCallbackClass = classForName("com.dorratra.apm.spec.tess.beans.bizdefinition.IBizProcessUpdatesCallback")), bpHandler);
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Rethrows a missing class unchecked, keeping the original cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
