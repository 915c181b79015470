/*
 * Stand-in for the EMS message server that the EMS monitor watches (no registry or Debian package
 * serves it). A small server on a TCP port: it holds queues, topics, routes, bridges and multicast
 * channels, takes messages sent to them, and answers the admin API stand-ins (com.tibco.tibjms.admin)
 * with its current state over the protocol of Wire. The same class is the command that sends messages
 * to it and receives them from its queues.
 *
 *   serve   [-port 7222] [-name NAME] [-user admin] [-password TEXT] [-queue SPEC]... [-topic SPEC]...
 *           [-route SPEC]... [-channel SPEC]... [-bridge queue|topic:NAME=queue|topic:NAME[;...]]...
 *           [-set KEY=VALUE]...
 *   send    tcp://HOST:PORT queue|topic:NAME COUNT [SIZE]
 *   receive tcp://HOST:PORT queue:NAME COUNT
 *
 * SPEC is NAME[,KEY=VALUE]..., the keys being those of the records below, for example
 * "orders,MaxMsgs=1000,Global=true", "mc1,Address=239.1.1.1:7500" or "east,URL=tcp://otherhost:7222".
 * -set changes a server setting (the keys of SERVER_DEFAULTS). Messages sent to a name that was not
 * configured create a dynamic destination. Admin requests need the user and password; sending and
 * receiving do not.
 */
package com.dorratra.stubs.ems;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmsStandIn {
    /** Rates are the messages and bytes of this many milliseconds, per second. */
    static final long RATE_WINDOW = 10000;

    static final String SERVER_DEFAULTS = "VersionInfo=8.0.0,State=4,BackupName=,FaultTolerantURL=,"
            + "ReserveMemory=0,LogFileMaxSize=0,LogFileSize=0,MaxConnections=0,MaxMsgMemory=0,"
            + "MaxStatisticsMemory=0,ClientHeartbeatServerInterval=5,ClientTimeoutServerConnection=20,"
            + "FaultTolerantActivation=60,FaultTolerantHeartbeat=10,FaultTolerantReconnectTimeout=60,"
            + "ServerHeartbeatClientInterval=5,ServerHeartbeatServerInterval=5,ServerTimeoutServerConnection=20,"
            + "ServerTimeoutClientConnection=20,StoreAsyncMinimum=0,StoreMinimum=0,StoreSyncMinimum=0,"
            + "AuthorizationEnabled=false,FlowControlEnabled=false,MessageSwappingEnabled=true,"
            + "StoreTruncateEnabled=false,TibrvTransportsEnabled=false,TibssTransportsEnabled=false,"
            + "FaultTolerantFailoverReread=false,StatisticsEnabled=true,StatisticsCleanupInterval=60000,"
            + "RouteRecoverInterval=10000,RouteRecoverCount=0";
    static final String DESTINATION_DEFAULTS = "Static=true,Temporary=false,Secure=false,Store=$sys.nonfailsafe,"
            + "Global=false,Failsafe=false,SenderName=false,SenderNameEnforced=false,Prefetch=5,MaxMsgs=0,"
            + "FlowControlMaxBytes=0,OverflowPolicy=0,ExpiryOverride=0,InTransitMessageCount=0,";
    static final String QUEUE_DEFAULTS = DESTINATION_DEFAULTS
            + "Exclusive=false,MaxRedelivery=0,RouteName=,ReceiverCount=0";
    static final String TOPIC_DEFAULTS = DESTINATION_DEFAULTS
            + "MulticastEnabled=false,Channel=,DurableCount=0,SubscriberCount=0,ActiveDurableCount=0";
    static final String ROUTE_DEFAULTS = "URL=,ZoneType=0,ZoneName=default,Configured=true,Stalled=false";
    static final String CHANNEL_DEFAULTS = "Address=239.1.1.1:7500,Interface=0.0.0.0,MaxRate=0,MaxTime=0,Priority=0,"
            + "Ttl=1,Active=true,BacklogCount=0,BacklogSize=0";

    /** Message and byte totals, with the rates over the last RATE_WINDOW milliseconds. */
    static class Stat {
        private final LinkedList<long[]> fRecent = new LinkedList<long[]>();

        void add(long messages, long bytes) {
            fRecent.add(new long[] { System.currentTimeMillis(), messages, bytes });
        }

        long rate(int what) {
            long since = System.currentTimeMillis() - RATE_WINDOW;
            while (!fRecent.isEmpty() && fRecent.getFirst()[0] < since) {
                fRecent.removeFirst();
            }
            long sum = 0;
            for (long[] event : fRecent) {
                sum += event[what];
            }
            return sum * 1000 / RATE_WINDOW;
        }

        void putInto(Map<String, String> record, String prefix) {
            record.put(prefix + "MessageRate", String.valueOf(rate(1)));
            record.put(prefix + "ByteRate", String.valueOf(rate(2)));
        }
    }

    /** A queue, topic, route or channel: its settings, and what it holds and has passed on. */
    static class Entity {
        final Map<String, String> fValues = new LinkedHashMap<String, String>();
        final Stat fIn = new Stat();
        final Stat fOut = new Stat();
        /**
         * Only counts and byte totals are kept for pending and delivered messages, and no message
         * body is ever stored, unlike a real EMS server, which stores the messages themselves and
         * hands them to receivers.
         */
        long fPending;
        long fPendingSize;
        long fDelivered;

        Entity(String defaults, String spec) {
            String[] parts = spec.split(",");
            fValues.put("Name", parts[0]);
            putPairs(fValues, defaults.split(","));
            putPairs(fValues, Arrays.copyOfRange(parts, 1, parts.length));
        }

        String get(String key) {
            return fValues.get(key);
        }

        long number(String key) {
            return Long.parseLong(fValues.get(key));
        }

        boolean flag(String key) {
            return Boolean.parseBoolean(fValues.get(key));
        }

        Map<String, String> record() {
            Map<String, String> record = new LinkedHashMap<String, String>(fValues);
            record.put("PendingMessageCount", String.valueOf(fPending));
            record.put("PendingMessageSize", String.valueOf(fPendingSize));
            record.put("DeliveredMessageCount", String.valueOf(fDelivered));
            fIn.putInto(record, "In.");
            fOut.putInto(record, "Out.");
            return record;
        }
    }

    private final Map<String, String> fServer = new LinkedHashMap<String, String>();
    private final Map<String, Entity> fQueues = new LinkedHashMap<String, Entity>();
    private final Map<String, Entity> fTopics = new LinkedHashMap<String, Entity>();
    private final Map<String, Entity> fRoutes = new LinkedHashMap<String, Entity>();
    private final Map<String, Entity> fChannels = new LinkedHashMap<String, Entity>();
    /** "queue:NAME" or "topic:NAME" of each bridge source, to the same form of its targets. */
    private final Map<String, List<String>> fBridges = new LinkedHashMap<String, List<String>>();
    private final Set<Socket> fClients = Collections.synchronizedSet(new HashSet<Socket>());
    private final long fStartTime = System.currentTimeMillis();
    private final ServerSocket fServerSocket;
    private String fUser = "admin";
    private String fPassword = "";
    private int fProducers;
    private int fConsumers;

    /** Reads the serve options and binds the port (-port 0 takes a free one). */
    public EmsStandIn(String[] options) throws IOException {
        int port = 7222;
        putPairs(fServer, SERVER_DEFAULTS.split(","));
        for (int i = 0; i + 1 < options.length; i += 2) {
            String option = options[i];
            String value = options[i + 1];
            if (option.equals("-port")) {
                port = Integer.parseInt(value);
            } else if (option.equals("-name")) {
                fServer.put("ServerName", value);
            } else if (option.equals("-user")) {
                fUser = value;
            } else if (option.equals("-password")) {
                fPassword = value;
            } else if (option.equals("-queue")) {
                add(fQueues, new Entity(QUEUE_DEFAULTS, value));
            } else if (option.equals("-topic")) {
                add(fTopics, new Entity(TOPIC_DEFAULTS, value));
            } else if (option.equals("-route")) {
                add(fRoutes, new Entity(ROUTE_DEFAULTS, value));
            } else if (option.equals("-channel")) {
                add(fChannels, new Entity(CHANNEL_DEFAULTS, value));
            } else if (option.equals("-bridge")) {
                String[] bridge = value.split("=");
                fBridges.put(bridge[0], Arrays.asList(bridge[1].split(";")));
            } else if (option.equals("-set")) {
                putPairs(fServer, new String[] { value });
            } else {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        fServerSocket = new ServerSocket(port);
        if (!fServer.containsKey("ServerName")) {
            fServer.put("ServerName", "EMS-STANDIN-" + getPort());
        }
        fServer.put("URL", "tcp://localhost:" + getPort());
        putDefault("RoutingEnabled", !fRoutes.isEmpty());
        putDefault("MulticastEnabled", !fChannels.isEmpty());
    }

    public int getPort() {
        return fServerSocket.getLocalPort();
    }

    /** Accepts connections on a daemon thread until stop. */
    public EmsStandIn start() {
        Thread acceptor = new Thread("ems-standin-" + getPort()) {
            public void run() {
                try {
                    while (true) {
                        final Socket client = fServerSocket.accept();
                        fClients.add(client);
                        Thread handler = new Thread(getName() + "-client") {
                            public void run() {
                                serve(client);
                            }
                        };
                        handler.setDaemon(true);
                        handler.start();
                    }
                } catch (IOException closed) {
                    // stop() closed the server socket
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** Closes the port and every open connection, as a server going down does. */
    public void stop() throws IOException {
        fServerSocket.close();
        synchronized (fClients) {
            for (Socket client : fClients) {
                client.close();
            }
        }
    }

    /** Puts messages on a destination (and the targets of its bridges); null, or the reason it refused. */
    public synchronized String send(String destination, long count, long size) {
        return send(destination, count, size, new HashSet<String>());
    }

    /** Takes up to count messages off a queue; returns how many it took, or -1 for no such queue. */
    public synchronized long receive(String queue, long count) {
        Entity q = fQueues.get(queue.substring(queue.indexOf(':') + 1));
        if (q == null) {
            return -1;
        }
        // Only a count comes back here; the real server delivers the messages themselves to the
        // receiver.
        long n = Math.min(count, q.fPending);
        long bytes = n == 0 ? 0 : q.fPendingSize * n / q.fPending;
        q.fPending -= n;
        q.fPendingSize -= bytes;
        q.fDelivered += n;
        q.fOut.add(n, bytes);
        return n;
    }

    private String send(String destination, long count, long size, Set<String> done) {
        if (!done.add(destination)) {
            return null;
        }
        boolean isQueue = destination.startsWith("queue:");
        String name = destination.substring(destination.indexOf(':') + 1);
        Map<String, Entity> destinations = isQueue ? fQueues : fTopics;
        Entity d = destinations.get(name);
        if (d == null) {
            d = add(destinations, new Entity(isQueue ? QUEUE_DEFAULTS : TOPIC_DEFAULTS, name + ",Static=false"));
        }
        // a queue holds every message, a topic one copy per durable subscriber
        long held = isQueue ? count : count * d.number("DurableCount");
        if (d.number("MaxMsgs") > 0 && d.fPending + held > d.number("MaxMsgs")) {
            return "ERR " + destination + " holds its maximum of " + d.get("MaxMsgs") + " messages";
        }
        d.fIn.add(count, count * size);
        d.fPending += held;
        d.fPendingSize += held * size;
        if (!isQueue) {
            d.fOut.add(count * d.number("SubscriberCount"), count * size * d.number("SubscriberCount"));
            Entity channel = fChannels.get(d.get("Channel"));
            if (channel != null && d.flag("MulticastEnabled")) {
                channel.fIn.add(count, count * size);
            }
        }
        if (d.flag("Global")) {
            for (Entity route : fRoutes.values()) {
                if (isConnected(route)) {
                    route.fOut.add(count, count * size);
                } else {
                    route.fPending += count;
                    route.fPendingSize += count * size;
                }
            }
        }
        if (fBridges.containsKey(destination)) {
            for (String target : fBridges.get(destination)) {
                send(target, count, size, done);
            }
        }
        return null;
    }

    private synchronized List<Map<String, String>> list(String what) {
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        if (what.equals("INFO")) {
            records.add(info());
        } else if (what.equals("QUEUES") || what.equals("TOPICS")) {
            boolean isQueue = what.equals("QUEUES");
            for (Entity d : (isQueue ? fQueues : fTopics).values()) {
                Map<String, String> record = d.record();
                List<String> targets = fBridges.get((isQueue ? "queue:" : "topic:") + d.get("Name"));
                record.put("BridgeTargets", targets == null ? "" : join(targets));
                if (isQueue) {
                    Entity route = fRoutes.get(d.get("RouteName"));
                    record.put("Routed", String.valueOf(route != null));
                    record.put("RouteConnected", String.valueOf(route != null && isConnected(route)));
                }
                records.add(record);
            }
        } else if (what.equals("ROUTES")) {
            for (Entity route : fRoutes.values()) {
                Map<String, String> record = route.record();
                record.put("Connected", String.valueOf(isConnected(route)));
                record.put("BacklogCount", String.valueOf(route.fPending));
                record.put("BacklogSize", String.valueOf(route.fPendingSize));
                records.add(record);
            }
        } else if (what.equals("CHANNELS")) {
            for (Entity channel : fChannels.values()) {
                records.add(channel.record());
            }
        } else if (what.equals("BRIDGES")) {
            for (Map.Entry<String, List<String>> bridge : fBridges.entrySet()) {
                Map<String, String> record = new LinkedHashMap<String, String>();
                record.put("Source", bridge.getKey());
                record.put("Targets", join(bridge.getValue()));
                records.add(record);
            }
        } else {
            return null;
        }
        return records;
    }

    private Map<String, String> info() {
        Map<String, String> info = new LinkedHashMap<String, String>(fServer);
        long pending = 0, pendingSize = 0, syncSize = 0, durables = 0, receivers = 0;
        long inMessages = 0, inBytes = 0, outMessages = 0, outBytes = 0;
        List<Entity> destinations = new ArrayList<Entity>(fQueues.values());
        destinations.addAll(fTopics.values());
        for (Entity d : destinations) {
            pending += d.fPending;
            pendingSize += d.fPendingSize;
            syncSize += d.flag("Failsafe") ? d.fPendingSize : 0;
            durables += d.get("DurableCount") == null ? 0 : d.number("DurableCount");
            receivers += d.get("ReceiverCount") == null ? 0 : d.number("ReceiverCount");
            inMessages += d.fIn.rate(1);
            inBytes += d.fIn.rate(2);
            outMessages += d.fOut.rate(1);
            outBytes += d.fOut.rate(2);
        }
        info.put("StartTime", String.valueOf(fStartTime));
        info.put("ConnectionCount", String.valueOf(fClients.size()));
        // The session count is simply the connection count, whereas a real EMS server counts every
        // session that each connection opens.
        info.put("SessionCount", String.valueOf(fClients.size()));
        info.put("ProducerCount", String.valueOf(fProducers));
        info.put("ConsumerCount", String.valueOf(fConsumers + receivers));
        info.put("QueueCount", String.valueOf(fQueues.size()));
        info.put("TopicCount", String.valueOf(fTopics.size()));
        info.put("DurableCount", String.valueOf(durables));
        info.put("PendingMessageCount", String.valueOf(pending));
        info.put("PendingMessageSize", String.valueOf(pendingSize));
        info.put("MsgMem", String.valueOf(pendingSize));
        info.put("SyncDBSize", String.valueOf(syncSize));
        info.put("AsyncDBSize", String.valueOf(pendingSize - syncSize));
        info.put("InboundMessageRate", String.valueOf(inMessages));
        info.put("InboundBytesRate", String.valueOf(inBytes));
        info.put("OutboundMessageRate", String.valueOf(outMessages));
        info.put("OutboundBytesRate", String.valueOf(outBytes));
        return info;
    }

    private void serve(Socket client) {
        boolean admin = false;
        boolean producer = false;
        boolean consumer = false;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
            client.setSoTimeout(0);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = Wire.words(line);
                List<Map<String, String>> records = Collections.emptyList();
                String status;
                if (words[0].equals("LOGIN") && words.length == 3) {
                    admin = words[1].equals(fUser) && words[2].equals(fPassword);
                    status = admin ? "OK" : "ERR invalid name or password for " + words[1];
                } else if (words[0].equals("SEND") && words.length == 4) {
                    synchronized (this) {
                        // A connection counts as one producer from its first SEND on, however many
                        // sends it makes, while the real server counts each message producer that
                        // clients create.
                        fProducers += producer ? 0 : 1;
                        producer = true;
                        status = send(words[1], Long.parseLong(words[2]), Long.parseLong(words[3]));
                    }
                } else if (words[0].equals("RECEIVE") && words.length == 3) {
                    synchronized (this) {
                        fConsumers += consumer ? 0 : 1;
                        consumer = true;
                        long n = receive(words[1], Long.parseLong(words[2]));
                        status = n < 0 ? "ERR no such queue: " + words[1] : null;
                        records = Collections.singletonList(Collections.singletonMap("Received", String.valueOf(n)));
                    }
                } else if (!admin) {
                    status = "ERR not logged in";
                } else {
                    records = list(words[0]);
                    status = records == null ? "ERR unknown request " + words[0] : null;
                }
                Wire.answer(out, status == null ? "OK" : status,
                        status == null ? records : Collections.<Map<String, String>>emptyList());
            }
        } catch (IOException e) {
            // the client went away or stop() closed the connection
        } finally {
            synchronized (this) {
                fProducers -= producer ? 1 : 0;
                fConsumers -= consumer ? 1 : 0;
            }
            fClients.remove(client);
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A route is connected while its remote server accepts connections. */
    private static boolean isConnected(Entity route) {
        try {
            // A route counts as connected whenever its URL accepts a plain TCP connection within
            // 500 ms, while on a real EMS server it counts as connected only when a route
            // connection between the two servers is active.
            Wire.connect(route.get("URL"), 500).close();
            return true;
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Entity add(Map<String, Entity> entities, Entity entity) {
        entities.put(entity.get("Name"), entity);
        return entity;
    }

    private void putDefault(String key, boolean value) {
        if (!fServer.containsKey(key)) {
            fServer.put(key, String.valueOf(value));
        }
    }

    private static void putPairs(Map<String, String> values, String[] pairs) {
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    private static String join(Collection<String> parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(joined.length() == 0 ? "" : ";").append(part);
        }
        return joined.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("serve")) {
            EmsStandIn server = new EmsStandIn(Arrays.copyOfRange(args, 1, args.length)).start();
            System.out.println("EMS stand-in " + server.fServer.get("ServerName") + " listening on port "
                    + server.getPort());
            Thread.sleep(Long.MAX_VALUE);
        } else if (args.length >= 4 && (args[0].equals("send") || args[0].equals("receive"))) {
            Socket socket = Wire.connect(args[1], 5000);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                if (args[0].equals("send")) {
                    Wire.call(in, out, "SEND", args[2], args[3], args.length > 4 ? args[4] : "100");
                    System.out.println("sent " + args[3] + " message(s) to " + args[2]);
                } else {
                    System.out.println("received " + Wire.call(in, out, "RECEIVE", args[2], args[3]).get(0).get("Received")
                            + " message(s) from " + args[2]);
                }
            } catch (IOException e) {
                System.err.println(args[0] + " failed: " + e.getMessage());
                System.exit(1);
            } finally {
                socket.close();
            }
        } else {
            System.err.println("usage: serve [options] | send URL queue|topic:NAME COUNT [SIZE]"
                    + " | receive URL queue:NAME COUNT");
            System.exit(2);
        }
    }
}
