package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;

import java.util.Map;

/**
 * A bean's streams: those it publishes and those it subscribes to.
 */
public interface IBeanStreamManager {
    int getSubscriptionCount();

    /** Subscribes to the stream of that name, or with dynamic to all streams matching it. */
    void addSubscription(String stream, boolean dynamic) throws QuerySyntaxException, EntryNotFoundException, ConnectionException;

    /**
     * Undoes addSubscription for the same name.
     */
    void removeSubscription(String stream);

    /**
     * Publishes a stream under that name carrying clazz; fails if the name already exists or clazz
     * is not usable as an interface.
     */
    void createStream(String stream, Class clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException;

    void createStream(String stream, Class clazz, Map properties) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException;

    void removeStream(String stream);

    Object getPublisher();

    Object getPublisher(String name);

    /**
     * Subscribes to this one stream instead of a name.
     */
    void addSubscription(StreamSpecifier stream) throws ConnectionException;

    /**
     * Undoes addSubscription for the same specifier.
     */
    void removeSubscription(StreamSpecifier stream);
}
