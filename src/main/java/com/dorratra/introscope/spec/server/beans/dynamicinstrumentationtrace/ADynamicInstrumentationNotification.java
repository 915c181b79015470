/*
 * Tags base notifications with IDynamicInstrumentationNotification as the characterizing class,
 * leaving receiveResult and executeOnClosing to subclasses.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

public abstract class ADynamicInstrumentationNotification extends ABaseDINotification implements IDynamicInstrumentationNotification
{
	public Class getCharacterizingClass()
	{
		return IDynamicInstrumentationNotification.class;
	}
}
