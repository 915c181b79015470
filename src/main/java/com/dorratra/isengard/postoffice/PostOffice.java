package com.dorratra.isengard.postoffice;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.adt.IntHashMap;
import com.dorratra.util.concurrent.IncrementingNameThreadFactoryOLD;
import com.dorratra.util.concurrent.PooledVaryingExecutor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The PostOffice is where {@link Mailbox Mailboxes} register and where a
 * {@link #handleMessage(com.dorratra.isengard.message.AMessage, Address)
 * message} is routed. A PostOffice has one
 * {@link #getPostOfficeHub() parent hub}.
 * Messages sent to {@link Address Addresses} that are registered in this PostOffice
 * will be delivered to the Mailbox's {@link Mailbox#handleMessage(AMessage) handleMessage}.
 * Messages sent to other PostOffices will be routed by
 * this PostOffice's {@link PostOfficeHub Hub}.
 */
public final class PostOffice {

    /**
     * Name of the main post office.
     */
    public static final String kMainPostOfficeName = "main";

    /** Count of the messages delivered on this PostOffice. Used to
     * periodically close weakly referenced mailboxes.
     */
    private int fDeliveryCount;


    /**
     * Create a new PostOffice with the specified Hub and a specified
     * name. The created PostOffice will have <code>numThreads</code>
     * in its processing pool.
     * @param hub hub in which this PostOffice runs
     * @param poName name for the PostOffice
     * @param numThreads number of threads to run.
     */
    public PostOffice(PostOfficeHub hub, String poName, int numThreads) {
        this(hub, poName , numThreads, kMaxQueuedMessages);
    }
    /**
     * Create a new PostOffice with the specified Hub, name
     * and capacity. The created PostOffice will have <code>numThreads</code>
     * in its processing pool.
     * @param hub hub in which this PostOffice runs
     * @param poName name for the PostOffice
     * @param numThreads number of threads to run.
     * @param maxQueuedMessages maximun number of messages that can be enqueued.
     */
    public PostOffice(PostOfficeHub hub, String poName, int numThreads, int maxQueuedMessages) {
        CheckParameter.isPositive("Number of Mail Men",numThreads);
        CheckParameter.isPositive("Incoming message delivery queue size.", maxQueuedMessages);
        fName = new PostOfficeSpecifier(hub.getHubName(), poName);
        fPostOfficeHub = hub;
        // A load factor of 2.0 lets the table hold about twice its bucket count before it grows,
        // trading lookup speed for a smaller footprint.
        fMailboxMap = new IntHashMap(8, (float)2.0); //input tables are small, performance characteristics aren't necessary
        fNotification = Collections.synchronizedList(new ArrayList());
        fFeedback = hub.getFeedbackChannel();
        fReferenceQueue = new ReferenceQueue();
        fMailboxCloseMap = new HashMap();
        fMessageQueue = new BoundedLinkedQueue(maxQueuedMessages);
        // Core and maximum pool sizes are equal, so the pool stays at numThreads threads. The
        // bounded queue means callers block once maxQueuedMessages items are waiting.
        fMailMen = new PooledVaryingExecutor("PO", fMessageQueue, numThreads, numThreads);
        ThreadFactory tf = new IncrementingNameThreadFactoryOLD(new StringBuffer("PO:").append(poName).append(" Mailman").toString(), fPostOfficeHub.getThreadFactory());
        fMailMen.setThreadFactory(tf);
        // A keep-alive of almost Integer.MAX_VALUE milliseconds, about 24.8 days, keeps idle
        // mailmen from timing out.
        fMailMen.setKeepAliveTime(2147483646L);
        // The constructor registers this PostOffice with the hub last, after every field has been
        // set up, but it is still done from inside the constructor.
        hub.addLocalPostOffice(this);
    }

    /**
     * Create a PostOffice in the specified Hub with the specified name.
     * @param hub hub in which this PostOffice runs
     * @param poName name for the PostOffice
     */
    public PostOffice(PostOfficeHub hub, String poName) {
        this(hub, poName, 1);
    }

    /**
     * A description of the PostOffice, which is it's Specifier.
     * @return Specifier of the PostOffice.
     */
    public String toString() {
        return fName.toString();
    }

    /** Get the number of mailboxes currently registered in this PostOffice
     */
    public int getNumMailboxes() {
        synchronized(fMailboxMap) {
            return fMailboxMap.size();
        }
    }

    /**
     * Debugging function to cause the PostOffice to dump the creation stacks
     * of its mailboxes.
     */
    public void debugDumpMailboxes() {
        // The flag is a local constant set to false, so this method currently never dumps
        // anything.
        boolean isDebug = false;
        if (isDebug) {
            synchronized(fMailboxMap) {
                Mailbox[] values = (Mailbox[])fMailboxMap.values().toArray(new Mailbox[0]);
                for (int i = 0; i < values.length; i++) {

                    values[i].dumpCreationStack();
                }
            }
        }
    }

    /**
     * Tell if this post office has been closed.
     */
    public boolean isClosed() {
        return fIsClosed;
    }

    /**
     * Close down the mailboxes and notify the parent hub.
     * If this PostOffice is already closed ({@link #isClosed()})
     * execution will return with no actions taken.
     */
    public void close() {
        // set closing to true so that mailboxes know their post office has been
        // closed.
        synchronized(this) {
            if (isClosed()) {
                return; // already closed.
            }
            fIsClosed = true;
        }
        // close all non-system mailboxes first.
        // closing a mailbox may remove it from the mailbox map,
        // so grab a local list.
        Mailbox[] values;
        // This is a snapshot taken under the lock. Mailbox.close() calls back into closeMailbox,
        // which removes entries from the map, so iterating the live map while closing would change
        // it under the loop.
        synchronized(fMailboxMap) {
            values = (Mailbox[])fMailboxMap.values().toArray(new Mailbox[0]);
        }
        for (int i = 0; i <values.length; i++) {
            if (!values[i].getIsSystemService()) {
                values[i].close();
            }
        }
        // then close all remaining mailboxes.
        synchronized(fMailboxMap) {
            values = (Mailbox[])fMailboxMap.values().toArray(new Mailbox[0]);
        }
        for (int i = 0; i <values.length; i++) {
            values[i].close();
        }
        // The hub drops this PostOffice after all of its mailboxes are closed. shutdownNow then
        // interrupts the mailmen, and any messages still queued are not delivered.
        fPostOfficeHub.removePostOffice(this);
        fMailMen.shutdownNow();
    }

    /**
     * Get the parent {@link PostOfficeHub Hub} of this PostOffice.
     */
    public PostOfficeHub getPostOfficeHub() {
        return fPostOfficeHub;
    }

    public int getNumQueuedMessages() {
        return fMessageQueue.size();
    }

    /**
     * Package level access for {@link Mailbox} usage.
     *
     * Register the specified mailbox with the PostOffice using the
     * specified number. If the mailbox number is already in use,
     * {@link MailboxInUseException} will be thrown.
     */
    synchronized void registerNewMailbox(Mailbox theMailbox, int mailboxNumber)
    throws MailboxInUseException
    {
        // Number 1 is the registry's mailbox number. Registering it tells the hub that the
        // registry address is in this PostOffice, and this happens before the duplicate check
        // below, even if the registration then fails.
        if (mailboxNumber == 1) {
            // This post office is now the registry.
            fPostOfficeHub.setRegistryAddress(theMailbox.getAddress());
        }
        Mailbox temp;
        synchronized(fMailboxMap) {
            // IntHashMap.put replaces any existing entry, so a collision is detected only after
            // the fact. The old mailbox is put back before throwing, so a failed registration
            // leaves the map as it was.
            temp = (Mailbox)fMailboxMap.put(mailboxNumber,theMailbox);
            if (temp != null) {
                // restore whatever was in the mailbox.
                fMailboxMap.put(mailboxNumber, temp);
                throw new MailboxInUseException();
            }
        }
    }

    /**
     * Unregister a mailbox from the PostOffice. This is
     * invoked by Mailbox from their
     * {@link Mailbox#close()} implementations.
     */
    void closeMailbox(Mailbox theMailbox) {
        synchronized(fMailboxMap) {
            fMailboxMap.remove(theMailbox.getMailboxNumber());
        }
    }


    /**
     * Sequential allocation of next mailbox number.
     * Mailbox numbers below 256 are never handed out.
     */
    public synchronized int getNextSequentialMailboxNumber() {
        int retval = fMailboxSequenceNum;
        // Masking with Integer.MAX_VALUE clears the sign bit, so when the counter passes
        // Integer.MAX_VALUE it wraps to 0 instead of going negative; the check below then lifts it
        // back to 256. Numbers below 256 are thus never produced after wrap-around either.
        fMailboxSequenceNum = (fMailboxSequenceNum+1) & Integer.MAX_VALUE;
        if (fMailboxSequenceNum < 256) {
            fMailboxSequenceNum = 256;
        }
        return retval;
    }

    /**
     * Package access for {@link Mailbox Mailboxes}. Create a new
     * mailbox with a PostOffice-unique number in this PostOffice.
     */
    int createNewMailbox(Mailbox theMailbox) {
        // Loops until a free number is found. After wrap-around the counter can land on numbers
        // still in use, and registerNewMailbox rejects those, so the next number is tried. This
        // never ends if every number from 256 up is taken.
        while(true) {
            int nextMbox = getNextSequentialMailboxNumber();
            try {
                registerNewMailbox(theMailbox, nextMbox);
                return nextMbox;
            } catch(MailboxInUseException e) {
            }
        }
    }

    /** Cached class of IRegistryService. **/
    static Class sRegistryServiceClass;
    /**
     * Get an {@link IRegistryService} for the registry address
     * of this PostOffice.
     *
     * @return an IRegistryService on this PostOffice.
     * @throws ConnectionException if the Proxy cannot be created.
     * @see MessageServiceFactory for details on message service resolution.
     */
    public IRegistryService getRegistry() throws ConnectionException {
        Class serviceClass = sRegistryServiceClass;
        if (serviceClass == null) {
            try {
                // The class is loaded by name once and cached. A benign race between threads can
                // load it twice, which only repeats the same lookup. A missing class is rethrown
                // as NoClassDefFoundError, which callers do not have to declare.
                serviceClass = Class.forName("com.dorratra.isengard.registry.IRegistryService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            sRegistryServiceClass = serviceClass;
        }
        return (IRegistryService)MessageServiceFactory.getService(this, serviceClass, getRegistryAddress());

    }

    public IRegistryServiceLocal getLocalRegistry() {
        return getPostOfficeHub().getLocalRegistry();
    }


    /**
     * Get the Address of the registry.
     * @return Address that points at the registry (and the proper PostOffice)
     */
    public Address getRegistryAddress() throws ConnectionException {
        return fPostOfficeHub.getRegistryAddress();
    }

    /**
     * This PostOffice's Specifier as given by a
     * parent {@link PostOfficeHub Hub} on creation.
     * When creating {@link Address Addresses} for Mailboxes
     * in this PostOffice, this Specifier is used.
     */
    public PostOfficeSpecifier getSpecifier() {
        return fName;
    }

    private boolean isLocalDelivery(Address destination) {
        return (destination.getPostOffice().equals(fName));
    }

    public void validateMailbox(Address ref) {
        if (ref == null) {
            return;
        }
        Mailbox mailbox = getMailboxFromAddress(ref);
        // A null address counts as valid; a non-null address must map to a registered mailbox,
        // otherwise this throws.
        if (mailbox == null) {
            throw new RuntimeException("Invalid mailbox at " + ref);
        }
    }
    public IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }
    
    private boolean deliverInternal(AMessage message, Address destination) {
        boolean messageDelivered = true;
        // The counter is post-incremented and masked with 0x7ff (2047), so the sweep runs on every
        // 2048th delivery: when the count before incrementing is 2047, 4095, and so on. The
        // counter is not synchronized, so under several mailman threads the sweep interval is only
        // approximate.
        if ((fDeliveryCount++ & 0x000007ff) ==  0x000007ff) {
            // every 2048 messages delivered we'll ask this question.
            closeAllWeaklyReferencedMailboxes();
        }
        Mailbox mailbox = getMailboxFromAddress(destination);
        // Unknown mailbox: an undeliverable notice goes back to the sender, but only if the
        // message has a source address. Messages without one are dropped silently and are not
        // logged either.
        if (mailbox==null) {
            // Destination mailbox is not registered; report back to the sender.
            messageDelivered = false;
            if (message.getSourceAddress() != null) {
                MessageUndeliverableMessage reportError = new MessageUndeliverableMessage(message,
                    destination, "Destination Mailbox Closed", null);
                try {
                    handleMessage(reportError, message.getSourceAddress());
                } catch (MessageUndeliverableException e) {
                	// Drop.
                }
                getFeedbackChannel().debug(sModule, new StringBuffer("Message sent to unregistered mailbox ").append(message.toString(destination)).toString());
            }
            return messageDelivered; // Nothing more to do for this message
        }
        if (getFeedbackChannel().isTraceEnabled(sModule)) {
            getFeedbackChannel().trace(sModule, new StringBuffer("Delivering ").append(message.toString(destination)).toString());
            }
        // Corrupted messages are logged and never handed to the mailbox. Any failure while
        // building the log text is swallowed, so it cannot interrupt the delivery thread.
        if (message instanceof CorruptedMessage) {
        	try {
	            Object handler = mailbox.getInvocationHandler();
	            StringBuffer buf = new StringBuffer();
				buf.append("Received corrupted message: ");
	            buf.append(message.toString(destination));
	            buf.append(" for: ");
	            buf.append(mailbox);
	            buf.append(" class: ");
	            buf.append(mailbox.getClass().getName());
	            if (handler != null) {
	            	buf.append(" handler: ");
	            	buf.append(handler.getClass().getName());
	            }
	            getFeedbackChannel().error(sModule, buf.toString());
        	} catch (Exception e) {
        		// not a high enough priority to "fall down"
        	}
            return false;
        }
        try {
            // fActiveDeliveryThreads counts the threads currently inside a mailbox handler. It is
            // decremented in finally, so it stays balanced even when the handler throws.
            synchronized(this) {
                fActiveDeliveryThreads++;
            }
            mailbox.handleMessage(message);
        }	catch (Throwable t) {
            getFeedbackChannel().error(sModule, "PostOffice thread caught exception while delivering message.", t);
            fPostOfficeHub.reportUnrecoverableException(t);
            messageDelivered = false;
        } finally{
            synchronized(this) {
                fActiveDeliveryThreads--;
            }
        }
        return messageDelivered;
    }

    /**
     * Routes a message. Messages destined for
     * this PostOffice will be delivered to their {@link Mailbox mailboxes}, all others will be delegated
     * to the {@link PostOfficeHub parent hub}.
     *
     * @param message message to route.
     * @param destination destination to route to.
     */
    public void handleMessage(final AMessage message, final Address destination) throws MessageUndeliverableException {
    	Assertion.wilyAssert(destination != null);
        if (isLocalDelivery(destination)) {
            deliverInternal(message,destination);
        } else {
            // Remote messages go straight to the hub on the calling thread. Local messages are
            // also delivered synchronously here; only deliverFromHub uses the queue.
            fPostOfficeHub.routeMessage(message, destination); // don't bother going through thread queue
        }
    }

    /**
     * Used by the Hub to deliver messages routed to this PostOffice.
     */
    public void deliverFromHub(AMessage message, Address destination) {
        // The message decides between synchronous delivery on the hub's thread and handoff to this
        // PostOffice's mailman pool.
        if (message.getHubShouldDirectDeliver()) {
            deliverInternal(message, destination);
        } else {
            try {
                enqueueMessage(message,destination);
            } catch (InvalidPostOfficeException e) {
                 // This should never happen. If it does, it is a disaster condition
                getFeedbackChannel().error(e);
            }
        }
    }
    // list of current notification handlers
    private final List fNotification;

    /**
     * Add a notification handler that will get specifier
     * updates when PostOffices are added/removed.
     */
    public void addPostOfficeNotification(IPostOfficeNotification handler) {
        fNotification.add(handler);
    }

    /**
     * Stop updating the specified notification handler.
     */
    public void removePostOfficeNotification(IPostOfficeNotification handler) {
        fNotification.remove(handler);
    }

    /**
     * Tell the notification handlers that a new PostOffice is available.
     */
    public void postOfficeAdded(PostOfficeSpecifier poName) {
        // The synchronized list is copied to an array first, so handlers run without holding its
        // lock and may add or remove handlers while being called.
        IPostOfficeNotification handler[] =
            (IPostOfficeNotification[])fNotification.toArray(new IPostOfficeNotification[0]);
        // handle delivery outside of synchronized region so we won't lock
        for (int i=0; i<handler.length; i++) {
            handler[i].postOfficeAdded(poName);
        }
    }

    public void postOfficeRemoved(PostOfficeSpecifier poName) {
        IPostOfficeNotification handler[] =
            (IPostOfficeNotification[])fNotification.toArray(new IPostOfficeNotification[0]);
        // handle delivery outside of synchronized region so we won't lock
        for (int i=0; i<handler.length; i++) {
            handler[i].postOfficeRemoved(poName);
        }
    }

    public boolean isConnectedPO(PostOfficeSpecifier name) {
        return fPostOfficeHub.isConnectedPO(name);
    }

    /**
     * Convenience method to check if local PostOffice contains
     * a {@link Mailbox} with given {@link Address}.
     *
     * @param mbox address of Mailbox to ensure is in this PostOffice.
     * @return true if a mailbox with the address's mailbox number
     *  is in this PostOffice.
     */
    public final boolean containsMailbox(Address mbox) {
        if (getMailboxFromAddress(mbox) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the Mailbox with an equivalent Address from within the PostOffice.
     * If none currently known to be registered, null is returned.
     */
    public final Mailbox getMailboxFromAddress(Address address)
    {
        Mailbox result;
        synchronized(fMailboxMap) {
            // The lookup uses only the mailbox number. The PostOffice part of the address is not
            // checked, so an address for another PostOffice with the same number still matches
            // here.
            result = (Mailbox)fMailboxMap.get(address.getMailboxNumber());
        }
        return result;
    }

    /**
     * Returns the canonical Address equivalent to the specified Address.
     *
     * @param destination Address to be matched for a mailbox
     * @return the Address of the matching Mailbox, or null if none is registered.
     */
    public Address getCanonicalAddress(Address destination) {
        Mailbox mailbox = getMailboxFromAddress(destination);
        if (mailbox == null) {
            return null;
        } else {
            return mailbox.getAddress();
        }
    }

    /**
     * Enqueue a message for local delivery. 
     */
    void enqueueMessage(final AMessage message, final Address destination) throws InvalidPostOfficeException {
        /** not in our office! **/
        if (!destination.getPostOffice().equals(fName)) {
            throw new InvalidPostOfficeException(destination, fName);
        }
        // execute can block on a full bounded queue and throw InterruptedException. Delivery is
        // retried until it succeeds, unless the PostOffice has been closed, in which case the
        // message is dropped without notice.
        while(true) {
            try {
                fMailMen.execute(new DeliveryItem(message, destination)); 
                return;
            } catch (InterruptedException e) {
                if (getFeedbackChannel().isTraceEnabled(sModule)) {
                    getFeedbackChannel().trace(sModule, new StringBuffer("PostOffice enqueueMessage: Is PostOffice closed ").append(isClosed()).toString(), e);
                }
                // stop retrying once the PostOffice has been closed.
                if (isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * Register a close on weak reference operation with the weak
     * reference object reclamation queue. When <code>proxy</code>
     * is garbage collected, <code>mailboxToClose</code> will be
     * closed.
     *
     * @param mailboxToClose mailbox to close is <code>proxy</code> is
     * ever finalized.
     * @param proxy proxy object that will be finalized when unreferenced.
     */
    public void registerCloseOnWeakReference(Mailbox mailboxToClose, Object proxy) {
        synchronized (fMailboxCloseMap) {
            // The WeakReference is the key and the proxy is not held anywhere in the map, so the
            // map alone never keeps the proxy alive. The mailbox value is held strongly until the
            // sweep removes it.
            fMailboxCloseMap.put(new WeakReference(proxy, fReferenceQueue), mailboxToClose);
        }
    }

    /**
     * Go through all weak references mailboxes that have
     * reclaimed their proxy objects since last call and
     * close them.
     */
    private void closeAllWeaklyReferencedMailboxes() {
        while(true) {
            // poll() does not block; it returns null once every reference enqueued so far has been
            // handled, which ends the sweep.
            Reference next = fReferenceQueue.poll();
            if (next == null) {
                return;
            }
            Mailbox mbox;
            synchronized(fMailboxCloseMap) {
                mbox = (Mailbox)fMailboxCloseMap.remove(next);
            }
            // Every reference in fReferenceQueue was registered through
            // registerCloseOnWeakReference with fReferenceQueue as its queue, so each one polled
            // here has an entry in the close map.
            mbox.close();
        }
    }


    /**
     * Queue item that delivers a message to its destination on a mailman thread.
     */
    private class DeliveryItem implements Runnable {
        final AMessage fMessage;
        final Address fAddress;

        public DeliveryItem(AMessage message, Address address) {
            this.fMessage = message;
            this.fAddress = address;
        }

        public void run() {
        	try {
        		RemoteCallerInfo origCaller = (RemoteCallerInfo)sRemoteCaller.get();
        		// Only the outermost delivery on a thread records the caller. A nested delivery
        		// keeps its existing info, and the finally block restores whatever was there
        		// before, which is null at the top level.
        		if (origCaller == null && fMessage.getSourceAddress() != null) {
        			// this is the top level queue caller.
        			PostOfficeSpecifier remote = fMessage.getSourceAddress().getPostOffice();
        			RemoteCallerInfo currentCaller = new RemoteCallerInfo(remote, fMessage.getRemoteHost());
        			sRemoteCaller.set(currentCaller);
        		}
        		try {
        			deliverInternal(fMessage, fAddress);
        		} finally {
        			sRemoteCaller.set(origCaller);
        		}
        	} catch (Throwable e) {
        		getFeedbackChannel().error(sModule, "PostOffice thread caught exception.", e);
        	}
        }
    }
    /**
     * With the default of Integer.MAX_VALUE the queue is in practice unbounded.
     */
    private static int kMaxQueuedMessages = Integer.MAX_VALUE;
	private static RemoteCallerInfo sInternalRemoteCaller = 
		new RemoteCallerInfo(new PostOfficeSpecifier("Local","Local"), "localhost");
	private static Module sModule = new Module("PostOffice");
	private static ThreadLocal sRemoteCaller = new ThreadLocal();
	
	/**
	 * If you are in the context of a remote call to an object
	 * you can find out the a specifier for the PO that called you
	 * and the String name of the machine that called you.
	 * No security is implied by this information.
	 * @return the caller info of the current delivery, or the internal
	 * caller info if there is none.
	 */
	public static RemoteCallerInfo getRemoteCallerInfo() {
		RemoteCallerInfo retval = (RemoteCallerInfo)sRemoteCaller.get();
		// Threads that are not in a queued delivery get the shared "Local"/"localhost" caller info
		// instead of null.
		if (retval == null) {
			retval = sInternalRemoteCaller;
		}
		return retval;
	}

	/**
	 * Shared RemoteCallerInfo representing a call that originated
	 * from the local PostOffice.
	 * @return RemoteCallerInfo representing a local call.
	 */
	public static RemoteCallerInfo getInternalCallerInfo() {
		return sInternalRemoteCaller;
	}

	/**
	 * Returns the async executor of the parent hub. Ordered executors
	 * ensure that a stream of callbacks are delivered in the
	 * order they are dispatched.
	 *
	 * @return Executor that guarantees in order delivery.
	 */
	public Executor getOrderedAsyncExecutor() {
		return fPostOfficeHub.getAsyncExecutor();
	}

	/**
	 * An unordered executor for this post office that will enqueue "execute" requests
	 * on a pool of dequeuing threads set at the time of creation.
	 */
	public Executor getUnorderedAsyncExecutor() {
		return fMailMen;
	}
	
	private final IModuleFeedbackChannel fFeedback;
    private int fMailboxSequenceNum = 256; // Counter for automatic mailbox numbering
    private final PostOfficeSpecifier fName;			// Specifier of this PostOffice
    private final PostOfficeHub fPostOfficeHub;			// Parent hub
    private final IntHashMap fMailboxMap;        // Map of registered mailboxes
    private volatile boolean fIsClosed; //whether this PostOffice has been closed.
    private final HashMap fMailboxCloseMap;
    private final ReferenceQueue fReferenceQueue;
    private final PooledVaryingExecutor fMailMen;
    private final BoundedLinkedQueue fMessageQueue;
    private int fActiveDeliveryThreads;

    public synchronized int getActiveThreadCount() {
        return fActiveDeliveryThreads;
    }
}
