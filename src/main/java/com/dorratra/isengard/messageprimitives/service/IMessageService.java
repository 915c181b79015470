package com.dorratra.isengard.messageprimitives.service;

/**
 * Marks an interface whose methods are called across hubs through a {@link MessageService}.
 */
public interface IMessageService {
}
