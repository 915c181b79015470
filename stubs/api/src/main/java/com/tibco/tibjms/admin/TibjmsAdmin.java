/*
 * Stand-in for the admin connection of the EMS server's admin API (no registry serves it), with only
 * the members the EMS monitor calls. It talks over TCP to the stand-in server (com.dorratra.stubs.ems.EmsStandIn):
 * a closed port is a failed connection, and every answer is the server's current state. The stand-in
 * server speaks plain TCP only, so an ssl:// URL is refused.
 */
package com.tibco.tibjms.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import com.dorratra.stubs.ems.Wire;

public class TibjmsAdmin {
    private final String fUrl;
    private Socket fSocket;
    private BufferedReader fIn;
    private Writer fOut;

    /** Connects to url (tcp://host:port) and logs in. */
    public TibjmsAdmin(String url, String user, String password) throws TibjmsAdminException {
        fUrl = url;
        try {
            fSocket = Wire.connect(url, 10000);
            fIn = new BufferedReader(new InputStreamReader(fSocket.getInputStream(), "UTF-8"));
            fOut = new OutputStreamWriter(fSocket.getOutputStream(), "UTF-8");
        } catch (IOException e) {
            throw new TibjmsAdminException("Failed to connect to " + url + ": " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new TibjmsAdminException("Failed to connect to " + url + ": " + e.getMessage(), e);
        }
        try {
            call("LOGIN", user, password);
        } catch (TibjmsAdminException e) {
            close();
            throw e;
        }
    }

    public ServerInfo getInfo() throws TibjmsAdminException {
        return new ServerInfo(call("INFO").get(0));
    }

    public QueueInfo[] getQueues() throws TibjmsAdminException {
        List<Map<String, String>> records = call("QUEUES");
        QueueInfo[] queues = new QueueInfo[records.size()];
        for (int i = 0; i < queues.length; i++) {
            queues[i] = new QueueInfo(records.get(i));
        }
        return queues;
    }

    public TopicInfo[] getTopics() throws TibjmsAdminException {
        List<Map<String, String>> records = call("TOPICS");
        TopicInfo[] topics = new TopicInfo[records.size()];
        for (int i = 0; i < topics.length; i++) {
            topics[i] = new TopicInfo(records.get(i));
        }
        return topics;
    }

    public RouteInfo[] getRoutes() throws TibjmsAdminException {
        List<Map<String, String>> records = call("ROUTES");
        RouteInfo[] routes = new RouteInfo[records.size()];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = new RouteInfo(records.get(i));
        }
        return routes;
    }

    public BridgeInfo[] getBridges() throws TibjmsAdminException {
        List<Map<String, String>> records = call("BRIDGES");
        BridgeInfo[] bridges = new BridgeInfo[records.size()];
        for (int i = 0; i < bridges.length; i++) {
            bridges[i] = new BridgeInfo(records.get(i));
        }
        return bridges;
    }

    public ChannelInfo[] getChannels() throws TibjmsAdminException {
        List<Map<String, String>> records = call("CHANNELS");
        ChannelInfo[] channels = new ChannelInfo[records.size()];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelInfo(records.get(i));
        }
        return channels;
    }

    public void close() throws TibjmsAdminException {
        try {
            fSocket.close();
        } catch (IOException e) {
            throw new TibjmsAdminException("Failed to close the connection to " + fUrl, e);
        }
    }

    /** The monitor's threads share one connection, so requests and answers go one at a time. */
    private synchronized List<Map<String, String>> call(String... words) throws TibjmsAdminException {
        try {
            return Wire.call(fIn, fOut, words);
        } catch (IOException e) {
            throw new TibjmsAdminException(fUrl + ": " + e.getMessage(), e);
        }
    }
}
