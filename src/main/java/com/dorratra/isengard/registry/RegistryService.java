/*
 * Keeps registry entries in a sorted map keyed by path string, each tagged with the post office
 * that added it, and answers lookups, regex queries and subdirectory listings from that map under
 * the object's lock. Every change that matches an ongoing query becomes a task on the post
 * office's ordered executor, which calls the query's notification through a callback connector.
 * When a hub's link is lost, the hub calls deleteEntriesOfHub, which removes that hub's entries
 * and reports each removal to matching queries.
 */
package com.dorratra.isengard.registry;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.IQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The registry a server hub serves at mailbox 1 of its main post office, held in memory.
 * Ongoing queries are told about changes in order, on the hub's ordered executor; a query whose
 * notification cannot be reached is dropped.
 */
public class RegistryService extends MessageService implements IRegistryService, IRegistryServiceLocal {
    /**
     * Kinds of notification handed to send: entries added, entries removed, and the end of the
     * initial matches.
     */
    private static final int kAdded = 0;
    private static final int kRemoved = 1;
    private static final int kFinished = 2;

    /** Path string to Item, sorted by path. */
    private final Map fEntries = new TreeMap();
    /**
     * Registered Query objects, read and changed only while holding this object's lock, including
     * by the task that drops an unreachable query.
     */
    private final List fQueries = new ArrayList();

    /**
     * Takes mailbox 1 of the given post office, so a second registry in the same post office fails
     * with MailboxInUseException.
     */
    public RegistryService(PostOffice po) throws MailboxInUseException {
        super(po, 1);
        try {
            initialize(IRegistryService.class, this);
        } catch (InvalidIsengardInterface e) {
            throw new UnexpectedExceptionError(e);
        }
        allowAllGroupsToAccess();
    }

    public void addEntry(PostOfficeSpecifier owner, DirectoryPath path, RegistryEntry entry) throws EntryAlreadyExistsException {
        // An invalid path here throws the unchecked IllegalArgumentException, while the other
        // calls throw InvalidPathException.
        if (!isValid(path)) {
            throw new IllegalArgumentException("Invalid registry path " + path);
        }
        synchronized (this) {
            if (fEntries.containsKey(path.getPathString())) {
                throw new EntryAlreadyExistsException(path.getPathString());
            }
            fEntries.put(path.getPathString(), new Item(owner, entry));
            // Notifying while still holding the lock queues the tasks in the same order as the
            // changes are made.
            notifyQueries(kAdded, new DirectoryPathAndEntry(path, entry));
        }
    }

    public synchronized void deleteEntry(DirectoryPath path) throws InvalidPathException {
        checkPath(path);
        Item item = (Item)fEntries.remove(path.getPathString());
        // Deleting a path with no entry removes nothing and notifies no query.
        if (item != null) {
            notifyQueries(kRemoved, new DirectoryPathAndEntry(path, item.fEntry));
        }
    }

    public synchronized RegistryEntry getEntry(DirectoryPath path) throws EntryNotFoundException, InvalidPathException {
        checkPath(path);
        Item item = (Item)fEntries.get(path.getPathString());
        if (item == null) {
            throw new EntryNotFoundException(path.getPathString());
        }
        return item.fEntry;
    }

    public synchronized DirectoryPathAndEntry[] queryEntries(String query) throws QuerySyntaxException {
        return (DirectoryPathAndEntry[])getMatches(compile(query)).toArray(new DirectoryPathAndEntry[0]);
    }

    public synchronized String[] getSubDirectories(DirectoryPath path) throws InvalidPathException {
        checkPath(path);
        // Makes the prefix end in exactly one slash: both "/a" and "/a/" give "/a/".
        String prefix = path.getPathString().endsWith("/") ? path.getPathString() : path.getPathString() + '/';
        TreeSet names = new TreeSet();
        for (Iterator it = fEntries.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            // For prefix "/a/" and key "/a/b/c", indexOf from index 3 finds the slash at 4 and "b"
            // is added; key "/a/b" has no later slash, gets -1 and is skipped, so only directories
            // holding deeper entries are listed.
            int end = key.indexOf('/', prefix.length());
            if (key.startsWith(prefix) && end > 0) {
                names.add(key.substring(prefix.length(), end));
            }
        }
        return (String[])names.toArray(new String[0]);
    }

    public void registerOngoingQuery(String query, AQueryNotification notification)
            throws QuerySyntaxException, EndpointNotFoundException {
        // Compiling before taking the lock means a bad query throws QuerySyntaxException before
        // anything is registered.
        Pattern pattern = compile(query);
        CallbackConnector connector = new CallbackConnector(getPostOffice(), notification, IQueryNotification.class);
        Query q = new Query(pattern, connector, notification.toString());
        synchronized (this) {
            // Adding the query and taking its initial matches under one lock means no change can
            // fall between the two; kFinished is queued even when nothing matched.
            fQueries.add(q);
            List matches = getMatches(pattern);
            if (!matches.isEmpty()) {
                send(q, kAdded, matches);
            }
            send(q, kFinished, null);
        }
    }

    /**
     * Removes through the iterator to change the map while walking it; entries whose owner is null
     * are kept.
     */
    public synchronized void deleteEntriesOfHub(String hubName) {
        for (Iterator it = fEntries.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Item item = (Item)e.getValue();
            if (item.fOwner != null && item.fOwner.getHubName().equals(hubName)) {
                it.remove();
                notifyQueries(kRemoved, new DirectoryPathAndEntry(new DirectoryPath((String)e.getKey()), item.fEntry));
            }
        }
    }

    /**
     * Uses matches(), so the pattern must cover the whole path: "/svc/.*" matches "/svc/a" and
     * "/svc/a/b", while "/svc" matches neither. Results come in path order from the TreeMap.
     */
    private List getMatches(Pattern pattern) {
        List matches = new ArrayList();
        for (Iterator it = fEntries.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            if (pattern.matcher((String)e.getKey()).matches()) {
                matches.add(new DirectoryPathAndEntry(new DirectoryPath((String)e.getKey()), ((Item)e.getValue()).fEntry));
            }
        }
        return matches;
    }

    /**
     * Callers hold the lock; each query whose pattern matches the changed path gets a one-element
     * list.
     */
    private void notifyQueries(int kind, DirectoryPathAndEntry change) {
        for (Iterator it = fQueries.iterator(); it.hasNext();) {
            Query q = (Query)it.next();
            if (q.fPattern.matcher(change.getPath().getPathString()).matches()) {
                send(q, kind, Collections.singletonList(change));
            }
        }
    }

    /** Sends on the ordered executor, so the registry never waits on a notification. */
    private void send(final Query q, final int kind, final Collection data) {
        final Executor executor = getPostOffice().getOrderedAsyncExecutor();
        try {
            executor.execute(new Runnable() {
                public void run() {
                    IQueryNotification target = (IQueryNotification)q.fConnector.getInterface();
                    try {
                        if (kind == kAdded) {
                            target.dataAdded(data);
                        } else if (kind == kRemoved) {
                            target.dataRemoved(data);
                        } else {
                            target.initialMatchesFinished();
                        }
                    } catch (ConnectionException e) {
                        synchronized (RegistryService.this) {
                            fQueries.remove(q);
                        }
                        getPostOffice().getFeedbackChannel().debug("Dropped registry query " + q.fName + ": " + e);
                    }
                }
            });
        } catch (InterruptedException e) {
            // If interrupted while handing the task in, the notification is not sent and the
            // thread's interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turns a regex syntax error into QuerySyntaxException carrying the same message.
     */
    private static Pattern compile(String query) throws QuerySyntaxException {
        try {
            return Pattern.compile(query);
        } catch (PatternSyntaxException e) {
            throw new QuerySyntaxException(e.getMessage());
        }
    }

    /**
     * A null path string or one not starting with '/' is invalid.
     */
    private static boolean isValid(DirectoryPath path) {
        return path.getPathString() != null && path.getPathString().startsWith("/");
    }

    private static void checkPath(DirectoryPath path) throws InvalidPathException {
        if (!isValid(path)) {
            throw new InvalidPathException("Invalid registry path " + path);
        }
    }

    /**
     * Pairs an entry with the post office that added it, which deleteEntriesOfHub matches by hub
     * name.
     */
    private static final class Item {
        final PostOfficeSpecifier fOwner;
        final RegistryEntry fEntry;

        Item(PostOfficeSpecifier owner, RegistryEntry entry) {
            fOwner = owner;
            fEntry = entry;
        }
    }

    /**
     * fName is the notification's toString, used only in the debug message when the query is
     * dropped.
     */
    private static final class Query {
        final Pattern fPattern;
        final CallbackConnector fConnector;
        final String fName;

        Query(Pattern pattern, CallbackConnector connector, String name) {
            fPattern = pattern;
            fConnector = connector;
            fName = name;
        }
    }
}
