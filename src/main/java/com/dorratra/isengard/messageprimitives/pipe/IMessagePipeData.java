package com.dorratra.isengard.messageprimitives.pipe;

/**
 * Marks an object that receives the calls arriving at a pipe endpoint it does not extend.
 */
public interface IMessagePipeData {
}
