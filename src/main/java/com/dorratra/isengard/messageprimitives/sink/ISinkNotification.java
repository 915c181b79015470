package com.dorratra.isengard.messageprimitives.sink;

/**
 * Marks the object a {@link MessageSink} hands the calls it receives to.
 */
public interface ISinkNotification {
}
