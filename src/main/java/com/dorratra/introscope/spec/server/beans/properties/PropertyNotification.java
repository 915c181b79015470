/*
 * Adapts the ongoing-query notification callbacks to the property callback: each added, removed or
 * changed batch is turned into a PropertyEvent array and handed to the same handlePropertyEvents
 * call. Receivers therefore tell the kind of change from each event's own state, not from which
 * method fired. The callback field is transient, so it is not serialized with this object, and an
 * instance made with the no-arg constructor holds none; the assertions in the data methods check
 * for one before use.
 */
package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

/** QueryNotification for property changes.
 * 
 */
public final class PropertyNotification extends AQueryNotification {
    private static final long serialVersionUID = 6699502148158554292L;
	private transient IPropertyNotification fNotification;

	public PropertyNotification() {}
	
	public PropertyNotification(PostOffice po, IPropertyNotification notification) {
		super(po);
		fNotification = notification;
	}	
	
    public void dataAdded(Collection changes) throws ConnectionException {
        Assertion.wilyAssert(null != changes);
        Assertion.wilyAssert(null != fNotification);
        // Every element must be a PropertyEvent, since toArray stores into a PropertyEvent array;
        // an empty collection yields an empty array.
        fNotification.handlePropertyEvents((PropertyEvent[]) changes.toArray(new PropertyEvent[changes.size()]));
    }

    public void dataRemoved(Collection changes) throws ConnectionException {
        Assertion.wilyAssert(null != changes);
        Assertion.wilyAssert(null != fNotification);
        fNotification.handlePropertyEvents((PropertyEvent[]) changes.toArray(new PropertyEvent[changes.size()]));
    }
	
	public final void dataChanged(Collection changes) throws ConnectionException {
		Assertion.wilyAssert(null != changes);
		Assertion.wilyAssert(null != fNotification);
		fNotification.handlePropertyEvents((PropertyEvent[]) changes.toArray(new PropertyEvent[changes.size()]));
	}

	/**
	 * Initial-match completion and exceptions are ignored, so the property callback hears only
	 * about data batches.
	 */
	public void initialMatchesFinished() throws ConnectionException {
		// no op
	}
	public void noticeException(Exception e) throws ConnectionException {
		// no op
	}
}
