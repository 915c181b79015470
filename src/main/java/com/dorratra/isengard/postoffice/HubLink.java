package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.util.feedback.Module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A TCP link between two hubs. Each frame on the socket is a length (int) and that many bytes
 * holding an object stream of three objects. The first frames are the handshake: the client sends
 * (protocol version, its hub name, null), the server answers (its hub name, its registry address,
 * null) or (null, reason, null) and closes. After that every frame is (destination address,
 * source address, message). Frames are read on the link's own thread and handed to the hub; the
 * source of a message that cannot be read is told so.
 */
final class HubLink implements Runnable {
    /**
     * Both sides must send exactly this string; any difference refuses the link.
     */
    static final String kProtocolVersion = "isengard-1";
    private static final Module sModule = new Module("HubLink");

    private final PostOfficeHub fHub;
    private final Socket fSocket;
    private final DataInputStream fIn;
    private final DataOutputStream fOut;
    private final String fRemoteHost;
    private String fRemoteHubName;
    private boolean fClosed;

    HubLink(PostOfficeHub hub, Socket socket) throws IOException {
        fHub = hub;
        fSocket = socket;
        // Each frame is flushed whole, so Nagle's delay would only hold small messages back.
        socket.setTcpNoDelay(true);
        fIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        fOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Looked up once here, since getHostName may do a reverse DNS lookup.
        fRemoteHost = socket.getInetAddress().getHostName();
    }

    String getRemoteHubName() {
        return fRemoteHubName;
    }

    /** Client side of the handshake; gives the server's registry address. */
    Address connectAsClient() throws IOException {
        write(kProtocolVersion, fHub.getHubName(), null);
        Object[] answer = read(false);
        // A null first object means refusal; the reason is in the second.
        if (answer[0] == null) {
            throw new IOException("Refused by the server hub: " + answer[1]);
        }
        fRemoteHubName = (String)answer[0];
        return (Address)answer[1];
    }

    /** Server side of the handshake. */
    void acceptAsServer(Address registryAddress) throws IOException {
        Object[] hello = read(false);
        // The client may send any object or null first; equals on the constant handles both.
        if (!kProtocolVersion.equals(hello[0])) {
            // The reason is sent before throwing, so the client's connectAsClient can report it.
            write(null, "unsupported protocol " + hello[0] + ", expected " + kProtocolVersion, null);
            throw new IOException("Client " + fRemoteHost + " speaks protocol " + hello[0]);
        }
        fRemoteHubName = (String)hello[1];
        write(fHub.getHubName(), registryAddress, null);
    }

    /**
     * Sends a message. If it cannot be serialized the link stays up; if the socket fails the link
     * is closed.
     */
    void send(AMessage message, Address destination) throws MessageUndeliverableException {
        byte[] frame;
        try {
            // The whole frame is serialized before anything is written, so a message that fails to
            // serialize leaves no partial frame and the link stays usable.
            frame = encode(destination, message.getSourceAddress(), message);
        } catch (IOException e) {
            throw new MessageUndeliverableException("Cannot serialize " + message.toString(destination) + ": " + e, e);
        }
        try {
            writeFrame(frame);
        } catch (IOException e) {
            // After a failed write the stream state is unknown, so the link is closed.
            close();
            throw new MessageUndeliverableException("Link to " + fRemoteHubName + " lost: " + e, e);
        }
    }

    /** Reads and routes messages until the link closes. */
    public void run() {
        try {
            while (true) {
                Object[] frame = read(true);
                AMessage message = (AMessage)frame[2];
                message.setRemoteHost(fRemoteHost);
                fHub.receive(message, (Address)frame[0]);
                // A message that could not be read still goes to the hub. Its source, when known,
                // is also told it was undeliverable.
                if (message instanceof CorruptedMessage && frame[1] != null) {
                    fHub.receive(new MessageUndeliverableMessage(message, (Address)frame[0], message.toString((Address)frame[0]), null),
                            (Address)frame[1]);
                }
            }
        } catch (IOException e) {
            fHub.getFeedbackChannel().debug(sModule, "Link to " + fRemoteHubName + " ended: " + e);
        } catch (RuntimeException e) {
            // Includes a ClassCastException from a frame whose objects have the wrong types.
            fHub.getFeedbackChannel().error(sModule, "Link to " + fRemoteHubName + " failed", e);
        } finally {
            // The link is always closed, so the hub hears of it whatever ended the loop.
            close();
        }
    }

    void close() {
        // Only the flag is set under the lock; the socket close and linkClosed run once, outside
        // it.
        synchronized (this) {
            if (fClosed) {
                return;
            }
            fClosed = true;
        }
        try {
            // Closing the socket also makes a read blocked in run fail, which ends that thread.
            fSocket.close();
        } catch (IOException e) {
            // closed anyway
        }
        fHub.linkClosed(this);
    }

    private void write(Object first, Object second, Object third) throws IOException {
        writeFrame(encode(first, second, third));
    }

    private byte[] encode(Object first, Object second, Object third) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new IsengardObjectOutputStream(bytes);
        out.writeObject(first);
        out.writeObject(second);
        out.writeObject(third);
        // Closing flushes the object stream, so toByteArray holds all three objects.
        out.close();
        return bytes.toByteArray();
    }

    private void writeFrame(byte[] frame) throws IOException {
        // The length and the bytes are written under one lock, so frames from concurrent senders
        // never interleave.
        synchronized (fOut) {
            fOut.writeInt(frame.length);
            fOut.write(frame);
            fOut.flush();
        }
    }

    /**
     * Reads a frame. When the message of a message frame cannot be read, a
     * {@link CorruptedMessage} stands for it.
     */
    private Object[] read(boolean isMessage) throws IOException {
        int length = fIn.readInt();
        if (length < 0) {
            throw new IOException("Bad frame length " + length + " from " + fRemoteHost);
        }
        // The starting capacity is capped at 8192, so an announced length of 1,000,000 starts with
        // 8192 bytes and grows as data arrives.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        for (int left = length; left > 0; ) {
            // read may return fewer bytes than asked for; the loop runs until length bytes are in.
            int n = fIn.read(chunk, 0, Math.min(left, chunk.length));
            if (n < 0) {
                throw new EOFException("Frame from " + fRemoteHost + " cut short");
            }
            bytes.write(chunk, 0, n);
            left -= n;
        }
        byte[] frame = bytes.toByteArray();
        ObjectInputStream in = new IsengardObjectInputStream(new ByteArrayInputStream(frame), fHub);
        Object[] result = new Object[3];
        int read = 0;
        try {
            for (; read < result.length; read++) {
                result[read] = in.readObject();
            }
        } catch (ClassNotFoundException | IOException | RuntimeException e) {
            // read counts the objects already read. A handshake frame, or a frame whose
            // destination or source cannot be read, ends the link. With read == 2 only the message
            // failed.
            if (!isMessage || read < 2) {
                throw new IOException("Unreadable frame from " + fRemoteHost + ": " + e);
            }
            // The rest of the stream is abandoned; the message is the last object, so nothing else
            // is lost.
            result[2] = new CorruptedMessage(e.toString());
        }
        return result;
    }
}
