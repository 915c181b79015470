package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.registry.RegistryEntry;

/**
 * Implemented by a bean that wants to hear about the streams its registry subscriptions match.
 */
public interface IStreamNotification {
    /**
     * Called for each stream a subscription matches, with that stream's registry entry.
     */
    void streamAvailable(StreamSpecifier stream, RegistryEntry properties);

    void streamWentAway(StreamSpecifier stream, RegistryEntry properties);
}
