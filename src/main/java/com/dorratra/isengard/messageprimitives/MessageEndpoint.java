package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.InvocationMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.message.ReplyMessage;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A mailbox that calls the methods named by the {@link InvocationMessage}s it receives on a
 * handler, and sends back a {@link ReplyMessage} unless the call is one-way. Only methods of the
 * endpoint's interface can be called; without an interface, the public methods of the handler.
 * Services, pipes, sinks, callbacks and stream subscriptions are endpoints.
 */
public class MessageEndpoint extends Mailbox {
    private static final Module sModule = new Module("MessageEndpoint");

    private Class fInterface;
    private Object fHandler;
    /**
     * Maps method keys to methods. It stays null until the first call and is reset whenever the
     * handler changes.
     */
    private Map fMethods;

    public MessageEndpoint(PostOffice po) {
        super(po);
    }

    public MessageEndpoint(PostOffice po, int mailboxNumber) throws MailboxInUseException {
        super(po, mailboxNumber);
    }

    public MessageEndpoint(PostOffice po, Class endpointInterface, Object handler) throws InvalidIsengardInterface {
        super(po);
        setHandler(endpointInterface, handler);
    }

    /**
     * Sets the interface whose methods may be called and the object they are called on. The
     * handler, when given, must implement the interface.
     */
    protected synchronized void setHandler(Class endpointInterface, Object handler) throws InvalidIsengardInterface {
        if (endpointInterface != null && !endpointInterface.isInterface()) {
            throw new InvalidIsengardInterface(endpointInterface.getName() + " is not an interface");
        }
        if (endpointInterface != null && handler != null && !endpointInterface.isInstance(handler)) {
            throw new InvalidIsengardInterface(handler.getClass().getName() + " does not implement " + endpointInterface.getName());
        }
        fInterface = endpointInterface;
        fHandler = handler;
        // Drops the cached methods so the next call rebuilds them for the new interface or
        // handler.
        fMethods = null;
    }

    protected synchronized Class getInterface() {
        return fInterface;
    }

    public synchronized Object getInvocationHandler() {
        return fHandler;
    }

    /**
     * Lets every caller in. The links carry no caller identity, so no group is checked.
     */
    public void allowAllGroupsToAccess() {
        setGroupAccess(null);
    }

    /** Names the security groups that may call; see {@link #allowAllGroupsToAccess()}. */
    public void setGroupAccess(String[] groups) {
    }

    public void handleMessage(AMessage message) {
        if (message instanceof InvocationMessage) {
            dispatch((InvocationMessage)message);
        } else if (message instanceof MessageUndeliverableMessage) {
            handleUndeliverable((MessageUndeliverableMessage)message);
        }
    }

    /** Told when a message this endpoint sent could not be delivered; nothing by default. */
    protected void handleUndeliverable(MessageUndeliverableMessage message) {
    }

    private void dispatch(InvocationMessage call) {
        Object result = null;
        Throwable failure = null;
        try {
            // Read through the synchronized getter because setHandler may run on another thread.
            Object handler = getInvocationHandler();
            Method method = findMethod(call.getMethodKey());
            // A missing handler or an unknown method goes back to the caller as an exception
            // instead of being dropped.
            if (handler == null || method == null) {
                throw new UnsupportedOperationException("No " + call.getMethodKey() + " at " + getAddress());
            }
            // Argument types are matched only through the key. If the arguments do not fit, invoke
            // throws IllegalArgumentException, which goes back as the failure.
            result = method.invoke(handler, call.getArguments());
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the caller sees what the method itself threw.
            failure = e.getTargetException();
        } catch (Exception e) {
            failure = e;
        }
        // A one-way call has no one waiting for an answer, so its failure is only logged.
        if (call.isOneWay()) {
            if (failure != null) {
                getPostOffice().getFeedbackChannel().error(sModule, "One-way call " + call.getMethodKey() + " failed", failure);
            }
            return;
        }
        try {
            // The reply goes to the call's source, which is the proxy's reply mailbox.
            getPostOffice().handleMessage(new ReplyMessage(getAddress(), call.getCallId(), result, failure), call.getSourceAddress());
        } catch (MessageUndeliverableException e) {
            // For example a result that cannot be serialized: the caller still gets an answer.
            try {
                getPostOffice().handleMessage(new ReplyMessage(getAddress(), call.getCallId(), null,
                        new ConnectionException("Reply to " + call.getMethodKey() + " not sent: " + e.getMessage())), call.getSourceAddress());
            } catch (MessageUndeliverableException e2) {
                getPostOffice().getFeedbackChannel().debug(sModule, "Reply not sent to " + call.getSourceAddress(), e2);
            }
        }
    }

    private synchronized Method findMethod(String key) {
        if (fMethods == null) {
            fMethods = new HashMap();
            // Only public methods, including inherited ones. With an interface, only the methods
            // it and its superinterfaces declare can be called.
            Method[] methods = (fInterface != null ? fInterface : fHandler.getClass()).getMethods();
            for (int i = 0; i < methods.length; i++) {
                try {
                    // Lets a public method be invoked even when the handler's class itself is not
                    // public.
                    methods[i].setAccessible(true);
                } catch (RuntimeException e) {
                    // public methods of public types need no access override
                }
                // Builds the same key the caller built, so lookup matches on name and parameter
                // types.
                fMethods.put(InvocationMessage.getMethodKey(methods[i]), methods[i]);
            }
        }
        return (Method)fMethods.get(key);
    }
}
