package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MessageEndpoint;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * A mailbox receiving the calls of a sink interface. They go to the notification object, or to
 * the sink itself when it is made without one and implements the interface.
 */
public class MessageSink extends MessageEndpoint {
    public MessageSink(PostOffice po, Class sinkInterface) throws InvalidIsengardInterface {
        super(po);
        // Without a notification, the sink handles the calls itself only if a subclass implements
        // the interface; otherwise the handler is null.
        setHandler(sinkInterface, sinkInterface.isInstance(this) ? this : null);
    }

    public MessageSink(PostOffice po, Class sinkInterface, ISinkNotification notification) throws InvalidIsengardInterface {
        super(po);
        setHandler(sinkInterface, notification);
    }

    public Class getSinkClass() {
        return getInterface();
    }
}
