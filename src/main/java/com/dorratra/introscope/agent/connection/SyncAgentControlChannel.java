package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The agent side of the control calls the server makes and waits for: a service taking the same
 * calls as the asynchronous channel and handing them to the connection manager alike, so the
 * server learns when one has been carried out.
 */
class SyncAgentControlChannel {
    private final AsyncAgentControlChannel fHandler;
    private final MessageService fService;

    public SyncAgentControlChannel(IsengardServerConnectionManager cm, PostOffice po) throws InvalidIsengardInterface {
        // A handler of the asynchronous channel's own class, so calls on both channels are carried
        // out the same way.
        fHandler = new AsyncAgentControlChannel(cm, po);
        fService = new MessageService(po);
        fService.initialize(IAsyncAgentControlChannel.class, fHandler);
    }

    public MessageServiceInfo getServiceInfo() {
        // Advertises the asynchronous interface name, which is the interface the service was
        // initialized with.
        return new MessageServiceInfo(fService.getAddress(), IAsyncAgentControlChannel.class.getName(), null);
    }

    public void close() {
        // The service is closed before the handler, so no new call reaches a closed handler.
        fService.close();
        fHandler.close();
    }
}
