package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The callback an ongoing registry query reports to; made with a post office, the registry's
 * calls reach it through a mailbox there.
 */
public abstract class AQueryNotification extends Callback implements IQueryNotification {
    private static final long serialVersionUID = 1L;

    public AQueryNotification() {
        super();
    }

    public AQueryNotification(PostOffice po) {
        // IQueryNotification.class names the interface that the registry's calls arrive on through
        // the mailbox.
        super(po, IQueryNotification.class, null);
    }
}
