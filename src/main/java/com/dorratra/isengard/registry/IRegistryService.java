package com.dorratra.isengard.registry;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * The directory of services, sinks and streams, served at mailbox 1 of the server hub's main post
 * office. Paths start with '/'; queries are regular expressions over whole paths.
 */
public interface IRegistryService extends IMessageService {
    /**
     * Adds an entry. It belongs to the given post office and is dropped when that post office's
     * hub loses its link.
     */
    void addEntry(PostOfficeSpecifier owner, DirectoryPath path, RegistryEntry entry)
            throws EntryAlreadyExistsException, ConnectionException;

    /** Deletes the entry at the path; a path without entry is left as it is. */
    void deleteEntry(DirectoryPath path) throws InvalidPathException, ConnectionException;

    /**
     * A valid path without an entry throws EntryNotFoundException. A path not starting with '/'
     * throws InvalidPathException.
     */
    RegistryEntry getEntry(DirectoryPath path)
            throws EntryNotFoundException, InvalidPathException, ConnectionException;

    /**
     * Each path must match whole: "/svc/.*" matches "/svc/a/b" but not "/svc". RegistryService
     * returns results in path order, and an empty array when nothing matches.
     */
    DirectoryPathAndEntry[] queryEntries(String query) throws ConnectionException, QuerySyntaxException;

    /** The names of the directories right below the path. */
    String[] getSubDirectories(DirectoryPath path) throws ConnectionException, InvalidPathException;

    /**
     * Tells the notification about the entries matching the query now, then about every matching
     * entry added or deleted later, until it can no longer be reached.
     */
    void registerOngoingQuery(String query, AQueryNotification notification)
            throws ConnectionException, QuerySyntaxException, EndpointNotFoundException;
}
