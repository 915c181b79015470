package com.dorratra.isengard.messageprimitives.sink;

/**
 * Marks an interface whose calls are sent to a {@link MessageSink}.
 */
public interface IMessageSink {
}
