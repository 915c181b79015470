package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MessageEndpoint;
import com.dorratra.isengard.messageprimitives.MessageProxy;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The receiving end of a one-way pipe: calls sent through {@link #getPipe} to its address arrive
 * in order and get no reply. The calls go to the endpoint itself, which then implements the pipe
 * interface, or to the given pipe data object.
 */
public class AAsyncMessagePipeEndpoint extends MessageEndpoint {
    public AAsyncMessagePipeEndpoint(PostOffice po, Class pipeInterface) throws InvalidIsengardInterface {
        super(po);
        // The endpoint itself takes the calls, so a subclass must implement pipeInterface.
        setHandler(pipeInterface, this);
    }

    public AAsyncMessagePipeEndpoint(PostOffice po, Class pipeInterface, IMessagePipeData data) throws InvalidIsengardInterface {
        super(po);
        // Here the data object takes the calls instead of the endpoint.
        setHandler(pipeInterface, data);
    }

    public Address getPipeAddress() {
        return getAddress();
    }

    /**
     * The sending end of the pipe at the address: a proxy of the pipe interface whose calls are
     * sent one-way from the given post office.
     */
    public static Object getPipe(PostOffice po, Class pipeInterface, Address pipeAddress) {
        // True gives the one-way proxy; services and callbacks pass false to the same call.
        return MessageProxy.create(po, pipeInterface, pipeAddress, true);
    }
}
