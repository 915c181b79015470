package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.InvocationMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.message.ReplyMessage;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Calls on a proxy of an interface become {@link InvocationMessage}s to the mailbox at an
 * address. A call waits for the reply and returns its result or throws its exception; it fails
 * with ConnectionException when the message cannot be sent, the mailbox is gone or the link to its
 * hub is lost. One-way proxies send and return at once (their methods should return void).
 * Each proxy has its own reply mailbox holding the calls waiting for replies; the post office
 * closes it once the proxy is garbage collected.
 */
public final class MessageProxy implements InvocationHandler {
    private final PostOffice fPostOffice;
    private final Address fTarget;
    private final boolean fOneWay;
    private final ReplyMailbox fReplies;

    private MessageProxy(PostOffice po, Address target, boolean oneWay) {
        fPostOffice = po;
        fTarget = target;
        fOneWay = oneWay;
        // One reply mailbox per proxy, opened at once.
        fReplies = new ReplyMailbox(po);
    }

    public static Object create(PostOffice po, Class proxyInterface, Address target, boolean oneWay) {
        MessageProxy handler = new MessageProxy(po, target, oneWay);
        Object proxy = Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class[] {proxyInterface}, handler);
        // Registered against the proxy, not this handler. The handler stays reachable from the
        // proxy, so only the proxy's collection can mark the end.
        po.registerCloseOnWeakReference(handler.fReplies, proxy);
        return proxy;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString are answered locally and never cross the link. Equality is
        // proxy identity.
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            } else if (method.getName().equals("hashCode")) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            // Proxies pass only equals, hashCode and toString of Object to the handler, so
            // anything else reaching here is toString.
            return "Proxy to " + fTarget;
        }
        if (fOneWay) {
            // Call id 0 is never given out by newCall, because ids start at 1, so no pending call
            // can take this message's reply.
            send(new InvocationMessage(fReplies.getAddress(), 0, method, args, true));
            return null;
        }
        // The call is registered before sending, because setReply drops replies for unknown ids
        // and a reply may arrive before await starts.
        Integer callId = fReplies.newCall();
        try {
            send(new InvocationMessage(fReplies.getAddress(), callId.intValue(), method, args, false));
            return fReplies.await(callId, fTarget);
        } finally {
            // The slot is forgotten on every exit, including exceptions, so the map does not grow.
            fReplies.forget(callId);
        }
    }

    private void send(AMessage message) throws ConnectionException {
        try {
            fPostOffice.handleMessage(message, fTarget);
        } catch (MessageUndeliverableException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Holds the replies of the pending calls. It must not refer to the proxy, or the proxy would
     * never be collected.
     */
    private static final class ReplyMailbox extends Mailbox {
        private final Map fReplies = new HashMap();
        private int fNextCallId;

        ReplyMailbox(PostOffice po) {
            super(po);
        }

        synchronized Integer newCall() {
            // Pre-increment, so the first id is 1.
            Integer callId = Integer.valueOf(++fNextCallId);
            // A null value marks a call still waiting. await loops while it is null.
            fReplies.put(callId, null);
            return callId;
        }

        synchronized void forget(Integer callId) {
            fReplies.remove(callId);
        }

        /** Waits for the reply, checking every second that the target can still be reached. */
        synchronized Object await(Integer callId, Address target) throws Throwable {
            // wait releases the lock, so handleMessage can store the reply in the meantime.
            while (fReplies.get(callId) == null) {
                // Checked before every wait, so a closed mailbox or a lost hub fails the call
                // within about a second.
                if (isClosed() || !getPostOffice().isConnectedPO(target.getPostOffice())) {
                    throw new ConnectionException("Lost the connection to " + target);
                }
                // The wait is timed so a lost connection is noticed even when no message arrives
                // to wake the thread.
                wait(1000);
            }
            Object reply = fReplies.get(callId);
            // A Throwable stored directly comes from an undeliverable notice. A ReplyMessage
            // carries the callee's own result or exception.
            if (reply instanceof Throwable) {
                throw (Throwable)reply;
            }
            ReplyMessage message = (ReplyMessage)reply;
            if (message.getException() != null) {
                throw message.getException();
            }
            return message.getResult();
        }

        public synchronized void handleMessage(AMessage message) {
            if (message instanceof ReplyMessage) {
                setReply(Integer.valueOf(((ReplyMessage)message).getCallId()), message);
            } else if (message instanceof MessageUndeliverableMessage) {
                MessageUndeliverableMessage notice = (MessageUndeliverableMessage)message;
                // Undeliverable calls fail with EndpointNotFoundException, not
                // ConnectionException.
                Exception failure = new EndpointNotFoundException(notice.getReason() + ": " + notice.getDestination());
                if (notice.getMessage() instanceof InvocationMessage) {
                    setReply(Integer.valueOf(((InvocationMessage)notice.getMessage()).getCallId()), failure);
                } else {
                    // the message was unreadable, so every call waiting here fails
                    for (Iterator it = new ArrayList(fReplies.keySet()).iterator(); it.hasNext();) {
                        setReply((Integer)it.next(), failure);
                    }
                }
            }
        }

        /** Replies to calls no longer waited for are dropped. */
        private void setReply(Integer callId, Object reply) {
            if (fReplies.containsKey(callId)) {
                fReplies.put(callId, reply);
                // Wakes every waiting call. Each one rechecks its own slot.
                notifyAll();
            }
        }
    }
}
