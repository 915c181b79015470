package com.dorratra.rave.utils;

import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.rave.spec.RaveGlobalConstants;

/**
 * Lets a hub read the change detector's objects from messages, whatever loader the hub has.
 */
public final class IsengardClassloaderRegistrator {
	private IsengardClassloaderRegistrator() {
	}

	public static void setClassloaderOnHub(PostOfficeHub hub) {
		// Registers the loader that loaded this class under RAVE_CLASSLOADER_ID.
		hub.registerClassLoader(IsengardClassloaderRegistrator.class.getClassLoader(), RaveGlobalConstants.RAVE_CLASSLOADER_ID);
	}
}
