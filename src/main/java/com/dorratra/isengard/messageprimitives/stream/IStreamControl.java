package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;

/**
 * What a subscriber calls on a {@link MessageStreamPublisher}'s mailbox.
 */
interface IStreamControl {
    /**
     * The address given is the mailbox the publisher sends the stream's calls to.
     */
    void subscribe(Address subscriber) throws ConnectionException;

    void unsubscribe(Address subscriber) throws ConnectionException;
}
