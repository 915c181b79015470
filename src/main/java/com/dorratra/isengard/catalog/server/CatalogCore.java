package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.IContainerControlService;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.DirectoryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.DirectoryPathTokenizer;
import com.dorratra.isengard.util.tree.DirectoryTreeNode;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *   This class is the core functionality of the Catalog Bean. It manages
 * the actual collection of <code>IsengardBeans</code> in a directory tree
 * and forwards the activation, removal and update of each bean to the
 * bean's container.
 */
class CatalogCore {
    private static Module sModule = new Module( "CatalogCore" );
    private static final IsengardBeanDescriptor[] kNoResults = new IsengardBeanDescriptor[0];
    
    private final DirectoryTreeNode     fRootNode;
    private final IModuleFeedbackChannel fFeedback;
    private final PostOffice fPostOffice;
    private int fOrder = 0;
    
    CatalogCore( PostOffice po, IModuleFeedbackChannel feedback ) {
        fFeedback = feedback;
        fPostOffice = po;
        // A PostOffice is required, since every container lookup goes through it.
        if ( fPostOffice == null )
            Assertion.wilyAssert( false );
        
        // The root node has an empty name, and every bean path is resolved below it.
        fRootNode = new DirectoryTreeNode( null, "", null );
    }
    
    /**
     *   Adds a new bean to the Directory Tree that makes up the Catalog. In
     * addition, this causes the Bean to be added to the respective BeanContainer
     * and is thereby is activated.
     * 
     * @param bean is of type IsengardBeanDescriptor. This is a mapping of the bean's
     * service name in the Directory to the meta information used to start the bean.
     * See IsengardBeanDescriptor for meta information.
     * @throws EntryAlreadyExistsException
     * @throws InvalidPathException
     * @throws BeanActivationException
     *   If the bean cannot be activated in its container, the bean is removed
     * from the Catalog again.
     */
    private void addBeanToCatalogAndCore( IsengardBeanDescriptor bean ) 
        throws EntryAlreadyExistsException, InvalidPathException, BeanActivationException 
    {
        // The trace message is built only when tracing is on, which avoids the string work
        // otherwise.
        if ( fFeedback.isTraceEnabled( sModule ) )
            fFeedback.trace( sModule, "Catalog: Adding bean - " + bean.getInstanceName() );
        DirectoryPath path = new DirectoryPath( bean.getInstanceName() );
        
        // The counter advances on every add attempt, even one that fails later, so startup orders
        // stay unique and rise in insertion order but may have gaps. passivateBeans relies on this
        // to stop beans newest first.
        CatalogEntry entry = new CatalogEntry( bean, fOrder++ );
        // The bean is put in the tree before it is sent to its container. An existing path throws
        // here, before any container is contacted.
        fRootNode.addIfNotExists(
            new DirectoryPathTokenizer( path ),
            entry );
        
        // Now add the bean to the respective Bean Container
        String  containerPath = bean.getContainerName();
        try {
            IContainerControlService containerService = BeanContainerCore.getContainerControlService( 
                fPostOffice, containerPath );
            containerService.addBean( bean );
       }
        catch ( ConnectionException e ) {
            // No container Service - the bean is taken out of the catalog again
            // and the failure is reported as an activation error.
            fRootNode.deleteEntry( new DirectoryPathTokenizer( path ) );
            // A lost connection is reported as an activation failure so callers see a single
            // failure type. The tree entry is deleted first, as for any other activation failure.
            throw new BeanActivationException( "The connection to the remote node was lost and the bean was not activated" );
        }
        catch ( BeanActivationException e ) {
            // The entry was already put in the tree, so it is deleted again here. Otherwise the
            // catalog would list a bean that its container never activated.
            fRootNode.deleteEntry( new DirectoryPathTokenizer( path ) );
            throw e;
        }        
    }
    
    /**
     *   Removes an entry from the directory tree and stops and removes the bean from
     * the Bean Container.
     * 
     * @param beanName identifies the Bean to remove. If the entry doesn't exist 
     * an exception is thrown.
     * @return returns the entry for the bean.
     * @throws InvalidPathException if the bean name is not a valid path
     * @throws EntryNotFoundException if the bean is missing
     * Note: If the container is not accessible, the bean will just be removed from the
     * Directory Tree.
     */
    CatalogEntry removeBeanFromCore( String beanName ) 
        throws InvalidPathException, EntryNotFoundException
    {
        // The entry leaves the tree before the container is contacted. The bean is therefore gone
        // from the catalog even when its container cannot be reached.
        CatalogEntry entry = ( CatalogEntry )fRootNode.deleteEntry( new DirectoryPathTokenizer( beanName ) );
        
        // A missing entry is reported before any container call, so nothing is sent for an unknown
        // name.
        if ( entry == null ) {
            throw new EntryNotFoundException( 
                "There was no entry found for: " + beanName );
        }
        
        String  containerPath = entry.getBean().getContainerName();
        try {
            IContainerControlService containerService = BeanContainerCore.getContainerControlService( 
                fPostOffice, containerPath );
            containerService.removeBean( entry.getBean() );
        }
        catch ( ConnectionException e ) {}
        
        return entry;
    }
    
    /**
     *   Removes each of the given beans from the Catalog and its container.
     * @param beans identifies the beans that should be removed.
     * @throws EntryNotFoundException
     * @throws CatalogException
     */
    void removeBeans( String[] beans ) throws EntryNotFoundException, CatalogException {
        try {
            // Names are removed one at a time. If one fails, the names before it stay removed and
            // the names after it are not attempted.
            for ( int i = 0; i < beans.length; i++ )
                removeBeanFromCore( beans[i] );
        }
        catch ( InvalidPathException e ) {
            throw new CatalogException( e );
        }
    }
    
    /**
     *   Adds a new Bean to the Directory Tree of the Catalog and activates
     * the bean. Once the bean is added to the Directory Tree other applications
     * get get the bean descriptor and use the descriptor's meta data to locate
     * the bean's endpoint and contact the bean.
     * 
     * @param bean is of type IsengardBeanDescriptor. This is a mapping of the bean's
     * service name in the Directory to the meta information used to start the bean.
     * See IsengardBeanDescriptor for meta information.
     * 
     * @throws EntryAlreadyExistsException if the bean's directory path matches an existing
     * path.
     * @throws CatalogException on a fatal error.
     */
    void addBean( com.dorratra.isengard.container.beans.IsengardBeanDescriptor bean ) 
        throws EntryAlreadyExistsException, CatalogException, BeanActivationException 
    {
        try {
            addBeanToCatalogAndCore( bean );
        }
        catch ( InvalidPathException e ) {
            throw new CatalogException( e );
        }
    }    
    
    /**
     * @param query identifies the bean or beans being requested. Examples:
     *   /nodes/node1/beancontainer
     *   /nodes
     * @return an array of IsengardBeanDescriptor for all the beans that match the
     * provided query. If there are no beans, then a zero-length array is returned. 
     */
    IsengardBeanDescriptor[] queryBeans( String query ) {
        // Add the entry at the query path itself, if there is one
        DirectoryPath   queryPath = new DirectoryPath( query );
        List output = new ArrayList();
        
        try {
            // The entry is looked up only when hasEntry says it exists. A path with no entry of
            // its own still goes on to the sub-directory search.
            if ( fRootNode.hasEntry( new DirectoryPathTokenizer( queryPath ) ) ) {
                CatalogEntry entry =
                    ( CatalogEntry )fRootNode.getEntry( new DirectoryPathTokenizer( queryPath ) );
                output.add( entry.getBean() );
            }
        }
        catch( Exception e ) {
            // Almost anything can happen here!
            throw new IllegalArgumentException( 
                "The query [" + query + "] caused an unexpected error: " + e );
        }
        
        // Results list the entry at the query path first, then the entries found by the
        // sub-directory iterator in the order it returns them.
        try {
            // Try and see if the path being requested is a Directory that contains other
            // entries.
            
            // The getSubDirectoryIterator throws an exception if there is no such path.
            // In this case, having no sub-directories is treated like the path being
            // empty.
            Iterator directoryIter = fRootNode.getSubDirectoryIterator( 
              new DirectoryPathTokenizer( queryPath ) );
            while ( directoryIter.hasNext() ) {
                DirectoryPathAndEntry path = ( DirectoryPathAndEntry )directoryIter.next();
                
                IsengardBeanDescriptor bean = ( ( CatalogEntry )path.getEntry() ).getBean();
                output.add( bean );
            }
        }
        catch ( InvalidPathException e ) {};
        
        // An empty list returns the shared zero-length kNoResults array. A non-empty list is
        // copied into a new array of the right size.
        return ( IsengardBeanDescriptor[] )output.toArray( kNoResults );
    }
    
    /**
     *   The entry stored in the Catalog's Directory Tree. It holds the
     * IsengardBeanDescriptor that is registered in the Catalog and the order
     * in which the bean was added.
     */
    static class CatalogEntry implements DirectoryEntry {
        /**
         * Keeping this value fixed keeps serialized forms of CatalogEntry compatible.
         */
        private static final long serialVersionUID = 7689789411182596125L;
        
        private IsengardBeanDescriptor fBean;
        public int  fStartupOrder;
        
        public CatalogEntry( IsengardBeanDescriptor bean, int startupOrder ) {
            fBean = bean;
            fStartupOrder = startupOrder;
        }

        public IsengardBeanDescriptor getBean() { return fBean; }
        
        public void writeExternal( ObjectOutput out ) throws IOException {};
        public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {};
    }
    
    /**
     *   Returns the bean of the given entry if its instance name starts with the
     * query prefix, otherwise null.
     */
    public Object queryMatches( Object query, Object stateInformation ) {
        String          prefix = ( String )query;
        DirectoryPathAndEntry entry = ( DirectoryPathAndEntry )stateInformation;
        
        CatalogEntry    catalog = ( CatalogEntry )entry.getEntry();
        
        // A node with no catalog entry gives null, meaning no match.
        if ( catalog != null ) {
            String beanName = catalog.getBean().getInstanceName();
			// This is a plain string prefix test, not a path test. The prefix "/nodes/node1" also
			// matches the name "/nodes/node10".
			if ( beanName.startsWith( prefix ) )
                return catalog.getBean();
        }
        
        return null;
    }
    
    public Object updateBean( String instanceName, Object data ) 
        throws InvalidPathException, EntryNotFoundException, BeanUpdateException 
    {
        CatalogEntry entry = ( CatalogEntry )fRootNode.getEntry( 
            new DirectoryPathTokenizer( instanceName ) );
        
        String  containerPath = entry.getBean().getContainerName();
        try {
            IContainerControlService containerService = BeanContainerCore.getContainerControlService( 
                fPostOffice, containerPath );
            // The result is whatever the container returns for the update. A lost connection is
            // wrapped as a BeanUpdateException.
            return containerService.updateBean( entry.getBean(), data );
        }
        catch ( ConnectionException e ) {
            throw new BeanUpdateException( e );
        }
    }
    
   /**
     * Passivates all the beans, in the reverse of the order in which they were added.
     * 
     */
    public void passivateBeans()
    {
        // All entries are gathered and sorted before any bean is removed, so removal follows
        // startup order rather than tree order.
        Vector catalogEntries = new Vector();
        Iterator iter = fRootNode.iterator();
        while ( iter.hasNext() )
        {
            DirectoryPathAndEntry pathAndEntry = ( DirectoryPathAndEntry )iter.next();
            // Only catalog entries are collected; any other entry type in the tree is skipped.
            if ( pathAndEntry.getEntry() instanceof CatalogEntry )
                catalogEntries.add( pathAndEntry.getEntry() );
        }
        Collections.sort( catalogEntries, new CatalogEntryComparator() );
        
        Iterator iter1 = catalogEntries.iterator();
        while ( iter1.hasNext() )
        {
            CatalogEntry catalogEntry = ( CatalogEntry )iter1.next();
            String  containerPath = catalogEntry.getBean().getContainerName();
            try {
                IContainerControlService containerService = BeanContainerCore.getContainerControlService( 
                    fPostOffice, containerPath );
                // Each removal that can reach its container is done here, and an unreachable
                // container does not stop the loop.
                containerService.removeBean( catalogEntry.getBean() );
            }
            catch ( ConnectionException e ) {
                // Do nothing, the container is down, so the bean is already not present
            }
        }
		// The tree is cleared only after every container has been asked to remove its beans, so
		// the catalog still holds descriptors during the loop.
		fRootNode.clear();
    }
    
    // Orders entries by descending startup order
    private class CatalogEntryComparator implements Comparator
    {
        public int compare( Object o1, Object o2 )
        {
            CatalogEntry catalogEntry1 = ( CatalogEntry )o1;
            CatalogEntry catalogEntry2 = ( CatalogEntry )o2;
            // A larger startup order sorts first. For orders 5 and 2, compare(5, 2) gives 2 - 5 =
            // -3, so 5 comes before 2.
            int val = catalogEntry2.fStartupOrder - catalogEntry1.fStartupOrder;
            return val;
        }
    }    
}
