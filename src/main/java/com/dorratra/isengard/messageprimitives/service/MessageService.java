package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MessageEndpoint;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * A mailbox serving the calls of an interface on a handler; proxies made by
 * {@link MessageServiceFactory} call it.
 */
public class MessageService extends MessageEndpoint {
    public MessageService(PostOffice po) {
        super(po);
    }

    /**
     * Uses a fixed mailbox number so the service can sit at a known address.
     */
    public MessageService(PostOffice po, int mailboxNumber) throws MailboxInUseException {
        super(po, mailboxNumber);
    }

    /** Sets the interface served and the handler its calls go to. */
    public void initialize(Class serviceInterface, Object handler) throws InvalidIsengardInterface {
        // A null handler is refused here, with the interface name in the message.
        if (handler == null) {
            throw new InvalidIsengardInterface("No handler for " + serviceInterface.getName());
        }
        setHandler(serviceInterface, handler);
    }

    public Class getServiceInterface() {
        return getInterface();
    }
}
