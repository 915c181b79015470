/*
 * Adapts an IBizTransactionUpdatesCallback to the Callback base, passing the post office, the
 * callback and that interface's Class.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class BizTransactionUpdatesCallbackWrapper extends Callback{

	static Class btCallbackClass;
	
	public BizTransactionUpdatesCallbackWrapper() {
	}

	public BizTransactionUpdatesCallbackWrapper(PostOffice po, IBizTransactionUpdatesCallback btCallback) {
		// The Class is looked up by name on first construction and cached in the static field for
		// later ones.
		super(po,(btCallbackClass != null)?btCallbackClass:(btCallbackClass = classForName("com.dorratra.apm.spec.tess.beans.bizdefinition.IBizTransactionUpdatesCallback")),
				btCallback);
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
