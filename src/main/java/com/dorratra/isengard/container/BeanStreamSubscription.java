/*
 * Passes registry stream notifications for one subscription name on to a bean activator: the base
 * class calls newStreamAvailable and streamWentAway, and each hands the same stream and properties
 * straight on.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;

/**
 * A bean's registry subscription: tells the bean's activator about the streams matching a name
 * expression as they come and go.
 */
class BeanStreamSubscription extends AStreamSubscription {
    private final BeanActivator fActivator;

    BeanStreamSubscription(PostOffice po, String subscriptionName, BeanActivator activator)
            throws QuerySyntaxException, ConnectionException {
        super(po, subscriptionName);
        fActivator = activator;
        // The activator is stored before activateSubscription is called, so a notification
        // arriving during or after activation finds it set.
        activateSubscription();
    }

    protected void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties) {
        fActivator.newStreamAvailable(stream, properties);
    }

    protected void streamWentAway(StreamSpecifier stream, RegistryEntry properties) {
        fActivator.streamWentAway(stream, properties);
    }
}
