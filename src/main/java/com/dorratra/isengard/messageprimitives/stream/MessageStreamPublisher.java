/*
 * Fans each call made on a generated proxy of the stream interface out to every subscribed
 * mailbox. Subscribers reach this endpoint through IStreamControl, served by the inner Control,
 * which adds and removes entries in the shared subscriber map under the publisher's lock. FanOut
 * copies that map under the same lock, then calls each one-way proxy outside it. A
 * ConnectionException from one subscriber removes that subscriber and delivery goes on; any other
 * failure ends the loop and propagates.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MessageEndpoint;
import com.dorratra.isengard.messageprimitives.MessageProxy;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The publishing end of a stream. Subscribers register their mailboxes with it; every call on
 * {@link #getPublisher()} is sent one-way to each of them. A subscriber that cannot be reached is
 * dropped.
 */
public class MessageStreamPublisher extends MessageEndpoint {
    /** Subscriber address to one-way proxy. */
    private final Map fSubscribers = new LinkedHashMap();
    private final Class fStreamInterface;
    private final Object fPublisher;

    public MessageStreamPublisher(PostOffice po, Class streamInterface) throws InvalidIsengardInterface {
        super(po);
        setHandler(IStreamControl.class, new Control());
        // Proxy.newProxyInstance accepts only interfaces, so a class is rejected here with a
        // clearer error.
        if (!streamInterface.isInterface()) {
            throw new InvalidIsengardInterface(streamInterface.getName() + " is not an interface");
        }
        fStreamInterface = streamInterface;
        // The proxy is defined in the stream interface's own class loader, and each of its calls
        // reaches FanOut.
        fPublisher = Proxy.newProxyInstance(streamInterface.getClassLoader(), new Class[] {streamInterface}, new FanOut());
    }

    public Object getPublisher() {
        return fPublisher;
    }

    public synchronized int getSubscriptionCount() {
        return fSubscribers.size();
    }

    /**
     * Takes the publisher's lock itself, because FanOut calls it while not holding that lock.
     */
    private synchronized void removeSubscriber(Address subscriber) {
        fSubscribers.remove(subscriber);
    }

    private class Control implements IStreamControl {
        public void subscribe(Address subscriber) {
            synchronized (MessageStreamPublisher.this) {
                // Addresses are map keys, so a repeated subscribe replaces that address's proxy
                // rather than adding a second one; the LinkedHashMap keeps delivery in
                // subscription order.
                fSubscribers.put(subscriber, MessageProxy.create(getPostOffice(), fStreamInterface, subscriber, true));
            }
        }

        public void unsubscribe(Address subscriber) {
            // Unsubscribing an address that is not subscribed does nothing.
            removeSubscriber(subscriber);
        }
    }

    private class FanOut implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString on the publisher proxy run on the FanOut object itself
            // instead of being broadcast.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            Map.Entry[] subscribers;
            synchronized (MessageStreamPublisher.this) {
                // Copying under the lock lets subscribe and unsubscribe proceed while a call is
                // delivered, and keeps the loop free of concurrent changes to the map.
                subscribers = (Map.Entry[])fSubscribers.entrySet().toArray(new Map.Entry[0]);
            }
            for (int i = 0; i < subscribers.length; i++) {
                try {
                    method.invoke(subscribers[i].getValue(), args);
                } catch (InvocationTargetException e) {
                    // Any exception other than a ConnectionException is rethrown unwrapped, and
                    // subscribers after this one do not get the call.
                    if (!(e.getTargetException() instanceof ConnectionException)) {
                        throw e.getTargetException();
                    }
                    removeSubscriber((Address)subscribers[i].getKey());
                }
            }
            // The publisher proxy returns null whatever the subscribers return.
            return null;
        }
    }
}
