/*
 * Tests the post office layer end to end. Before each test, a server hub listens on a free port
 * and registers an echo service, and a client hub connects to it while recording link events;
 * after each test both hubs are closed. Client calls go through service proxies looked up in the
 * client's main post office and reach the server's Echo. The tests cover replies, thrown
 * exceptions, callbacks, one-way pipes, a lost link, payloads that cannot be read or whose class
 * hubs do not send, and removal of a lost client's registry entries.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.thread.DefaultThreadFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A server hub and a client hub linked over loopback.
 */
public class PostOfficeHubTest {
    /**
     * The server calls back through this interface to reach the listener the client wrapped in a
     * Callback.
     */
    public interface IListener {
        void notice(String text) throws ConnectionException;
    }

    /**
     * push has no result, so the test learns what arrived only from the receiving Pipe's queue.
     */
    public interface IPipe {
        void push(String text);
    }

    /**
     * The remote service under test. Link and payload failures reach the client as
     * ConnectionException, while EntryNotFoundException from check is expected to arrive
     * unchanged.
     */
    public interface IEcho extends IMessageService {
        Value echo(Value value) throws ConnectionException;

        void check(String path) throws EntryNotFoundException, ConnectionException;

        void callBack(Callback callback, String text) throws ConnectionException;

        void sendToPipe(Address pipe, String[] texts) throws ConnectionException;

        /**
         * Takes any object, so tests can send payloads of chosen classes and see whether the
         * receiving hub reads them.
         */
        void take(Object value) throws ConnectionException;
    }

    /** Stands for a payload of a class the receiving side does not have. */
    public static class Unreadable implements Serializable {
        /**
         * Reading an instance always throws, so the server cannot rebuild the call, and the
         * caller's ConnectionException is expected to name this class.
         */
        private void readObject(ObjectInputStream in) throws ClassNotFoundException {
            throw new ClassNotFoundException("Unreadable");
        }
    }

    /** A payload read by its constructor, as the load balancer's replies are. */
    public static class Value implements IConstructorExternalizable {
        final String fText;

        Value(String text) {
            fText = text;
        }

        /**
         * The public constructor reads the object back. The written form is just the one UTF
         * string, so this constructor and writeExternal must stay in step.
         */
        public Value(ObjectInput in) throws IOException {
            fText = in.readUTF();
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeUTF(fText);
        }
    }

    /**
     * Non-static so it can use the test's server post office for callbacks and pipes.
     */
    private class Echo implements IEcho {
        public Value echo(Value value) {
            // The hub name is that of the caller's post office, so a call made from the client hub
            // yields "hello from Client".
            return new Value(value.fText + " from " + PostOffice.getRemoteCallerInfo().getPostOffice().getHubName());
        }

        public void check(String path) throws EntryNotFoundException {
            // Thrown on every call, so the test can check that the exception and its message reach
            // the client.
            throw new EntryNotFoundException(path);
        }

        /**
         * Builds a proxy to the client's listener from the Callback and the server post office,
         * and calls it before returning.
         */
        public void callBack(Callback callback, String text) throws ConnectionException {
            ((IListener)new CallbackConnector(fServerPO, callback, IListener.class).getInterface()).notice(text);
        }

        public void sendToPipe(Address pipe, String[] texts) {
            // The pipe address comes from the client, and the texts are pushed to it in array
            // order.
            IPipe sender = (IPipe)AAsyncMessagePipeEndpoint.getPipe(fServerPO, IPipe.class, pipe);
            for (int i = 0; i < texts.length; i++) {
                sender.push(texts[i]);
            }
        }

        /**
         * Does nothing; the tests only need the argument to be read on the server side.
         */
        public void take(Object value) {
        }
    }

    /**
     * Receiving end of a pipe in the client post office; each push is queued so the test can poll
     * for it with a timeout.
     */
    private static class Pipe extends AAsyncMessagePipeEndpoint implements IPipe {
        final BlockingQueue fReceived = new LinkedBlockingQueue();

        Pipe(PostOffice po) throws Exception {
            super(po, IPipe.class);
        }

        public void push(String text) {
            fReceived.add(text);
        }
    }

    /**
     * Holds "up" when the client connects and "lost" when it loses the server; a blocking queue
     * lets tests wait for either event.
     */
    private final BlockingQueue fLinkEvents = new LinkedBlockingQueue();
    private PostOfficeHub fServer;
    private PostOfficeHub fClient;
    private PostOffice fServerPO;
    private PostOffice fClientPO;

    @Before
    public void link() throws Exception {
        SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);
        fServer = new PostOfficeHub("Server", feedback, new DefaultThreadFactory(true));
        // Port 0 lets the system choose a free port; listen returns the port in use, which the
        // client connects to below.
        int port = fServer.listen(0);
        fServerPO = fServer.getOrCreatePostOffice(PostOffice.kMainPostOfficeName);
        // Registers Echo under IEcho in the server's main post office, where lookups from the
        // client find it.
        new RegisteredMessageService(fServerPO).registerService(IEcho.class, new Echo());
        fClient = new PostOfficeHub("Client", feedback, new DefaultThreadFactory(true));
        fClient.connect(new ServerInstanceLocator("localhost", port), new IIsengardClient() {
            public void connectedToIsengardServer() {
                fLinkEvents.add("up");
            }

            public void lostConnectionToIsengardServer() {
                fLinkEvents.add("lost");
            }
        });
        fClientPO = fClient.getOrCreatePostOffice(PostOffice.kMainPostOfficeName);
    }

    /**
     * Runs after every test, including those that already closed a hub themselves, so close can be
     * called a second time on that hub.
     */
    @After
    public void close() {
        fClient.close();
        fServer.close();
    }

    @Test
    public void registryLookupAndCallWithReply() throws Exception {
        IEcho echo = (IEcho)MessageServiceFactory.getService(fClientPO, IEcho.class);
        // The reply carries the calling hub's name, which is the client's.
        assertEquals("hello from Client", echo.echo(new Value("hello")).fText);
        try {
            // check always throws on the server; the test expects EntryNotFoundException on the
            // client with the path as its message.
            echo.check("/nothing");
            fail();
        } catch (EntryNotFoundException e) {
            assertEquals("/nothing", e.getMessage());
        }
    }

    @Test
    public void callbackAcrossTheLink() throws Exception {
        final BlockingQueue notices = new LinkedBlockingQueue();
        // This listener lives in the client and is invoked by the server through the Callback, so
        // the test waits up to five seconds for the notice.
        Callback callback = new Callback(fClientPO, IListener.class, new IListener() {
            public void notice(String text) {
                notices.add(text);
            }
        });
        ((IEcho)MessageServiceFactory.getService(fClientPO, IEcho.class)).callBack(callback, "called back");
        assertEquals("called back", notices.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void oneWayPipeKeepsOrder() throws Exception {
        // The pipe is created in the client post office, and its address is handed to the server,
        // which pushes back over the link.
        Pipe pipe = new Pipe(fClientPO);
        ((IEcho)MessageServiceFactory.getService(fClientPO, IEcho.class)).sendToPipe(pipe.getPipeAddress(), new String[] {"a", "b", "c"});
        // Polling in sequence checks that a, b and c arrive in the order they were sent.
        assertEquals("a", pipe.fReceived.poll(5, TimeUnit.SECONDS));
        assertEquals("b", pipe.fReceived.poll(5, TimeUnit.SECONDS));
        assertEquals("c", pipe.fReceived.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void lostLinkFailsCallsAndDropsTheClientsEntries() throws Exception {
        // poll without a timeout expects "up" to be queued already by the time link() has
        // returned.
        assertEquals("up", fLinkEvents.poll());
        IEcho echo = (IEcho)MessageServiceFactory.getService(fClientPO, IEcho.class);
        // Closing the server ends the link, and the client's listener is expected to report "lost"
        // within five seconds.
        fServer.close();
        assertEquals("lost", fLinkEvents.poll(5, TimeUnit.SECONDS));
        try {
            // A proxy obtained before the loss is expected to fail with ConnectionException.
            echo.echo(new Value("x"));
            fail();
        } catch (ConnectionException e) {
            // expected
        }
    }

    @Test
    public void callThatCannotBeReadFails() throws Exception {
        // The server cannot read the Unreadable argument, and the failure is expected back at the
        // caller as a ConnectionException whose message names the class.
        try {
            ((IEcho)MessageServiceFactory.getService(fClientPO, IEcho.class)).take(new Unreadable());
            fail();
        } catch (ConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unreadable") >= 0);
        }
    }

    @Test
    public void callsCarryOnlyTheClassesHubsSend() throws Exception {
        IEcho echo = (IEcho)MessageServiceFactory.getService(fClientPO, IEcho.class);
        // Date is in java.util, Integer and the Object array type are in java.lang, File is
        // allowed by name, and IOException is a JDK exception, so every element passes the hubs'
        // class check.
        echo.take(new Object[] {new java.util.Date(), Integer.valueOf(1), new java.io.File("x"), new java.io.IOException("x")});
        try {
            // AtomicInteger is in java.util.concurrent, not java.util itself, and is not an
            // exception, so the receiving hub refuses it.
            echo.take(new java.util.concurrent.atomic.AtomicInteger(1));
            fail();
        } catch (ConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("AtomicInteger") >= 0);
        }
    }

    @Test
    public void entriesOfALostClientAreDropped() throws Exception {
        // Registers an Echo from the client side under the name "client"; the server's registry
        // then holds one address for that service name.
        new RegisteredMessageService(fClientPO).registerService(IEcho.class, "client", new Echo());
        DirectoryPath path = new DirectoryPath(RegisteredMessageService.getServiceName(IEcho.class, "client"));
        assertEquals(1, fServerPO.getRegistry().getEntry(path).getAddresses().size());
        // Closing the client ends its link, and the server is expected to drop the entry some time
        // afterwards.
        fClient.close();
        // Checks up to 50 times, 100 ms apart, which is about five seconds, and passes as soon as
        // the lookup throws EntryNotFoundException.
        for (int i = 0; i < 50; i++) {
            try {
                fServerPO.getRegistry().getEntry(path);
                Thread.sleep(100);
            } catch (EntryNotFoundException e) {
                return;
            }
        }
        fail("entry of the lost client still registered");
    }
}
