/*
 * Keeps an in-memory copy of a remote registry's entries, keyed by path string, and offers it as a
 * registry message service on a post office. The constructor gets a proxy to the real registry and
 * registers an ongoing query with it, so that the nested notification object adds, overwrites or
 * removes cached entries as the real registry reports changes. Lookups read the cache first and
 * fall back to the proxy on a miss, deletions drop the cached entry before forwarding, and every
 * other call goes straight to the proxy. The cache map is shared by the service and the
 * notification object, and both lock on the map itself.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ClonedRegistry
    extends MessageService
    implements IRegistryService
{
    /**
     * Proxy to the real registry, built in the constructor from the address passed in; every
     * forwarded call goes through it.
     */
    private IRegistryService fRegistry;
    
    /**
     * Maps a path string to its RegistryEntry. The same instance is handed to RegistryClone, so
     * every read or write synchronizes on this map.
     */
    private HashMap fRegistryCache;


    // the constructor of this server registers an ongoing query with the real registry
    // in order to maintain a clone of the registry in its memory
    public ClonedRegistry(PostOffice po, Address realRegistry)
        throws MailboxInUseException
    {
        super(po, 1);
        
        try {
            // Registers this object as the implementation of the registry interface; because that
            // interface is fixed, a failure is rethrown as an unchecked error.
            Class theClass = getRegistryServiceClass();
            initialize(theClass,this);
        }
        catch ( InvalidIsengardInterface e ) {
            throw new UnexpectedExceptionError(e);
        }
        
        fRegistry = (IRegistryService) MessageServiceFactory.getService(po, getRegistryServiceClass(), realRegistry);

        // Must exist before cloneRegistry runs, because the notification object keeps this exact
        // map reference.
        fRegistryCache = new HashMap();

        // mirror the real registry into the local cache
        cloneRegistry();

        allowAllGroupsToAccess();
    }

    private static Class fIRegistryServiceClass = null;
    
    /**
     * Loads the interface class on first use and caches it in the static field; later calls return
     * the stored Class.
     */
    private static Class getRegistryServiceClass()
    {
        if ( fIRegistryServiceClass == null ) {
            try {
                fIRegistryServiceClass = Class.forName("com.dorratra.isengard.registry.IRegistryService");
            }
            catch ( ClassNotFoundException e ) {
                // A missing interface class becomes an Error rather than a checked exception.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
        return fIRegistryServiceClass;
    }


    private void cloneRegistry()
    {
        RegistryClone clone = new RegistryClone(getPostOffice(),fRegistryCache);
        try {
            // Registers the query string ".*" with the notification object as its receiver. If
            // registration throws, the cache simply stays empty and every getEntry falls through
            // to the real registry.
            fRegistry.registerOngoingQuery(".*",clone);
        }
        catch ( Exception e ) {
            // failures to register the clone are ignored
        }
    }


    // QUERY METHODS
    // -------------


    public DirectoryPathAndEntry[] queryEntries(String query)
        throws ConnectionException, QuerySyntaxException
    {
        // we are not smart enough to evaluate the query with our local cache !
        // forward it to the real registry
        return fRegistry.queryEntries(query);
    }


    public void registerOngoingQuery(String query, AQueryNotification notification)
        throws ConnectionException, QuerySyntaxException, EndpointNotFoundException
    {
        // forwarded to the real registry
        fRegistry.registerOngoingQuery(query,notification);
    }


    // MUTATOR CASES
    // -------------


    public void addEntry(PostOfficeSpecifier postOffice, DirectoryPath path, RegistryEntry entry)
        throws ConnectionException, EntryAlreadyExistsException
    {
        // forward the call without interception; the cache is updated through the ongoing query
        fRegistry.addEntry(postOffice,path,entry);
    }


    public RegistryEntry getEntry(DirectoryPath path)
        throws ConnectionException, InvalidPathException, EntryNotFoundException
    {
        // The lock covers only the map lookup, so the remote call below runs without holding it
        // and does not block incoming notifications.
        synchronized (fRegistryCache) {
            // A null result counts as a miss, so a path absent from the cache still costs one
            // remote call.
            RegistryEntry entry = (RegistryEntry) fRegistryCache.get(path.getPathString());
            if ( entry != null )
                return entry;
        }
            
        // we have a cache miss; forward the call to the real registry
        return fRegistry.getEntry(path);
    }


    public void deleteEntry(DirectoryPath path)
        throws ConnectionException, InvalidPathException
    {
        // drop the cached entry, then forward the call to the real registry
        synchronized (fRegistryCache) {
            // Removed before the remote call, so if that call fails the path stays uncached and
            // later lookups go to the real registry until a notification restores it.
            fRegistryCache.remove(path.getPathString());
        }
        
        fRegistry.deleteEntry(path);
    }


    // SUBTREE METHODS
    // ---------------
    
    
    public String[] getSubDirectories(DirectoryPath path)
        throws ConnectionException, InvalidPathException
    {
        // we do not cache subdirectories, simply forward the call
        return fRegistry.getSubDirectories(path);
    }


    // CALLBACK METHODS
    // ----------------


    private static class RegistryClone
        extends AQueryNotification
    {
        private static final long serialVersionUID = -8217805732943434375L;

        private HashMap fRegistryCache;

        
        /**
         * Leaves the cache reference unset; only the two-argument constructor gives the callbacks
         * a map to update.
         */
        public RegistryClone()
        {
            super();
        }

        
        public RegistryClone(PostOffice po, HashMap registryCache)
        {
            super(po);
            // Stores the caller's map itself, not a copy, so updates made here are what getEntry
            // sees.
            fRegistryCache = registryCache;
        }
        
        
        public void dataAdded(Collection dataset)
            throws ConnectionException
        {
            synchronized (fRegistryCache) {
                for ( Iterator i = dataset.iterator(); i.hasNext(); ) {
                    DirectoryPathAndEntry entry = (DirectoryPathAndEntry)i.next();
                    String path = entry.getPath().getPathString(); 
                    // put replaces any earlier entry for the same path, which is why dataChanged
                    // can reuse this method.
                    fRegistryCache.put(path,entry.getEntry());
                }
            }
        }


        public void dataRemoved(Collection dataset)
            throws ConnectionException
        {
            synchronized (fRegistryCache) {
                for ( Iterator i = dataset.iterator(); i.hasNext(); ) {
                    DirectoryPathAndEntry entry = (DirectoryPathAndEntry)i.next();
                    String path = entry.getPath().getPathString(); 
                    // Removing a path that is not cached leaves the map unchanged.
                    fRegistryCache.remove(path);
                }
            }
        }


        public void dataChanged(Collection dataset)
            throws ConnectionException
        {
            // the update just overwrites old data
            dataAdded(dataset);
        }


        public void initialMatchesFinished()
            throws ConnectionException
        {
            // not relevant
        }


        public void noticeException(Exception e)
            throws ConnectionException
        {
            // exceptions are ignored
        }
    };
}
