package com.dorratra.isengard.messageprimitives.stream;

/**
 * Marks an object that receives the calls published on a stream it subscribed to.
 */
public interface IMessageStream {
}
