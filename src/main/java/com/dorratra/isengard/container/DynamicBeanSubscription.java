/*
 * Keeps a bean subscribed to every stream matching a registry query as streams appear and
 * disappear. The constructor starts a query subscription whose callbacks open one
 * MessageStreamSubscriber for each newly available stream and close it when that stream goes away.
 * The map of per-stream subscribers is guarded by synchronizing on it. close ends the query
 * subscription and then closes every per-stream subscriber still held.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DynamicBeanSubscription {
    /**
     * Trace output of this class and its nested subscription is tagged under this module name.
     */
    private static Module sModule = new Module("BeanStreamSubscription");
    private final IMessageStream fCallHandler;
    /**
     * Used here only in trace messages.
     */
    private final AIsengardBean fBean;
    /**
     * Maps each StreamSpecifier to its open subscriber; guarded by synchronizing on the map
     * itself.
     */
    private final Map fSubscriptions;
    private final PostOffice fPostOffice;
    private final BeanStreamSubscription fStreamSubscription;
    private final IModuleFeedbackChannel fFeedback;

    DynamicBeanSubscription(final PostOffice po, final IMessageStream handler, final AIsengardBean bean, final String query) throws QuerySyntaxException, ConnectionException {
        fCallHandler = handler;
        fPostOffice = po;
        fBean = bean;
        fSubscriptions = new HashMap();
        fFeedback = po.getFeedbackChannel();
        fStreamSubscription = new BeanStreamSubscription(this, po, query);
        // Subscribing in the constructor means matching streams can be reported as soon as
        // construction completes.
        fStreamSubscription.subscribe();
    }



    void close() {
        fStreamSubscription.close();
        for (Iterator it = fSubscriptions.values().iterator(); it.hasNext();) {
            final MessageStreamSubscriber sub = (MessageStreamSubscriber) it.next();
            sub.close();
        }
        fSubscriptions.clear();
    }

    private void subscribeTo(final StreamSpecifier stream, final IMessageStream callHandler) {
        synchronized (fSubscriptions) {
            // A stream reported twice keeps its first subscriber instead of opening a second one.
            if (!fSubscriptions.containsKey(stream)) {
                try {
                    MessageStreamSubscriber sub = new MessageStreamSubscriber(fPostOffice);
                    sub.subscribeTo(stream.getStreamAddress(), callHandler);
                    // The entry is stored only after subscribing succeeds, so a stream whose
                    // subscription failed can be retried on a later availability report.
                    fSubscriptions.put(stream, sub);
                } catch (ConnectionException e) {
                    // a stream that cannot be subscribed to is skipped
                }
            }
        }
    }

    private void unsubscribeFrom(final StreamSpecifier stream, final IMessageStream callHandler) {
        synchronized (fSubscriptions) {
            // Removing an unknown stream yields null and does nothing.
            MessageStreamSubscriber sub = (MessageStreamSubscriber) fSubscriptions.remove(stream);
            if (sub != null) {
                sub.close();
            }
        }
    }

    /**
     * Bridges the registry query callbacks back to the owning DynamicBeanSubscription.
     */
    private static class BeanStreamSubscription extends AStreamSubscription {
        final DynamicBeanSubscription owner;

        public BeanStreamSubscription(final DynamicBeanSubscription subscription, final PostOffice po, final String matchingPattern) {
            super(po, matchingPattern);
            owner = subscription;
        }

        public void subscribe() throws QuerySyntaxException, ConnectionException {
            // Starts matching the query; a malformed query surfaces here as QuerySyntaxException.
            activateSubscription();
        }

        protected void newStreamAvailable(final StreamSpecifier stream, final RegistryEntry properties) {
            if (getFeedbackChannel().isTraceEnabled()) {
                getFeedbackChannel().trace(sModule,
                        new StringBuffer("DynamicBeanSubscription available:").append(stream.getStreamName()).append(
                                " for bean ").append(owner.fBean.toString()).toString());
            }
            // Every matching stream gets subscribed with the owner's handler, which is the bean
            // itself.
            owner.subscribeTo(stream, owner.fCallHandler);
        }

        protected void streamWentAway(final StreamSpecifier stream, final RegistryEntry properties) {
            if (getFeedbackChannel().isTraceEnabled()) {
                getFeedbackChannel().trace(sModule,
                        new StringBuffer("DynamicBeanSubscription available:").append(stream.getStreamName()).append(
                                " for bean ").append(owner.fBean.toString()).toString());
            }
            owner.unsubscribeFrom(stream, owner.fCallHandler);
        }
    }
}
