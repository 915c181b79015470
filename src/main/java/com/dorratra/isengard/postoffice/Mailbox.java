package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;

/**
 * A numbered receiver of messages in a {@link PostOffice}. Numbers below 256 are system mailboxes
 * (1 is the registry); the others are handed out in sequence.
 */
public abstract class Mailbox {
    private final PostOffice fPostOffice;
    private final Address fAddress;
    /**
     * Captured when the mailbox is built, so dumpCreationStack can show where it was made. Every
     * mailbox pays for one stack capture.
     */
    private final Throwable fCreationStack = new Throwable("Mailbox creation");
    private volatile boolean fClosed;

    /** Registers the mailbox under the next free number. */
    protected Mailbox(PostOffice po) {
        fPostOffice = po;
        // The post office receives this before fAddress is set, so it must not call getAddress
        // while registering it.
        fAddress = new Address(po.getSpecifier(), po.createNewMailbox(this));
    }

    /** Registers the mailbox under the given number. */
    protected Mailbox(PostOffice po, int mailboxNumber) throws MailboxInUseException {
        fPostOffice = po;
        fAddress = new Address(po.getSpecifier(), mailboxNumber);
        po.registerNewMailbox(this, mailboxNumber);
    }

    /** Handles a message delivered by the post office. */
    public abstract void handleMessage(AMessage message);

    /** The object that messages are finally handed to, null if there is none. */
    public Object getInvocationHandler() {
        return null;
    }

    public Address getAddress() {
        return fAddress;
    }

    public int getMailboxNumber() {
        return fAddress.getMailboxNumber();
    }

    public PostOffice getPostOffice() {
        return fPostOffice;
    }

    public boolean getIsSystemService() {
        // Numbers 0 to 255 are system services.
        return getMailboxNumber() < 256;
    }

    public boolean isClosed() {
        return fClosed;
    }

    /** Unregisters the mailbox; later messages to its address are undeliverable. */
    public void close() {
        // Set before unregistering, and volatile, so other threads see the mailbox closed no later
        // than it leaves the post office.
        fClosed = true;
        fPostOffice.closeMailbox(this);
    }

    public void dumpCreationStack() {
        fPostOffice.getFeedbackChannel().debug("Mailbox " + fAddress + " created at:", fCreationStack);
    }

    public String toString() {
        return getClass().getName() + '[' + fAddress + ']';
    }
}
