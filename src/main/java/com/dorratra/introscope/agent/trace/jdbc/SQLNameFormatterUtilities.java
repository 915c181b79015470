/*
 * Turns a JDBC connection's URL into a short, readable backend name, such as a database, host and
 * port label, for use as a name in the agent. The URL comes from the connection's
 * DatabaseMetaData, with per-thread and per-class failure counters around each call. It is
 * lowercased, matched against a set of known prefixes, and the rest after the prefix goes to the
 * formatter registered for that prefix in the dispatch table. When a formatter gives up, the
 * driver name or the raw URL is used, and getFormattedString turns each ':' of the name into '%'.
 * Names are kept in static caches keyed by connection identity or URL string, some existing only
 * when an agent and its map factory are available, and multi-host jdbc:oracle URLs get the
 * connected host appended by reflection on driver and pool classes.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.sql.PooledConnection;

/**
 * Singleton that owns the prefix-to-formatter dispatch table; the caches, failure counters,
 * reflective handles and the caching flag are all static and shared by every thread.
 */
public class SQLNameFormatterUtilities
{
    /**
     * Module identity passed along when the cacheConnectionsURLs configuration property is
     * registered.
     */
    private static final Module kModule = new Module("SQLNameFormatterUtilities");

    // whether to cache URLs for connections
    private static final String kCacheConnectionsURLs = "introscope.agent.sqlagent.cacheConnectionsURLs";
    /**
     * Maps each prefix in sKnownDBTypes to its formatter. Both must hold the same keys:
     * formatNameFromURL casts whatever get() returns and calls it with no null check. Only the
     * jdbc:oracle entry is cast to IOracleDBNameFormatter, so only that key needs the
     * connection-aware interface.
     */
    protected final Map fDispatchTable = new HashMap(23);
    
    /**
     * Lowercase on purpose. URLs coming through getSafeURL or the three-argument
     * getFormattedString are lowercased, and the indexOf searches in the formatters are
     * case-sensitive.
     */
    private static final String kDBNameEquals = "databasename=";
    private static final String kLocEquals = "location=";

    /**
     * getSafeURL appends this marker and the connected host to a multi-host jdbc:oracle URL.
     * OracleFormatter takes the text after its last occurrence, up to the end of the string, as
     * the host.
     */
    private static final String kServerNameEquals = "&server=";
    
    private static final String kRealApplicationCluster = "Real Application Cluster";
    /**
     * Null when AgentShim cannot supply an agent. In that case the shared URL caches stay null and
     * the cache property is never registered.
     */
    private static final IAgent kAgent;

    /**
     * Prefixes that parseVendor tests with startsWith. None of them is a prefix of another, so the
     * HashSet iteration order never changes which one matches. Keep it that way when adding an
     * entry, and add the same key to fDispatchTable.
     */
    private static final Set sKnownDBTypes;
    
    /**
     * Reflective handles that are stored on the first successful lookup and reused by the static
     * helpers. While one is still null, its lookup is tried again on the next call.
     */
    private static Field fOracleRacSessionPropField = null;
    private static Field fOracleRacConnection = null;
    private static Field fWLConnection = null;
    
    //some platforms allow us to retrieve the DatabaseMetaData, but give us
    //exceptions every time we try to retrieve metadata from it. This is usually
    //extremely inefficient, so most instance metrics just get disabled
        
    //Here, we take the approach of noting the class of the DatabaseMetaData 
    //object, and after 10 errors in a row, we simply give up trying to figure out
    //something meaningful to say about the database, and permanently use the class
    //name.
    private static final int sConsecutiveErrorThreshold = 10;
    /**
     * Per-thread WeakHashMap from a Connection or DatabaseMetaData class to a one-element int
     * counter. Because it is per thread, each thread counts failures, reaches the threshold and
     * logs the warning on its own.
     */
    private static final ThreadLocal sConsecutiveFailuresThreadLocal;
    
    private static final int kMaxSize = 100;
    /**
     * Maps a URL string to its formatted name and is shared across threads. It is null without an
     * agent or a map factory, and then the four-argument getFormattedString recomputes on every
     * call.
     */
    private static final Map sUrlCache;
    /**
     * Maps connection identity to the lowercased URL. getSafeCachedURL uses it only while
     * fCacheConnectionsUrls is true.
     */
    private static final IWeakIdentityMap sUrlCacheMap;
    
    /**
     * Maps connection identity to the formatted name for the three-argument getFormattedString.
     * Every read and write is inside synchronized(sNameCache).
     */
    private static final WeakIdentityHashMap sNameCache;
    /**
     * Per-thread copy of the sNameCache entries, so repeat lookups on the same thread skip the
     * lock.
     */
    private static final ThreadLocal sNameCacheThreadLocal;
    
    /**
     * Static field initializers run in textual order, so this is built before the static block
     * below. The constructor must therefore not read sKnownDBTypes, kAgent or the caches, which
     * are still null at that moment.
     */
    private static final SQLNameFormatterUtilities sInstance = new SQLNameFormatterUtilities();
    /**
     * Volatile, so a change made through CacheConnectionsURLsProperty.set reaches every thread
     * that reads the URL map without locking. It only becomes true when sUrlCacheMap is non-null.
     */
    private  static volatile boolean fCacheConnectionsUrls = false;
    private static final String JDBC_DRIVER_NAME_PREFIX_WEBLOGIC_SQLSERVER_10_3_3 = "jdbc:weblogic:sqlserver";
    
    /**
     * Fills the prefix set, creates the name caches and failure maps, then looks up the agent. The
     * shared URL caches and the configuration property depend on the agent, so they are built
     * after it.
     */
    static
    {
        sKnownDBTypes = new HashSet(24);
        sKnownDBTypes.add("jdbc:oracle");
        sKnownDBTypes.add("jdbc:db2");
        sKnownDBTypes.add("jdbc:as400"); // iSeries is the new name for as400
        sKnownDBTypes.add("jdbc:bea:db2");
        sKnownDBTypes.add("jdbc:datadirect:db2");
        sKnownDBTypes.add("sqlserver");
        sKnownDBTypes.add("jdbc:microsoft:sqlserver");
        sKnownDBTypes.add("jdbc:datadirect:sqlserver");
        sKnownDBTypes.add("jdbc:nwmss:sqlserver");
        sKnownDBTypes.add("jdbc:ibm:sqlserver");
        sKnownDBTypes.add("jdbc:bea:sqlserver");
        sKnownDBTypes.add("jdbc:weblogic:sqlserver");    
        sKnownDBTypes.add("jdbc:sqlserver");
        sKnownDBTypes.add("jdbc:bea:oracle");
        sKnownDBTypes.add("jdbc:introscope:net");
        sKnownDBTypes.add("jdbc:sapdb");						// used for SAP DB/MaxODB urls
        sKnownDBTypes.add("jdbc:informix-sqli");        
        sKnownDBTypes.add("jdbc:pointbase");
        sKnownDBTypes.add("jdbc:derby");
        sKnownDBTypes.add("jdbc:sybase:tds");
    		sKnownDBTypes.add("jdbc:neon");
        sKnownDBTypes.add("jdbc:clarity:oracle");
        sKnownDBTypes.add("jdbc:tibcosoftwareinc");
        sKnownDBTypes.add("jdbc:wm");
        sKnownDBTypes.add("jdbc:mysql");
        sKnownDBTypes.add("jdbc:hsqldb");
        
        sNameCache = new WeakIdentityHashMap();
        // Each thread gets its own WeakIdentityHashMap on its first get(), which is why the
        // per-thread name cache needs no lock.
        sNameCacheThreadLocal = new ThreadLocal()
        {
            protected Object initialValue()
            {
                return new WeakIdentityHashMap();
            }
        };
        
        // Each thread's first get() creates its own failure map keyed by class.
        sConsecutiveFailuresThreadLocal = new ThreadLocal()
        {
            protected Object initialValue()
            {
                return new WeakHashMap();
            }
        };
        
        IAgent workingAgent = null;
        
        // A missing agent is not an error: kAgent becomes null and formatting still works, only
        // without the shared caches.
        try
        {
            workingAgent = AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae)
        {
            workingAgent = null;
        }
        
        kAgent = workingAgent;
        
        Map workingUrlCache = null;
        IWeakIdentityMap workingUrlConnectionCache = null;
        
        if (kAgent != null)
        {
	        IConcurrentMapFactory factory = kAgent.IAgent_getConcurrentMapFactory();
	        
	        // Both maps come from the agent's factory under fixed names. If the factory is null,
	        // both stay null and URL caching can never be switched on.
	        if (factory != null)
	        {
	            workingUrlCache = factory.getConcurrentCappedMap("urlToFormatString");
	            workingUrlConnectionCache = factory.getConcurrentCappedWeakIdentityMap("connectionToURL");
	        }
        }
        
        sUrlCache = workingUrlCache;
        sUrlCacheMap = workingUrlConnectionCache;
        
        // Registers the property that drives fCacheConnectionsUrls. Its default is false, so
        // connection-to-URL caching starts off.
        if (kAgent != null)
        {
            kAgent.IAgent_getConfigurationManager().add(new CacheConnectionsURLsProperty(kAgent), true);	        
        }
    }
    
    /**
     * Binds the kCacheConnectionsURLs boolean property, default false, to the static
     * fCacheConnectionsUrls flag.
     */
    static final class CacheConnectionsURLsProperty extends BooleanConfigurationProperty
    {
        private CacheConnectionsURLsProperty(IAgent agent)
        {
            super(kCacheConnectionsURLs,
                  Boolean.FALSE,
                  agent.IAgent_getModuleFeedback(),
                  kModule,
                  agent.IAgent_getStringLocalizer());
        }
        
        public void set(Object newValue) 
        {
            // Forces false when sUrlCacheMap is null. getFromUrlCacheMap and putInUrlCacheMap test
            // only the flag, so this keeps them from reaching a missing map.
            fCacheConnectionsUrls = ((Boolean)newValue).booleanValue() && sUrlCacheMap != null;
        }
    }
    
    /**
     * Result of parseVendor: the matched prefix and the index in the URL where the formatter's
     * input begins.
     */
    private static class URLParseInfo
    {
        String vendor;
        int infoPastVendorStart;
        URLParseInfo(String dbVendor, int theRest)
        {
            vendor = dbVendor;
            infoPastVendorStart = theRest;
        }
    }
    
    /**
     * Several prefixes share a formatter class, but each entry gets its own instance. The
     * formatters change no fields while formatting, so the instances keep no state between calls.
     */
    private SQLNameFormatterUtilities()
    {
        fDispatchTable.put("jdbc:oracle", new OracleFormatter());
        fDispatchTable.put("jdbc:db2", new DB2Formatter());
        fDispatchTable.put("jdbc:as400", new DB2Formatter());
        fDispatchTable.put("jdbc:bea:db2", new DB2Formatter());
        fDispatchTable.put("jdbc:datadirect:db2", new DB2Formatter());
        fDispatchTable.put("sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:microsoft:sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:datadirect:sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:nwmss:sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:bea:oracle", new BEAOracleFormatter());
        fDispatchTable.put("jdbc:introscope:net", new IntroscopeDataSourceFormatter());
        fDispatchTable.put("jdbc:sapdb", new SAPMaxDBFormatter());
        fDispatchTable.put("jdbc:ibm:sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:bea:sqlserver", new SQLServerFormatter());
        fDispatchTable.put("jdbc:weblogic:sqlserver", new SQLServerFormatter());    
        fDispatchTable.put("jdbc:informix-sqli", new InformixSQLiFormatter());    
         
        fDispatchTable.put("jdbc:pointbase", new JDBCPointbaseFormatter());
        fDispatchTable.put("jdbc:derby", new DerbyFormatter());
        fDispatchTable.put("jdbc:sybase:tds", new SybaseFormatter());

        fDispatchTable.put("jdbc:neon", new NeonDB2Formatter());
        fDispatchTable.put("jdbc:clarity:oracle", new ClarityOracleFormatter());
        // The boolean picks the Tibco templates and lets the sybase vendor token through; jdbc:wm
        // gets the webMethods templates instead.
        fDispatchTable.put("jdbc:tibcosoftwareinc", new TibcoAndWebmethodsFormatter(true));
        fDispatchTable.put("jdbc:wm", new TibcoAndWebmethodsFormatter(false));
        fDispatchTable.put("jdbc:mysql", new MySQLFormatter());
        fDispatchTable.put("jdbc:hsqldb", new HypersonicFormatter());
    }

     
    public static final SQLNameFormatterUtilities getInstance()
    {
        return sInstance;
    }
    
    /**
     * Gets the statement's connection, fetches its lowercased URL (from the connection-to-URL map
     * when caching is on), and formats it through the URL-keyed cache. An SQLException can only
     * come from getConnection; failures while reading the URL are swallowed and give the
     * connection's class name instead.
     */
    public String getFormattedString(Statement stmt, IModuleFeedbackChannel feedback, IStringLocalizer localizer) throws SQLException
    {
       Connection c = stmt.getConnection();
       return getFormattedString(c, getSafeCachedURL(feedback, c), feedback, localizer);
    }
    
    //Does the real work of the URL class
    //Doesn't see much use in the agent, since it's so low level
    public String getFormattedString(Connection conn, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
    {
        String formattedName = null;
        
        //every thread has its own thread local cache, so there's no locking
        //required. This is an optimization, so that downstream code will
        //only have to read from the global cache. When the global cache is only
        //read, we don't have to worry about synchronization issues.
        formattedName = (String) getThreadLocalNameCache().get(conn);
        
        // On a thread-local miss, the global lock is held only long enough to read, and on a hit
        // to copy the entry into this thread's cache.
        if (formattedName == null)
        {
            synchronized(sNameCache)
            {
                formattedName = (String) sNameCache.get(conn);
                
                if (formattedName != null)
                {
                    //copy the global cache entry for this connection into the
                    //thread local cache. This will avoid future lookups in the
                    //synchronized global cache
                    getThreadLocalNameCache().put(conn, formattedName);
                }
            }
        }
        
        // Both caches missed, so the name is built from live metadata. Only a name produced by
        // formatNameFromURL is cached; the driver-name and raw-URL fallbacks are recomputed on
        // every call.
        if (formattedName == null)
        {
	        DatabaseMetaData md = getMetaData(conn, feedback);

	        if (md != null)
	        {
	            // For a non-null connection getURL never returns null. When the metadata call
	            // fails or gives null, it returns the connection's class name, which
	            // formatNameFromURL then hands back unchanged because no prefix matches it.
	            String url = getURL(conn, md, feedback);
	            
	            if (url != null)
	            {
	                // Prefix matching and the formatters' delimiter searches compare against
	                // lowercase constants, so the URL is lowercased first.
	                String lcURL = url.toLowerCase();
	                // For a URL with no known prefix this returns the URL itself. A null here only
	                // comes from a formatter that gave up, such as BEAOracleFormatter,
	                // SAPMaxDBFormatter or ClarityOracleFormatter when the URL has no '//'.
	                formattedName = formatNameFromURL(lcURL, conn, localizer);
	               
	                if (formattedName != null) 
	                {
	                    synchronized(sNameCache)
	                    {
	                        // The global entry is written under the lock and then mirrored into
	                        // this thread's cache. The stored value still holds its ':'
	                        // characters, which are replaced on every return at the end.
	                        sNameCache.put(conn, formattedName);
	                    }
	                    
	                    getThreadLocalNameCache().put(conn, formattedName);
	                }
	                else 
	                {
	                	// Fallback when a formatter returned null: the driver name, or, if that is
	                	// also unavailable, the lowercased URL.
	                	formattedName = getDriverName(md, feedback);
	                    
	                    if (formattedName == null)
	                    {
	                        formattedName = lcURL;
	                    }
	                }
	            }
	            else
	            {
	            	//well, we couldn't get a URL so let's at least get the driver name
	                formattedName = getDriverName(md, feedback);
	            }
	        }
        }
        
        if (formattedName != null) {
            // Each colon becomes '%'. For example, a raw-URL fallback jdbc:foo:bar is returned as
            // jdbc%foo%bar, and the same happens to a cached name on every hit.
            formattedName = formattedName.replace(':', '%');
        }
        
        return formattedName;
    }
    
    /**
     * Same as method with same name, except that the url parameter passed in to this method is used on a cache
     * miss for the formatted name. Type 3 connection pools typically return "" or null for connection.getMetaData().getUrl()
     */
    public String getFormattedString(Connection conn, String url, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
    {
        String formattedName = null;
        boolean hasBeenComputed = false;

        //No locking involved on this write!!! Once it is written, if this cache implementation is guaranteed to be thread-safe
        //The other thread(s) will read from it.
        formattedName = sUrlCache == null ? null : (String)sUrlCache.get(url);
               
        // On a miss the name is computed and stored under the URL. Two threads that miss at the
        // same time both compute it, and each puts its own result.
        if (formattedName == null) 
        {
            StringBuffer connectionIdentifier = new StringBuffer();

            formattedName = formatNameFromURL(url, conn, localizer);
            hasBeenComputed = true;
            
            if (formattedName != null) 
            {
            	formattedName = formattedName.replace(':', '%');
            }
            else 
            {
            	// When the formatter returned null, the driver name is tried next. If getMetaData
            	// or getDriverName give null, after errors or once the failure threshold is
            	// reached, the URL itself is used.
            	formattedName = getDriverName(getMetaData(conn, feedback), feedback);
            
	            if (formattedName == null)
	            {
	                formattedName = url;
	            }
            }
            
            if (formattedName != null)
            {
                formattedName = formattedName.replace(':', '%');
            }
            
            // Fallback names are cached here too, unlike in the three-argument method. A URL whose
            // formatter gave up is therefore not retried while its entry stays in the map.
            if (sUrlCache != null)
            {
                sUrlCache.put(url, formattedName);
            }
        }
        
        // Only freshly computed names reach this replace. A cache hit is returned as stored, and
        // stored values had their colons replaced before the put.
        if (formattedName != null && hasBeenComputed) {
            formattedName = formattedName.replace(':', '%');
        }
        
        return formattedName;
    }
    
    /**
     * Formats a URL with no cache reads or writes. Only a formatter result has its ':' replaced by
     * '%'; a driver-name or raw-URL fallback is returned with its colons.
     */
    public String computeFormattedString(Connection conn, String url, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
    {
        String formattedName = null;
        
        formattedName = formatNameFromURL(url, conn, localizer);
        
        if (formattedName != null) 
        {
        	formattedName = formattedName.replace(':', '%');
        }
        else 
        {
        	formattedName = getDriverName(getMetaData(conn, feedback), feedback);
        
            if (formattedName == null)
            {
                formattedName = url;
            }
        }
        
        return formattedName;
    }
    
    private WeakIdentityHashMap getThreadLocalNameCache()
    {
        return (WeakIdentityHashMap) sNameCacheThreadLocal.get();
    }
    
    /**
     * Calls md.getDriverName unless this thread has already seen sConsecutiveErrorThreshold
     * failures in a row for md's class; in that case it returns null without calling. The counter
     * lives in the same per-thread map as the connection counters but is keyed by the metadata
     * class, so the two only share a count if one class is both.
     */
    private String getDriverName(DatabaseMetaData md, IModuleFeedbackChannel feedback)
    {
        String result = null;
        
        if (md != null)
        {
	        Map consecutiveErrorMap = (Map) sConsecutiveFailuresThreadLocal.get();
	        
	        int [] consecutiveErrors = (int []) consecutiveErrorMap.get(md.getClass());
	        
	        if (consecutiveErrors == null)
	        {
	            //since an int is not mutable, we need to use an array here to
	            //create a mutable reference to an object value
	            consecutiveErrors = new int[]{0};
	         
	            consecutiveErrorMap.put(md.getClass(), consecutiveErrors);
	        }
	        
	        // Once the count reaches 10, the call is skipped on this thread from then on, because
	        // only a success resets the count and no more calls are made.
	        if (consecutiveErrors[0] < sConsecutiveErrorThreshold)
	        {
		        try 
		        {
		            result = md.getDriverName();
		            
		            // A success resets the run, so only ten failures in a row, not ten in total,
		            // stop the calls.
		            consecutiveErrors[0] = 0;
		        }
		        catch(SQLException sqle)
		        {
		            // The warning fires once per thread and class, on the failure that lifts the
		            // count to the threshold. After that, this branch is no longer entered.
		            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
		            {
		                giveMetadataErrorThrottlingWarning(md,feedback);
		            }
		        }
		        catch (ThreadDeath td)
		        {
		            // ThreadDeath is rethrown so that stopping a thread still works. Every other
		            // Throwable is counted just like an SQLException.
		            throw td;
		        }
		        catch(Throwable t)
		        {
		            // The counting and logging are wrapped again, so an exception from the
		            // feedback channel does not escape this method.
		            try 
		            {
			            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
			            {
			                giveMetadataErrorThrottlingWarning(md,feedback);
			            }
			            
			            feedback.debug("A non-fatal exception was thrown while retrieving database driver name: " + t);
		            }
		            catch (ThreadDeath td) 
		            {
		                throw td;
		            } 
		            catch (Throwable temp) 
		            { }
	            }
		    }
        } 
        
        return result;
    }
    
    /**
     * Returns connection.getMetaData(), or null when it throws or when this thread's failure count
     * for the connection's class has reached the threshold. The counter is shared with getURL: a
     * failure in either adds to the same run, and a success in either resets it.
     */
    public DatabaseMetaData getMetaData(Connection connection, IModuleFeedbackChannel feedback)
    {
        DatabaseMetaData result = null;

        // A null connection gives null without creating or touching a counter.
        if (connection != null) 
        {
	        Map consecutiveErrorMap = (Map) sConsecutiveFailuresThreadLocal.get();
	        
	        int [] consecutiveErrors = (int []) consecutiveErrorMap.get(connection.getClass());
	        
	        if (consecutiveErrors == null)
	        {
	            //since an int is not mutable, we need to use an array here to
	            //create a mutable reference to an object value
	            consecutiveErrors = new int[]{0};
	         
	            consecutiveErrorMap.put(connection.getClass(), consecutiveErrors);
	        }
	        
	        if (consecutiveErrors[0] < sConsecutiveErrorThreshold)
	        {
		        try 
		        {
		            result = connection.getMetaData();
		            
		            consecutiveErrors[0] = 0;
		        }
		        catch(SQLException sqle)
		        {
		            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
		            {
		                giveErrorThrottlingWarning(connection,feedback);
		            }
		        }
		        catch (ThreadDeath td)
		        {
		            throw td;
		        }
		        catch(Throwable t)
		        {
		            try
		            {
			            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
			            {
			                giveErrorThrottlingWarning(connection,feedback);
			            }
			            
			            feedback.debug("A non-fatal exception was thrown while retrieving database metadata: " + t);
		            }
		            catch (ThreadDeath td) 
		            {
		                throw td;
		            } 
		            catch (Throwable temp) 
		            { }
		        } 
	        }
	    }
        
        return result;
    }
    
    /**
     * Starts from the connection's class name and replaces it only with a non-null URL from md.
     * For a non-null connection the result is therefore never null. md must be non-null: a null md
     * makes the call throw, which is caught by the Throwable branch and counted as a failure.
     */
    public String getURL(Connection connection, DatabaseMetaData md, IModuleFeedbackChannel feedback)
    {
        String result = null;

        if (connection != null)
        {
	        result = connection.getClass().getName();
	        
	        Map consecutiveErrorMap = (Map) sConsecutiveFailuresThreadLocal.get();
	        
	        int [] consecutiveErrors = (int []) consecutiveErrorMap.get(connection.getClass());
	        
	        if (consecutiveErrors == null)
	        {
	            //since an int is not mutable, we need to use an array here to
	            //create a mutable reference to an object value
	            consecutiveErrors = new int[]{0};
	         
	            consecutiveErrorMap.put(connection.getClass(), consecutiveErrors);
	        }
	        
	        if (consecutiveErrors[0] < sConsecutiveErrorThreshold)
	        {
		        try 
		        {
		            String url = md.getURL();
		            if(url != null)
		            {
		            	result = url;
		            }
		            
		            // Reset even when the driver returned null for the URL, because the call
		            // itself succeeded.
		            consecutiveErrors[0] = 0;
		        }
		        catch(UnsupportedOperationException uoe)
		        {
		            // UnsupportedOperationException counts toward the threshold but, unlike other
		            // unexpected throwables, is not logged at debug level.
		            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
		            {
		                giveErrorThrottlingWarning(connection,feedback);
		            }
		        }
		        catch(SQLException sqle)
		        {
		            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
		            {
		                giveErrorThrottlingWarning(connection,feedback);
		            }
		        }
		        catch (ThreadDeath td)
		        {
		            throw td;
		        }
		        catch(Throwable t)
		        {
		            try
		            {
			            if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold)
			            {
			                giveErrorThrottlingWarning(connection,feedback);
			            }
			            
			            feedback.debug("A non-fatal exception was thrown while retrieving a JDBC URL: ", t);
		            }
		            catch (ThreadDeath td) 
		            {
		                throw td;
		            } 
		            catch (Throwable temp) 
		            { }
		        }
	        }
        }
        
        return result;
    }
    
    /**
     * Names the connection class whose counter reached the threshold. Both getMetaData and getURL
     * call it, since they share that counter.
     */
    private void giveErrorThrottlingWarning(Connection connectionObj, IModuleFeedbackChannel feedback)
    {
        feedback.warn("Too many consecutive exceptions thrown for Connection class " + connectionObj.getClass().getName() + ", giving up trying to get JDBC URL for that class");
    }
    
    private void giveMetadataErrorThrottlingWarning(DatabaseMetaData md, IModuleFeedbackChannel feedback)
    {
        feedback.warn("Too many consecutive exceptions thrown for DatabaseMetaData class " + md.getClass().getName() + ", giving up trying to get driver name for that class");
    }
    
    
    /**
     * Finds the vendor prefix, cuts off the prefix and the one separator character after it, and
     * passes the rest to that vendor's formatter. A null URL or an unknown prefix returns the URL
     * as given. Only jdbc:oracle uses the connection-aware formatter interface.
     */
    String formatNameFromURL(String url, Connection conn, IStringLocalizer localizer)
    {
        String realFormat = url;
        
        if (url != null)
        {
	        URLParseInfo inf = parseVendor(url);
	        
	        if (inf != null)
	        {
	            String source = url.substring(inf.infoPastVendorStart);
	            
	            if (inf.vendor.equalsIgnoreCase("jdbc:oracle"))
	            {
	                IOracleDBNameFormatter  oracleformatter =
	                    (IOracleDBNameFormatter)fDispatchTable.get(inf.vendor);
	                realFormat = oracleformatter.format(source, conn, localizer);
	                
	            }
	            else
	            {
	                IDBNameFormatter  formatter =
	                    (IDBNameFormatter)fDispatchTable.get(inf.vendor);
	                realFormat = formatter.format(source, localizer);                
	            }
	        }
        }
            
        return realFormat;
    }
    
    
    /**
     * Appends the suffix with no space in between: the input //host/db becomes //host/db(POINTBASE
     * DB).
     */
    private class JDBCPointbaseFormatter implements IDBNameFormatter
    {
        public String format(String inString, IStringLocalizer localizer)
        {
            return new StringBuffer().append(inString).append("(POINTBASE DB)").toString();
        }
    }
    
    protected URLParseInfo parseVendor(String url)
    {
        URLParseInfo result = null;
        
        Iterator prefixIt = sKnownDBTypes.iterator();
        
        while (prefixIt.hasNext())
        {
            String prefix = (String) prefixIt.next();
            
            if (url.startsWith(prefix))
            {
                int leftOverIndex = prefix.length() + 1;
                result = new URLParseInfo(prefix, leftOverIndex);
                
                break;
            }
        }
    
        return result;
    }
    
    /**
     * Takes host, port and SID or service name from the text after jdbc:oracle:. It handles
     * host:port:sid, //host:port/service, port;sid=, host/sid and parenthesised address
     * descriptors. It returns the localized template when any of the three was found, Oracle DB
     * otherwise, or a name already cached for the same multi-host URL.
     */
    private class OracleFormatter implements IOracleDBNameFormatter
    {
        private static final String kOracleDB = "Oracle DB";
        public String format(String inString, Connection conn, IStringLocalizer localizer)
        {
            // we simplify by determining a SID for this
            
            String formatted = kOracleDB;
            String host = "";
            String port = "";
            String sid = "";
            StringBuffer distinctUrl = null;
            
            // Everything of interest follows the '@', as in thin:@dbhost:1521:orcl.
            int atIndex = inString.indexOf('@');
            if (atIndex >= 0)
            {
                int firstColonIndex = inString.indexOf(':', atIndex + 1);
                // A colon after the '@' means the host:port form. Trace of thin:@dbhost:1521:orcl:
                // '@' is at 5, the first colon at 12 and the second at 17. So the host is [6,12)
                // dbhost, the port [13,17) 1521, and the sid from 18 is orcl.
                if (firstColonIndex > atIndex)
                {
                    // An optional // right after the '@' is skipped: in @//dbhost:1521/svc the
                    // host starts three characters after the '@'.
                    boolean doubleSlashAfterAt = (inString.charAt(atIndex + 1) == '/' && inString.charAt(atIndex + 2) == '/');
                    int hostStart = (!doubleSlashAfterAt) ? atIndex + 1 : atIndex + 3;
                    
                    // A colon follows the @ ... So, it should be an Oracle
                    // url like: jdbc:oracle:thin:@host.example:port:SID
                    int hostEnd = firstColonIndex;
                    int portStart = firstColonIndex + 1;
                    int portEnd = -1;
                    int sidStart = -1;
                    int secondColonIndex = inString.indexOf(':', firstColonIndex + 1);
                    int slashIndex = -1;
                    
                    /*
                     * second colon index is either -1 or greater than the first colon
                     * but 'm not sure how Oracle's jdbc driver handles negative indices
                     * when calling substring, so better to be safe:
                     */
                    if (secondColonIndex == -1)
                    {
                        slashIndex = inString.indexOf('/', firstColonIndex + 1);
                    }
                    
                    // Neither a second colon nor a slash follows the port, so only the ;sid=
                    // attribute form can give a SID. If that fails, portEnd or sidStart stays -1
                    // and host, port and sid stay empty.
                    if (secondColonIndex <= firstColonIndex && slashIndex <= firstColonIndex)
                    {
                        // No second colon.  Check if the port is followed by
                        // a semi-colon
                        int semiColonIndex = inString.indexOf(';', firstColonIndex);
                        if (semiColonIndex > firstColonIndex)
                        {
                            portEnd = semiColonIndex;
                            sidStart = inString.indexOf("sid=", portEnd);
                            if (sidStart != -1)
                            {
                                sidStart += 4;
                            }
                        }
                        // else there was colon but neither a second colon nor a semi-colon
                        // ... so give up
                    }
                    else
                    {
                        // A second colon wins over a slash. In thin:@//dbhost:1521/svc there is no
                        // second colon, so the slash at 19 ends the port and svc starts at 20.
                        portEnd = (secondColonIndex != -1) ? secondColonIndex : slashIndex;
                        sidStart = (secondColonIndex != -1)  ? secondColonIndex + 1 : slashIndex + 1;
                    }
                    
                    // Nothing is assigned unless both ends were found. A partial match leaves all
                    // three empty, and the result is the plain Oracle DB label.
                    if (portEnd != -1 && sidStart != -1)
                    {
                        host = inString.substring(hostStart, hostEnd);
                        port = inString.substring(portStart, portEnd);
                        sid = inString.substring(sidStart);
                    }
                }
                else
                {
                    // No colon following an @ ... So, maybe its an oracle url: jdbc:oracle:thin:@host.example/SID
                    int slashIndex = inString.indexOf('/', atIndex);
                    // host/sid form without a port: @dbhost/orcl gives host dbhost and sid orcl,
                    // with the port left empty. The descriptor checks below may still overwrite
                    // these.
                    if (slashIndex >= 0)
                    {
                        port = "";
                        host = inString.substring(atIndex + 1, slashIndex);
                        sid = inString.substring(slashIndex + 1);
                    }

                    //below the form of the url is taken for Oracle RAC 
                    //format is jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)
                 	//(FAILOVER=ON)(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=a-db1)
                	//(PORT=1523))(ADDRESS=(PROTOCOL=TCP)(HOST=a-db2)(PORT=1523)))
                    //(CONNECT_DATA=(SERVICE_NAME=a)(FAILOVER_MODE=(METHOD=BASIC))))
                    inString = inString.toLowerCase();
                    // The rest of this branch searches a lowercased copy for the keyword host.
                    // When it is found, its results can replace what the slash form set.
                    int fistHostIndex = inString.indexOf("host");
                    
                    if(fistHostIndex >= 0)
                    {
                        int secondHostIndex = inString.indexOf("host", fistHostIndex + 4);
                    // Two host keywords mean a descriptor with several addresses.
                    if( secondHostIndex >= 0)
                    {
                    		//URL denoting Oracle RAC isnt constructed yet. Construct it.
                    		//need to create a number of different objects here... can we be
                    		//smarter in creating these?
                        distinctUrl = new StringBuffer("jdbc:oracle:");
                        // jdbc:oracle: plus the remainder rebuilds the full lowercased URL. That
                        // is the key under which the four-argument getFormattedString stores
                        // finished names, so an earlier result for the same URL is returned at
                        // once.
                        distinctUrl.append(inString);
                         
                        if(sUrlCache != null)
                        {
                            formatted = (String)sUrlCache.get(distinctUrl.toString());
                         
                            if(formatted != null)
                            {
                                return formatted;
                                }
                            // A cache miss leaves formatted null, so it is set back to the default
                            // label before parsing goes on.
                            formatted = kOracleDB;
                        }

                        // getSafeURL appends &server=<host> when it can read the connected host
                        // from the driver. That host, running to the end of the string, decides
                        // which address entry is reported.
                        int lastServerIndex = inString.lastIndexOf(kServerNameEquals, inString.length() - 1);
                        if(lastServerIndex != -1)
                        {
                            host = inString.substring(lastServerIndex + kServerNameEquals.length());
                        }
                       
                        // Finds the chosen host inside the descriptor. With an empty host, indexOf
                        // returns 0, which the > 0 test treats as not found, so port and sid stay
                        // empty.
                        int hostNameIndex = inString.indexOf(host);
                        if(hostNameIndex > 0)
                        {	
                            // The address keywords before and after the host bound the search, so
                            // the port comes from that host's own address entry. The service name,
                            // or sid if there is none, is searched from that entry to the end of
                            // the string.
                            int currentAddress = inString.lastIndexOf("address", hostNameIndex);
                            int nextAddress = inString.indexOf("address", hostNameIndex);
                            port = parseParameter(currentAddress, nextAddress, inString, "port");
                            
                            // Get the service name or sid, and append with hostname port
                            sid = parseParameter(currentAddress, -1, inString, "service_name");
                            if (sid.equals(""))
                            {
                                sid = parseParameter(currentAddress, -1, inString, "sid");
                            }
                        }
                    }
                    else if(inString.indexOf(kServerNameEquals) != -1)
                    {
                        int lastServerIndex = inString.lastIndexOf(kServerNameEquals, inString.length() - 1);
                        if(lastServerIndex != -1)
                        {
                            host = inString.substring(lastServerIndex + kServerNameEquals.length());
                        }
                    }
                    else
                    {
                        // One host keyword: each value is read from the first matching
                        // (name=value) after the '@', and the service name is preferred over sid.
                        host = parseParameter(atIndex, -1, inString, "host");
                        port = parseParameter(atIndex, -1, inString, "port");
                        
                        sid = parseParameter(atIndex, -1, inString, "service_name");
                        if (sid.equals(""))
                        {
                            sid = parseParameter(atIndex, -1, inString, "sid");
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Any one of the three is enough for the template, which receives sid,
                        // host and port in that order, with missing parts as empty strings.
                        if(!host.equals("") || !port.equals("") || !sid.equals(""))
                {
                    formatted = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template",sid, host, port);
                }

                return formatted;
            
        }
    }
    
    /**
     * Finds parameter within [startIndex, endIndex) and returns the text between the next '=' and
     * the following ')'. A negative endIndex means the whole string except its last character.
     * Example: parseParameter(0, -1, "(host=a)(port=1521)", "port") finds port at 9, '=' at 13 and
     * ')' at 18, and returns 1521. The match is a plain substring test, so the first occurrence
     * wins; a missing parameter gives an empty string.
     */
    private String parseParameter(int startIndex, int endIndex, String query, String parameter)
    {
        if (endIndex < 0) 
        {
            endIndex = query.length() - 1;
        }
        
        int beginIndex = query.indexOf(parameter, startIndex);
        
        int subStringBeginIndex = query.substring(startIndex, endIndex).indexOf(parameter);

        beginIndex =  (subStringBeginIndex >= 0) ? startIndex + subStringBeginIndex : -1;
    
        int equalIndex = query.indexOf('=', beginIndex);
        if(equalIndex > 0 && beginIndex >= 0)
        {
            int finishIndex = query.indexOf(')', equalIndex);
            return query.substring(equalIndex + 1, finishIndex);
        }
        return "";
    }
    
    /**
     * Reaches the driver's physical connection behind a pooled or wrapped connection and reads its
     * SERVER_HOST session property. It recognises by exact class name the physical driver
     * connection, a commons-dbcp cpdsadapter connection and the driver's LogicalConnection, and by
     * type any PooledConnection. Any other class, or any Exception, gives null with a debug
     * message.
     */
    private static String getConnectedRACHost(Connection conn)
    {
        Field connectn = null; 
        try 
        {
            Class connClass = conn.getClass();
            // Comparing class names means no driver class has to be loaded through this class's
            // own loader.
            if (connClass.getName().equals("oracle.jdbc.driver.T4CConnection"))
            {
                return getRACHostFromPhyConn(conn);
            }
            else if (connClass.getName().equals("org.apache.commons.dbcp.cpdsadapter.ConnectionImpl"))
            {
                // Get Oracle RAC Connection from Apache ConnPool using Reflection
                if(fOracleRacConnection == null)
                {
                    // The Field is looked up through the connection's own class loader on first
                    // use and kept in a static field.
                    setConnectionFieldfromApacheConnPool(connClass, conn);
                }
                
                if(fOracleRacConnection != null)
                {
                    // The wrapped connection read from the pool object is then treated like a
                    // physical connection.
                    connectn = fOracleRacConnection;
                    Connection contn = (Connection) connectn.get(conn);
                return getRACHostFromPhyConn(contn);
                }
            }
            else if (conn instanceof PooledConnection)
            {
                // For a PooledConnection, the connection it hands out is checked.
                // getRACHostFromPhyConn returns null unless that is the physical driver class.
                Connection actualConn = ((PooledConnection)conn).getConnection();
                return getRACHostFromPhyConn(actualConn);
            }
            else if (connClass.getName().equals("oracle.jdbc.driver.LogicalConnection"))
        {
            // The LogicalConnection's wrapped connection is read through a field declared on the
            // driver's wrapper class. If that field cannot be resolved, the result is null.
            if (fWLConnection == null)
            {
                setConnectionFieldfromWLConnPool(connClass);
            }
                   
            if (fWLConnection == null)
            {
                return null;
            }
            connectn = fWLConnection;                   
            Connection contn = (Connection) connectn.get(conn);
            return getRACHostFromPhyConn(contn);
            }
            else
            {
                // Connections of any other class are logged at debug level and give null, so
                // getSafeURL appends no server marker.
                kAgent.IAgent_getModuleFeedback().debug( 
                        new StringBuffer()
                        .append("Unable to handle Connection class by name : ")
                        .append(conn.getClass().getName())
                        .toString());
                return null;
            }
        } 
        catch (Exception e) 
        {
            kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
        }
        return null;
    }
        
    /**
     * Returns null unless conn is the physical driver connection. Otherwise it reads the
     * sessionProperties field by reflection and returns SERVER_HOST, or null if the properties
     * object is absent.
     */
    private static String getRACHostFromPhyConn(Connection conn) throws Exception
    {
        if (!conn.getClass().getName().equals("oracle.jdbc.driver.T4CConnection"))
        {
            return null;
        }

        Properties sessionProp = null;
        Field sessionPropField = null;
        // Java reflection for the Oracle RAC DB Connection hostname
        // Extracting the host property from the connection.sessionProperties Filed
        if (fOracleRacSessionPropField == null)
        {
            setSessionPropField(conn);
        }

        if (fOracleRacSessionPropField != null)
        {
            sessionPropField = fOracleRacSessionPropField;
            sessionProp = (Properties) sessionPropField.get(conn); 
        }

        
        if (sessionProp != null)
        {
            return sessionProp.getProperty("SERVER_HOST");
        }
        else
        {
            return null;
        }
        
    }
    
    /**
     * Looks up the field named connection on the driver's wrapper class, through connClass's
     * loader and without initializing the class. It stores the field once setAccessible succeeds;
     * on failure fWLConnection stays null.
     */
    private static void setConnectionFieldfromWLConnPool(Class connClass)
    {
        try
        {
            Class websphereConnImpl;
            websphereConnImpl = Class.forName("oracle.jdbc.OracleConnectionWrapper", false, connClass.getClassLoader());
            Field connectn = websphereConnImpl.getDeclaredField("connection");
            connectn.setAccessible(true);
            fWLConnection = connectn;
        }
        catch (Exception e)
        {
            kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname from WebLogicConnPool");
        }
    }
    
    /**
     * Decides which field holds the underlying connection. When BasicManagedDataSource can be
     * loaded from the connection's loader, it uses DelegatingConnection._conn; otherwise it uses
     * ConnectionImpl.connection. Failures are logged at debug level and leave fOracleRacConnection
     * null.
     */
    private static void setConnectionFieldfromApacheConnPool(Class connClass, Connection conn)
    {
        Class apacheConnImpl;
        Field connectn = null;
        try
        {
            apacheConnImpl = Class.forName("org.apache.commons.dbcp.cpdsadapter.ConnectionImpl", false, connClass.getClassLoader());

            if (!isApacheCommonDBCP14(conn))
            {
                connectn = apacheConnImpl.getDeclaredField("connection");
            }
            else
            {
                apacheConnImpl = Class.forName("org.apache.commons.dbcp.DelegatingConnection", false, connClass.getClassLoader());;
                connectn = apacheConnImpl.getDeclaredField("_conn");

            }

            connectn.setAccessible(true);
            fOracleRacConnection = connectn;
        }
        catch (Exception e)
        {
            kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname from ApacheConnPool");
        }
    }
    
    /**
     * Resolves the sessionProperties field declared on the driver's PhysicalConnection class,
     * loaded through conn's class loader without initialization. It caches the field for
     * getRACHostFromPhyConn.
     */
    private static void setSessionPropField(Connection conn)
    {
        Field sessionPropField = null;
        try
        {
            Class oracleT4CConn = Class.forName("oracle.jdbc.driver.PhysicalConnection", false, conn.getClass().getClassLoader());
            sessionPropField = oracleT4CConn.getDeclaredField("sessionProperties");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        sessionPropField.setAccessible(true);
        fOracleRacSessionPropField = sessionPropField;
        return;
    }

    /**
     * Uses the presence of BasicManagedDataSource in the connection's class loader as the test.
     * Class.forName with initialize false only loads the class and runs none of its static code.
     */
    private static boolean isApacheCommonDBCP14(Connection conn)
    {
        try
        {
            Class.forName("org.apache.commons.dbcp.managed.BasicManagedDataSource", false, conn.getClass().getClassLoader());;
            return true;
        }
        catch (ClassNotFoundException cnf)
        {
            return false;
        }
    }
    
    /**
     * Parses the text after jdbc:db2:, jdbc:as400:, jdbc:bea:db2: or jdbc:datadirect:db2: into
     * database, host and port. It accepts a slash form, a ;databasename= or ;location= form, and a
     * bare name, and falls back to the minimal template or the plain DB2 DB label.
     */
    private class DB2Formatter implements IDBNameFormatter
    {
        public String format(String inString, IStringLocalizer localizer)
        {
            // the prefix of jdbc:db2: has already been removed from inString
            // we simplist by determine DBName and Location
            //jdbc:db2:[connection type]//hostname:port/dbname
            String formattedURL = "DB2 DB";
 
            try 
            {
                //  jdbc:db2:[connection type]//hostname[:port]/dbname[:other properties]
                int doubleSlashIndex = inString.indexOf("//");
    
                // With //, the host starts two characters later. Trace of //dbhost:50000/sample:
                // start 2, colon 8, slash 14, so the full template gets database sample, host
                // dbhost and port 50000.
                if (doubleSlashIndex >= 0)
                {
                    //we'll start from just past the '//'
                    int startIndex = doubleSlashIndex + 2;
                    
                    int slashIndex = inString.indexOf('/', startIndex);
                    int semiColonIndex = inString.indexOf(';', startIndex);
                    int colonIndex = inString.indexOf(':', startIndex);
                    
                    // At least one host character must come before the slash.
                    if (slashIndex > startIndex) //connection string must at least have a 'host' string
                    {
                        //so, we're pointed at a string of the form hostname[:port]/dbname
                        int otherSlashIndex = inString.indexOf('/', slashIndex + 1);
                        
                        // A second slash ends the database name; otherwise the name runs to the
                        // end of the string.
                        int len = otherSlashIndex > slashIndex ?
                                otherSlashIndex : inString.length();
                        
                        // A colon after the host start marks a port that runs up to the slash.
                        if (colonIndex > startIndex)
                        {
                            //we have a host + port + dbname
                            formattedURL = formatFromHostPortAndName(inString, startIndex, colonIndex,
                                            slashIndex, slashIndex + 1, len, localizer);
                        }
                        else 
                        {
                            //we have a host + [dbname]
                            len = 0 <= semiColonIndex ? semiColonIndex : len;
                            
                            //not there, or after, so we have just a database name
                            formattedURL = formatFromHostAndName(inString, startIndex,
                                                                 slashIndex, slashIndex + 1,
                                                                 len, localizer);
                        }
                    }
                    else if (semiColonIndex > startIndex)
                    {
                        //we have case 2: hostname[:port];databasename=<dbname>
                        
                        int dbNameIndex = inString.indexOf(kDBNameEquals);
                        
                        // databasename= must come after the first semicolon, and its value runs to
                        // the next semicolon or the end. Example:
                        // //dbhost:50000;databasename=sample gives host dbhost, port 50000 (from
                        // the colon at 8 to the semicolon at 14) and database sample.
                        if (dbNameIndex > semiColonIndex)
                        {
                            int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                            
                            int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex + 1);
                            
                            int len = otherSemiColonIndex > dbNameEndIndex ?
                                    otherSemiColonIndex : inString.length();
                            
                            if (colonIndex > startIndex)
                            {
                                formattedURL = formatFromHostPortAndName(inString, startIndex,
                                                                         colonIndex, semiColonIndex,
                                                                         dbNameEndIndex, len, localizer);
                            }
                            else
                            {
                                formattedURL = formatFromHostAndName(inString, startIndex,
                                                                     semiColonIndex, dbNameEndIndex,
                                                                     len, localizer);
                            }
                        }
                        else //maybe have a location= string
                        {
                            // Same parsing with location= when no databasename= follows the
                            // semicolon. If neither is present, the DB2 DB default stays.
                            int locIndex = inString.indexOf(kLocEquals);
                            
                            if (locIndex > semiColonIndex)
                            {
                                int locEndIndex = locIndex + kLocEquals.length();
                                
                                int otherSemiColonIndex = inString.indexOf(';', locEndIndex + 1);
                                
                                int len = otherSemiColonIndex > locEndIndex ?
                                        otherSemiColonIndex : inString.length();
 
                                if (colonIndex > startIndex)
                                {
                                    formattedURL = formatFromHostPortAndName(inString, startIndex,
                                                                             colonIndex, semiColonIndex,
                                                                             locEndIndex, len, localizer);
                                }
                                else
                                {
                                    formattedURL = formatFromHostAndName(inString, startIndex,
                                                                         semiColonIndex, locEndIndex,
                                                                         len, localizer);
                                }
                            }
                        }
                    }
                    else //we have jdbc:db2:<db string>, return just that
                    {
                        // // is present but neither a slash nor a semicolon follows the host, so
                        // the minimal template gets everything after //.
                        formattedURL = formatMinimal(inString, startIndex, localizer);
                    }
                }
                else //we have jdbc:db2:<db string>, return just that
                {
                    // No //, as in jdbc:db2:sample: the whole remainder, sample, is the name.
                    formattedURL = formatMinimal(inString, 0, localizer);
                }
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                //returns DB2 DB as a default
            }
            
            // An IndexOutOfBoundsException from any substring leaves the DB2 DB default.
            return formattedURL;
        }
        
        private String formatMinimal(String inString, int startIndex, IStringLocalizer localizer)
        {
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Minimal_Template",
                                                                          inString.substring(startIndex));
        }
        
        private String formatFromHostAndName(String inString, int startIndex, int hostEndIndex,
                                             int dbNameDelimIndex, int len, IStringLocalizer localizer)
        {
            // Template arguments are the database name first, then the host.
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Host_Template",
                                                                          inString.substring(dbNameDelimIndex, len),
                                                                          inString.substring(startIndex, hostEndIndex));
        }
        
        private String formatFromHostPortAndName(String inString, int startIndex,
                                                 int colonIndex, int portEndIndex,
                                                 int dbNameDelimIndex, int len, IStringLocalizer localizer)
        {
            // Arguments are the database name, the host, then the port between the colon and
            // portEndIndex.
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Full_Template",
                                                                          inString.substring(dbNameDelimIndex, len),
                                                                          inString.substring(startIndex, colonIndex),
                                                                          inString.substring(colonIndex + 1, portEndIndex));
        }
    }
    
    /**
     * Parses //host:port, with an optional instance name after a backslash and an optional
     * ;databasename= property, for every SQL Server prefix, and chooses among four localized
     * templates. A URL with no port colon after the host keeps the MS SQL Server DB label.
     */
    private class SQLServerFormatter implements IDBNameFormatter
    {
        public String format(String inString, IStringLocalizer localizer)
        {
            //Possible URL formats:
            //jdbc.odbc.driver:Type II - Open cursors by MS SQL cursor library\\example value\\
            // property={prop1=prop1val;prop2=prop2val};mystring=test;
            //jdbc.odbc.driver:Type II - Forward only non-updatable cursor
            // conserving connections:mystring=test;mystring2=test2;
            // jdbc:odbc:myodbc
            // jdbc:microsoft:sqlserver:[connection type]//hostname:port[;databasename=<dbname>][;other
            // jdbc:microsoft:sqlserver://hostname:port\instancename[;other.fields]
            // properties]
            // [jdbc:datadirect:sqlserver:[connection type//hostname:port][;property=value]

            
            String formattedURL = "MS SQL Server DB";
            
            try 
            {
              //  jdbc:microsoft:sqlserver:[connection type]*//hostname:port][\\instancename][*[;property=value]
              int startIndex = inString.indexOf("//");
              // startIndex now points just past the //.
              startIndex += 2;
              
              if (startIndex > 0)
              {
                  int colonIndex = inString.indexOf(':', startIndex);
                                   
                  if (colonIndex > startIndex)
                  {
                      //so jdbc:microsoft:sqlserver://<host>:port\instancename; is correct
                    
                      int semiColonIndex = inString.indexOf(';', colonIndex + 1);

                      //indexes after the colon
                      int doubleBackSlashIndex = inString.indexOf("\\", colonIndex + 1);
                      
                      // The search text is a single backslash character. One after the port colon
                      // marks host:port followed by an instance, and the port runs from the colon
                      // to it.
                      if (doubleBackSlashIndex > colonIndex)
                      {
                          // A semicolon at or after the backslash ends the instance name, and a
                          // databasename= after it adds the database. Example:
                          // //h:1433\inst;databasename=d gives database d, instance inst, host h
                          // and port 1433.
                          if (semiColonIndex >= 0 && semiColonIndex >= doubleBackSlashIndex)
                          {
                              int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
                              if (dbNameIndex > semiColonIndex)
                              {
                                  int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                                  
                                  int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex);
                                  
                                  int len = otherSemiColonIndex > dbNameEndIndex ? 
                                          otherSemiColonIndex : inString.length();
                                  
                                  formattedURL = formatInstanceAndDBName(inString, startIndex, colonIndex, 
                                                                         doubleBackSlashIndex, doubleBackSlashIndex + 1,
                                                                         semiColonIndex, dbNameEndIndex, len, localizer);
                              }
                              else
                              {
                                  formattedURL = formatInstanceOnly(inString, startIndex, colonIndex,
                                                                    doubleBackSlashIndex, doubleBackSlashIndex + 1,
                                                                    semiColonIndex, localizer);
                              }
                          }
                          else
                          {
                              //actually, the string ends after the instance name, so the length is the end of the string
                              formattedURL = formatInstanceOnly(inString, startIndex, colonIndex,
                                                                doubleBackSlashIndex, doubleBackSlashIndex + 1,
                                                                inString.length(), localizer);
                          }
                      }
                      else
                      {
                          // No instance. Trace of //dbhost:1433;databasename=sales: colon 8,
                          // semicolon 13, database value from 27 to the end, so the DB-name
                          // template gets sales, dbhost and 1433.
                          if (semiColonIndex > colonIndex)
                          {
                              // We've found a ';' sign after the ':'
                              int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
                              if (dbNameIndex > semiColonIndex)
                              {
                                  // One of the properties of the jdbc url is 'databasename'
                                  // 'databasename=gold&loginTimeout=60'
                                  int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                              
                              int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex);
                              if (otherSemiColonIndex > dbNameEndIndex)
                              {
                                  // There's a ';' following the value of the 'databasename' property
                                  // databasename=gold;instancename=silver
                                  formattedURL = formatDBNameOnly(inString, startIndex, colonIndex,
                                                                      semiColonIndex, dbNameEndIndex, 
                                                                      otherSemiColonIndex, localizer);
                                  }
                              else
                              {
                                  // 'databasename' property has no instancename property following it
                                  formattedURL = formatDBNameOnly(inString, startIndex, colonIndex,
                                                                  semiColonIndex, dbNameEndIndex, 
                                                                  inString.length(), localizer);
                              }
                          }
                              else
                          {
                                  // There's ';' after the ':'
                                  // jdbc:microsoft:sqlserver://<host>:port; or jbdc:microsoft:sqlserver://<host>;
                                  formattedURL = formatMinimal(inString, startIndex, 
                                                                colonIndex, semiColonIndex, localizer);
                              }

                          }
                          else 
                          {
                              // There is no ';' sign after the ':'
                              formattedURL = formatMinimal(inString, startIndex, 
                                                             colonIndex, inString.length(), localizer); 
                          }
                      }
                  }
              }
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                //returns MS SQL Server DB 
            }
            
            return formattedURL;
        }

        private String formatMinimal(String inString, int startIndex, int colonIndex, int lastIndex, IStringLocalizer localizer)
        {
            // Host before the colon, then everything up to lastIndex as the port.
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_Minimal_Template",
                                                                          inString.substring(startIndex, colonIndex),
                                                                          inString.substring(colonIndex + 1, lastIndex));
        }

        private String formatInstanceAndDBName(String inString, int startIndex, int colonIndex,
                                               int portEndIndex, int instanceBeginIndex, int semiColonIndex, int dbNameIndex,
                                               int  lastIndex, IStringLocalizer localizer)
        {
            // Argument order is database, instance, host, port.
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_Full_Info_Name_Template",
                                                                 inString.substring(dbNameIndex, lastIndex),
                                                                 inString.substring(instanceBeginIndex, semiColonIndex),
                                                                 inString.substring(startIndex, colonIndex),
                                                                 inString.substring(colonIndex + 1, portEndIndex));
        }
        
        private String formatInstanceOnly(String inString, int startIndex, int colonIndex,
                                          int portEndIndex, int instanceBeginIndex, int lastIndex, IStringLocalizer localizer)
        {
            // Arguments are instance, host, port.
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_Instance_Name_Template",
                                                                          inString.substring(instanceBeginIndex, lastIndex),
                                                                          inString.substring(startIndex, colonIndex),
                                                                          inString.substring(colonIndex + 1, portEndIndex)); 
        }
        
        private String formatDBNameOnly(String inString, int startIndex, int colonIndex,
                                         int semiColonIndex, int  dbNameIndex,
                                         int lastIndex, IStringLocalizer localizer)
        {
            // Arguments are database, host, port.
            return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_DBName_Template",
                                                                          inString.substring(dbNameIndex, lastIndex),
                                                                          inString.substring(startIndex, colonIndex),
                                                                          inString.substring(colonIndex + 1, semiColonIndex)); 
        }


    }
    
    /**
     * Builds names with fixed English MessageFormat templates rather than the localizer. The
     * variable named semicolonIndex holds the first ':' after the host start, that is, the port
     * separator.
     */
    private class MySQLFormatter implements IDBNameFormatter
    {
        /**
         * In each template, the placeholders are filled in the order database, host, port, as far
         * as each template uses them.
         */
        private String kMySQLFullTemplate = "{0} on {1}-{2} (MySQL DB)";
        private String kMySQLHostPortTemplate = "{0}-{1} (MySQL DB)";
        private String kMySQLInstanceHostTemplate = "{0} on {1} (MySQL DB)";
        private String kMySQLHostTemplate = "{0}(MySQL DB)";

        public String format(String inString, IStringLocalizer localizer)
        {
            //jdbc:mysql://hostname:port/instancename?params
            String formattedURL = "MySQL DB";
            
            try 
            {
                //  jdbc:mysql://hostname:port/instancename?params
                int startIndex = inString.indexOf("//");
                // Just past the //.
                startIndex += 2;
                 
                if (startIndex > 0)
                {
                    int slashIndex = inString.indexOf('/', startIndex);
                    
                    if (slashIndex > startIndex)
                    {
                        // We have jdbc:mysql://hostname:port/instancename[?param]
                        
                        int questionMarkIndex = inString.indexOf('?', slashIndex);
                        
                        int semicolonIndex = inString.indexOf(':', startIndex);
                        
                        // We have jdbc:mysql://hostname:port/instancename[?...]
                        if (semicolonIndex < slashIndex && semicolonIndex > startIndex)
                        {
                            // There is :<port> following the <hostname>
                            if (questionMarkIndex > slashIndex)
                            {
                                // Trace of //dbhost:3306/sales?ssl=1: slash 13, colon 8, question
                                // mark 19, giving 'sales on dbhost-3306 (MySQL DB)'. With no '?',
                                // the database runs to the end of the string.
                                String[] arguments = {inString.substring(slashIndex + 1, questionMarkIndex),
                                                                 inString.substring(startIndex, semicolonIndex),
                                                                 inString.substring(semicolonIndex + 1, slashIndex)};                                
                                formattedURL = MessageFormat.format(kMySQLFullTemplate, arguments);
                            }
                            else 
                            {
                                // We have case jdbc:mysql://hostname:port/instancename
                                String[] arguments = {inString.substring(slashIndex + 1),
                                                                inString.substring(startIndex, semicolonIndex),
                                                                inString.substring(semicolonIndex + 1, slashIndex)};
                                formattedURL = MessageFormat.format(kMySQLFullTemplate, arguments);
                            }
                        }
                        else
                        {
                            // There is no :port following the <hostname>
                            if (questionMarkIndex > slashIndex)
                            {
                                // We have case jdbc:mysql://hostname/instancename?[param]
                                String[] arguments = {inString.substring(slashIndex + 1, questionMarkIndex),
                                                                inString.substring(startIndex, slashIndex)};
                                // Without a port, the host runs to the slash: //dbhost/sales gives
                                // 'sales on dbhost (MySQL DB)'.
                                formattedURL = MessageFormat.format(kMySQLInstanceHostTemplate, arguments);
}
                            else
                            {
                                // We have case jdbc:mysql://hostname/instancename
                                String[] arguments = {inString.substring(slashIndex + 1),
                                                         inString.substring(startIndex, slashIndex)};
                                formattedURL = MessageFormat.format(kMySQLInstanceHostTemplate, arguments);
                            }
                        }
                    } 
                    else 
                    {
                        //We have jdbc:mysql://hostname 
                        //Did we accidently grab the port?
                        int semicolonIndex = inString.indexOf(':', startIndex);
                        // No slash, so a colon splits host and port: //dbhost:3306 gives
                        // 'dbhost-3306 (MySQL DB)'. Otherwise the host template is used, with no
                        // space before (MySQL DB).
                        if (semicolonIndex > startIndex)
                        {
                            String[] arguments = {inString.substring(startIndex, semicolonIndex),
                                                         inString.substring(semicolonIndex + 1)};
                            formattedURL = MessageFormat.format(kMySQLHostPortTemplate, arguments);
                        } 
                        else
                        {
                            // We really do have jdbc:mysql://hostname 
                            String[] arguments = {inString.substring(startIndex)};
                            formattedURL = MessageFormat.format(kMySQLHostTemplate, arguments);
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                //returns MySQL DB 
            }
            
            return formattedURL;
        }
    }

    /**
     * Reads host, port and database from //host[:port]/db, using port 1530 when none is given.
     * Without //, it reads the server and database from the informixserver= and database= keys.
     */
    private class InformixSQLiFormatter implements IDBNameFormatter
    {
        /**
         * Shown as the port when the URL names none.
         */
        private final static String kDefaultPort = "1530";
        
        public String format(String inString, IStringLocalizer localizer)
        {
            // Patterns:
            // 1. jdbc:informix-sqli://host[:port]/databasename:INFORMIXSERVER=servername
            // 2. jdbc:informix-sqli://[host][:port]/:INFORMIXSERVER=servername;database=dbname
            // 3. jdbc:informix-sqli:[//][host]:port/database:INFORMIXSERVER=hostservicename
            // 4. jdbc:informix-sqli://host[:port]
            // 5. jdbc:informix-sqli://host[:port]/databasename
            // 6. jdbc:informix-sqli://host[:port]/databasename:PROPERTY1=value;PROPERTY2;...
             
            String result = "Informix DB";
            
            // Do we have host/port/database name info in the jdbc url?
            int doubleSlashIndex = inString.indexOf("//");
            if (doubleSlashIndex >= 0)
            {
                int hostStart = doubleSlashIndex + 2;
                int colonIndex = inString.indexOf(':', hostStart+1);
                int slashIndex = inString.indexOf('/', hostStart+1);
                
                // Without a slash after the host, nothing is extracted and Informix DB is
                // returned.
                if (slashIndex > 0)
                {
                    int hostEnd = colonIndex;
                    // Only a colon before the slash is a port separator; a colon after the slash
                    // belongs to the properties. Trace of //dbhost:9088/stores:informixserver=ol:
                    // colon 8, slash 13, port 9088, host dbhost, and database stores ending at the
                    // colon at 20.
                    String port = kDefaultPort;
                    
                    // We got the servername
                    if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
                    {
                        int portStart = hostEnd + 1;
                        int portEnd = slashIndex; 
                        port = inString.substring(portStart, portEnd);
                    }
                    else
                    {
                        // syntax 1: jdbc:informix-sqli://host[:port]/database
                        hostEnd = slashIndex;
                    }
                    
                    String host = inString.substring(hostStart, hostEnd);
                    
                    // We got the database name too
                    String dbname = null;
                    int dbnameStart = slashIndex+1;
                    // The database name ends at the first colon after the slash, where server
                    // properties start, or at the end of the string.
                    int dbnameEnd = inString.indexOf(':', dbnameStart);
                    if (dbnameEnd == -1)
                    {
                        // The char following the '/' is the last one  (.../databasename)
                        dbname = inString.substring(dbnameStart);
                    }
                    else
                    {
                        // jdbc:informix-sqli://host[:port]/databasename:
                        dbname = inString.substring(dbnameStart, dbnameEnd);
                    }
                        
                    // Arguments are database, host, port.
                    result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Informix_Template",
                                            dbname, host, port);
                }
            }
            else
            {
                // Maybe there's a INFORMIXSERVER=servername[;database=dbname]
                // jdbc:informix-sqli:[//][host]:port/database:INFORMIXSERVER=hostservicename
                // jdbc:informix-sqli://[host][:port]/:INFORMIXSERVER=servername;database=dbname
                // Other properties than these two [servername, dbname] are available
                // that does not interest us here, but they should be handled some other way
                if (inString.indexOf("INFORMIXSERVER=") != -1 ||
                    inString.indexOf("informixserver=") != -1)
                {
                    // We have informixserver=, maybe we can look for database name too
                    doubleSlashIndex = inString.indexOf("INFORMIXSERVER=");
                    
                    // Both spellings are checked because the text may or may not have been
                    // lowercased. doubleSlashIndex is reused here to hold the key's position.
                    if (doubleSlashIndex < 0)
                        doubleSlashIndex = inString.indexOf("informixserver=");
                        
                    int srvrIndex = inString.indexOf('=', doubleSlashIndex);
                    String srvrName = null;
                    String dbName = "";
                    if (doubleSlashIndex >= 0 && srvrIndex > 0)
                    {
                        // The server name runs to the next semicolon or the end. Example:
                        // informixserver=ol;database=stores gives server ol and database stores.
                        int srvrEnd = inString.indexOf(';', srvrIndex+1);
                        if (srvrEnd == -1)
                            srvrEnd = inString.length();
                        srvrName = inString.substring(srvrIndex+1,srvrEnd);
                        
                        // Is there a database name too? 
                        if (inString.indexOf("DATABASE=") != -1 ||
                            inString.indexOf("database=") != -1)
                        {
                            // We have database=, it should follow informixserver=
                            // but we don't mind to look anywhere in the url
                            doubleSlashIndex = inString.indexOf("DATABASE=");
                            
                            if (doubleSlashIndex < 0)
                                doubleSlashIndex = inString.indexOf("database=");
                                
                            int dbnameStart = inString.indexOf('=', doubleSlashIndex);
                            
                            if (doubleSlashIndex >= 0 && dbnameStart > 0)
                            {
                                int dbnameEnd = inString.indexOf(';', dbnameStart+1);
                                if (dbnameEnd == -1)
                                    dbnameEnd = inString.length();
                                dbName = inString.substring(dbnameStart+1,dbnameEnd);
                            }
                        }
                    }
                    // Only a found server name changes the result. The database name defaults to
                    // an empty string.
                    if (srvrName != null)
                        result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Informix_Host_Template",
                                                                                        dbName, srvrName);  
                }
            }
            
            return result;
        }
    }
    
    /**
     * Parses //host:port[;sid=name]. It returns null, which makes the caller fall back to the
     * driver name, when there is no // or no colon after it.
     */
    private class BEAOracleFormatter implements IDBNameFormatter
    {
        public String format(String inString, IStringLocalizer localizer)
        {
            // jdbc:bea:oracle://instance[:port];attributes (jdbc:bea:oracle://synth2:1521;sid=ora92)
            // [//][host]:port/database
            String result = null;
            
            int doubleSlashIndex = inString.indexOf("//");
            if (doubleSlashIndex >= 0)
            {
                int colonIndex = inString.indexOf(':', doubleSlashIndex + 1);
                if (colonIndex > doubleSlashIndex)
                {
                    int hostStart = doubleSlashIndex + 2;
                    int hostEnd = colonIndex;
                    int portStart = hostEnd + 1;
                    // portEnd is searched from one past the port start, so the port runs to the
                    // next semicolon or the end. Example: //synth2:1521;sid=ora92 gives host
                    // synth2, port 1521 and sid ora92.
                    int portEnd = inString.indexOf(';', portStart + 1);
                    
                    String host = inString.substring(hostStart, hostEnd);
                    String port = null;
                    String sid = null;
                    
                    if (portEnd == -1)
                        port = inString.substring(portStart);
                    else 
                    {
                        port = inString.substring(portStart, portEnd);
                        
                        // Is there a sid attribute?
                        int sidStart = inString.indexOf("sid=", portEnd + 1);
                        if (sidStart >= 0)
                        {
                            sidStart += 4;
                            
                            int sidEnd = inString.indexOf(';', sidStart);
                            if (sidEnd == -1)
                                sid = inString.substring(sidStart);
                            else
                                sid = inString.substring(sidStart, sidEnd);
                        }
                    }
                    
                    // Without a sid, the no-SID template takes just the host and port.
                    if (sid != null)
                        result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template", sid, host, port);  
                    else
                        result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template_No_SID", host, port);     
                }
            }
            
            return result;
        }
    }
    
        private class IntroscopeDataSourceFormatter implements IDBNameFormatter
    {
        /**
         * Formats the part after the '@' as host-port (Introscope DS). It returns null when the
         * '@' is missing or first, or when no colon follows it.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
            // jdbc:introscope:net:...@<host>:<port>
            String result = null;

            int atIndex = inString.indexOf('@');
            if (atIndex > 0)
            {
                int colonIndex = inString.indexOf(':', atIndex);
                if (colonIndex > atIndex)
                {
                    String host = inString.substring(atIndex + 1, colonIndex);
                    // The port is everything after the first colon following the '@':
                    // x@dbhost:7000 gives dbhost-7000 (Introscope DS).
                    String port = inString.substring(colonIndex + 1);
                    
                    StringBuffer sb = new StringBuffer(host);
                    sb.append("-");
                    sb.append(port);
                    sb.append(" (Introscope DS)");
                    result = sb.toString();
                }
            }

            return result;
        }
    }
    
    private class SAPMaxDBFormatter implements IDBNameFormatter
    {
        private final static String kDefaultPort = "7210";
        
        /**
         * Parses //host[:port]/database[?params] with default port 7210. It returns null without a
         * // or without a slash after the host.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
            // Patterns:
            // 1. jdbc:sapdb://host[:port]/databasename
             
            String result = null;
            
            // Do we have host/port/database name info available?
            int doubleSlashIndex = inString.indexOf("//");
            if (doubleSlashIndex >= 0)
            {
                int hostStart = doubleSlashIndex + 2;
                int colonIndex = inString.indexOf(':', hostStart+1);
                int slashIndex = inString.indexOf('/', hostStart+1);
                
                if (slashIndex > 0)
                {
                    int hostEnd = colonIndex;
                    String port = kDefaultPort;
                    
                    // We got the servername
                    if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
                    {
                        int portStart = hostEnd + 1;
                        int portEnd = slashIndex; 
                        port = inString.substring(portStart, portEnd);
                    }
                    else
                    {
                        // syntax 1: jdbc:sapdb://host[:port]/database
                        hostEnd = slashIndex;
                    }
                    
                    String host = inString.substring(hostStart, hostEnd);
                    
                    // We got the database name too
                    String dbname = null;
                    int dbnameStart = slashIndex+1;
                    // Parameters after '?' are dropped from the database name.
                    int dbnameEnd = inString.indexOf('?', dbnameStart);
                    if (dbnameEnd == -1)
                    {
                        // The char following the '/' is the last one  (.../databasename)
                        dbname = inString.substring(dbnameStart);
                    }
                    else
                    {
                        // jdbc:sapdb://host[:port]/databasename?params
                        dbname = inString.substring(dbnameStart, dbnameEnd);
                    }
                        
                    result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_MaxDB_Template",
                                            dbname, host, port);
                }
            }
           
            return result;
        }
    }
    
    private class PointbaseFormatter implements IDBNameFormatter
    {
        /**
         * Localized variant: the host lies between // and the next slash, the name after it, and
         * they are passed to the template as name, then host.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
            // // //jdbc:pointbase:[connection type//port]host/name
            String result = null;
            
            if (inString != null)
            {
                int startOfHost = inString.indexOf("//") + 2;
                
                if (startOfHost >= 0)
                {
                    int nextSlash = inString.indexOf('/', startOfHost + 1);
                    
                    if (nextSlash > startOfHost)
                    {
                       String host = inString.substring(startOfHost, nextSlash);
                       String name = inString.substring(nextSlash + 1);
                        
                       result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Pointbase_Template",
                               name, host);
                     }
                }
             }
            
            return result;
         }
    }
    
    private class HypersonicFormatter implements IDBNameFormatter
    {
        /**
         * Returns the remainder with (Hypersonic) appended; null input gives null.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
            String result = null;
            
            if (inString != null)
            {
                result = new StringBuffer()
                .append(inString)
                .append(" (Hypersonic)")
                .toString();
            }
         
            return result;
        }
    }
    
    private class DerbyFormatter implements IDBNameFormatter
    {
        /**
         * Builds host[ on port][ (database instance)] followed by (Derby DB) for
         * //host[:port]/database[;attrs]. For other shapes it keeps the remainder as it is. The
         * (Derby DB) suffix is appended on every path.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
            String result = null;
            
            if (inString != null)
            {
                int startOfHost = inString.indexOf("//");
                
                if (startOfHost >= 0)
                {
                    startOfHost += 2;
                    
                    int nextColon = inString.indexOf(':', startOfHost + 1);
                    
                    int nextSlash = inString.indexOf('/', startOfHost + 1);
                    
                    // jdbc:derby://host/database
                    if ((nextSlash > startOfHost) && (nextColon < 0))
                    {
                      // No colon at all: the host, then the database up to the first semicolon.
                      // Example: //dbhost/sample;create=true gives 'dbhost (sample instance)'.
                      String host = inString.substring(startOfHost, nextSlash);
                      result = host;
                    
                      int startOdDatabaseName = nextSlash + 1;
                     
                      int nextSemicolon = inString.indexOf(';', startOdDatabaseName);
                      
                      if (nextSemicolon > startOdDatabaseName)
                      {
                          String databasename = inString.substring(startOdDatabaseName, nextSemicolon);
                          
                          result = new StringBuffer()
                          .append(result)
                          .append(" (")
                          .append(databasename)
                          .append(" instance)")
                          .toString();
                          }
                      else
                      {
                          String databasename = inString.substring(startOdDatabaseName, inString.length());
                          
                          result = new StringBuffer()
                            .append(result)
                            .append(" (")
                            .append(databasename)
                            .append(" instance)")
                            .toString();
                      }
                    }
                    // jdbc:derby://host:port/database
                    else if ((nextSlash > startOfHost) && (nextColon < nextSlash))
                    {
                        // A colon before the slash is the port: //dbhost:1527/sample gives 'dbhost
                        // on 1527 (sample instance)'.
                        String host = inString.substring(startOfHost, nextColon);
                        result = host;
                        
                        String port = inString.substring(nextColon + 1, nextSlash);
                        
                        result = new StringBuffer()
                        .append(result)
                        .append(" on ")
                        .append(port)
                        .toString();
                         
                        int startOdDatabaseName = nextSlash + 1;
                        
                        int nextSemicolon = inString.indexOf(';', startOdDatabaseName);
                        
                        if (nextSemicolon > startOdDatabaseName)
                        {
                            String databasename = inString.substring(startOdDatabaseName, nextSemicolon);
                            
                            result = new StringBuffer()
                            .append(result)
                            .append(" (")
                            .append(databasename)
                            .append(" instance)")
                            .toString();
                        }
                        else
                        {
                            String databasename = inString.substring(startOdDatabaseName, inString.length());
                             
                            result = new StringBuffer()
                            .append(result)
                            .append(" (")
                            .append(databasename)
                            .append(" instance)")
                            .toString();                          }
                    }
                    else
                    {
                        // embedded: return string from startOfHost on
                        result = inString.substring(startOfHost, inString.length());
                    }                      
                }
                else
                {
                    // No //, as in jdbc:derby:mydb: the remainder mydb is kept and becomes 'mydb
                    // (Derby DB)'.
                    result = inString;
                }
            }
            result = new StringBuffer()
                .append(result)
                .append(" (Derby DB)")
                .toString();

            return result;
        }
    }
    
    private class SybaseFormatter implements IDBNameFormatter
    {
        /**
         * Input is host:port, with an optional /servicename and ?params, taken from after
         * jdbc:sybase:tds:. The prefix matches only because the URL was lowercased. No colon, or a
         * substring running out of range, gives the default template.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
        	//For jdbc drivers: jsybase.jar and jConnect.jar
        	//<jdbc:sybase:Tds:host:port?params> --> jsybase.jar driver
        	
        	//For JConnect driver
        	//<jdbc:sybase:Tds:host:port>
        	//<jdbc:sybase:Tds:host:port/servicename>
        	//<jdbc:sybase:Tds:host:port/servicename?params>
        
            String result = null;
            //handle default connect string as well
            //if inString == null
            
            int endOfHostName = inString.indexOf(':');
            
            try
            {

            	if ( endOfHostName > 0 )
            	{
            		String host = inString.substring(0, endOfHostName);
            		//Search for substring starting from end of host name
            		//+1 to skip the ":"
            		int forwardSlashIndex = inString.indexOf('/', endOfHostName + 1);
            		// Both searches start after the host's colon, and which of them finds
            		// something picks one of four shapes.
            		int questionMarkIndex = inString.indexOf('?', endOfHostName + 1);
            		
            		//If we have jdbc:sybase:Tds:host:port
            		if ( forwardSlashIndex == -1 && questionMarkIndex == -1 )
            		{
            			//Port begins after ":" at endOfHostName
                		String port = inString.substring(endOfHostName + 1);
					result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);            
				}
            		//Questionmark exists without forward slash
            		else if ( forwardSlashIndex == -1 && questionMarkIndex != -1 )
            		{
            			//inString is <jdbc:sybase:Tds:host:port?params>
            			String port = inString.substring(endOfHostName + 1, questionMarkIndex);
            			// The service name comes from servicename= (12 characters) in the query,
            			// up to the next '&' or the end. Example: dbhost:5000?servicename=pubs&x=1
            			// gives service pubs, host dbhost and port 5000.
            			int serviceNameIndex = inString.indexOf("servicename=", questionMarkIndex + 1);
            			//Catching -1 are unnecessary, but done to be safe from a String handling standpoint
            			if ( serviceNameIndex == -1)
            			{
				result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);            				
            		}
            			else 
            			{
            				int ampersandIndex = inString.indexOf('&', serviceNameIndex + 12);
            				String servicename;
            				if ( ampersandIndex != -1 )
            				{
						servicename = inString.substring(serviceNameIndex + 12, ampersandIndex);
            				}
            				else
            				{
						servicename = inString.substring(serviceNameIndex + 12);
            				}
					result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);            				
            			}
            		}
            		else if ( forwardSlashIndex != -1 && questionMarkIndex == -1 )
            		{
            			//inString is <jdbc:sybase:Tds:host:port/servicename>
            			String port = inString.substring(endOfHostName + 1, forwardSlashIndex);
            			// A blank service name after the slash falls back to the no-service
            			// template.
            			String servicename = inString.substring(forwardSlashIndex + 1);
            			//Catch empty servicename string
            			if ( servicename == null | servicename.trim().length() == 0 )
            			{
					result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);            				
            			}
            			else
					result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);            				
            		}
            		else
            		{
            			//inString is <jdbc:sybase:Tds:host:port/servicename?params>
            			String port = inString.substring(endOfHostName + 1, forwardSlashIndex);
            			// With both present, the service name ends at the '?':
            			// dbhost:5000/pubs?x=1 gives pubs.
            			String servicename = inString.substring(forwardSlashIndex + 1, questionMarkIndex);
				result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);            				
            		}
            	}
            	else
            	{
					  result = localizer.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");
            	}
            }
            /**
             * Catch error with incomplete URL such as
             * jdba:sybase:Tds: 
             * That is:
             * 1. Has inString.length() - 1 == endOfHostName
             * 2. Doesn't have either host or port
             */
            catch ( IndexOutOfBoundsException ioobe )
            {
				  result = localizer.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");
            }

            return result;
        }
    }
    
    /**
     * Reads the port=, host= and apna= values, each up to the next semicolon, and records which
     * were found as bits 4, 2 and 1. The sum selects one of eight numbered template keys.
     */
    private class NeonDB2Formatter implements IDBNameFormatter
    {
    	static final String portEq = "port=";
    	static final String hostEq = "host=";
    	static final String apnaEq = "apna=";
		
        public String format(String inString, IStringLocalizer localizer)
        {
			String result = null;

			String host = null;
			String port = null;
			String apna = null;
			int formatIndex = 0;
			//Parse out the port=, host=, and apna=
		    if (inString != null)
            {
		        //The order in which this is done is important. The reason is that the URL may not always contain 
		        //all the options. This prevents the positional relationships from changing. 
				int startOfPort = inString.indexOf(portEq);
				if ( startOfPort != -1 )
				{
					//(portEq + port number) ends with ; or is the end of String to be parsed.
					int endOfPort = inString.indexOf(';', startOfPort += portEq.length());
					if ( endOfPort == -1 ) 
					{
						endOfPort = inString.length();
					}
					port = inString.substring(startOfPort, endOfPort);
					// Example: host and port present, apna absent gives 4 | 2 = 6, so the key ends
					// in Template6.
					formatIndex |= 4;
				}
				
				int startOfHost = inString.indexOf(hostEq);
				if ( startOfHost != -1 )
				{
					//(hostEq + host name) ends with ; or is the end of String to be parsed.
					int endOfHost = inString.indexOf(';', startOfHost += hostEq.length());
					if ( endOfHost == -1 ) 
					{
						endOfHost = inString.length();
					}
					host = inString.substring(startOfHost, endOfHost);
					formatIndex |= 2;
				}
				
				int startOfApna = inString.indexOf(apnaEq);
				if ( startOfApna != -1 )
				{
					//(apnaEq + apna value) ends with ; or is the end of String to be parsed.
					int endOfApna = inString.indexOf(';', startOfApna += apnaEq.length());
					if ( endOfApna == -1 ) 
					{
						endOfApna = inString.length();
					}
					apna = inString.substring(startOfApna, endOfApna);
					formatIndex |= 1;
				}
            }
			// Arguments are always passed as apna, host, port. Absent ones are null, and the
			// numbered key tells which are present; null input gives key Template0.
			result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_NeonDB2_Template"+formatIndex, apna, host, port);
            return result;
        }
    }
    
    private class ClarityOracleFormatter implements IDBNameFormatter
    {
        /**
         * Produces host[ on port] (Clarity/Oracle DB) from //hostname[:port][;params]; returns
         * null without //.
         */
        public String format(String inString, IStringLocalizer localizer)
        {
        	//jdbc:clarity:oracle://hostname[:port][;params]
        	String result = null;

        	int slashes = inString.indexOf("//");
        	if(slashes >= 0)
        	{
        		int hostStart = slashes + 2;

        		int colonSeparatingNameAndPort = inString.indexOf(':',hostStart); 

        		String host = null;
        		String port = null;

        		if (colonSeparatingNameAndPort >= 0 )
        		{
        			host = inString.substring(hostStart,colonSeparatingNameAndPort);
        			//search for semicolon after port name as to contain the entire valid string
        			int semicolonAfterPort = inString.indexOf(';', colonSeparatingNameAndPort);

        			// The port runs to the first semicolon after the colon. Example:
        			// //dbhost:1521;x=y gives 'dbhost on 1521 (Clarity/Oracle DB)'.
        			if (semicolonAfterPort >= 0)
        			{
        				// if the semicolon is found
        				port = inString.substring(colonSeparatingNameAndPort + 1, semicolonAfterPort);
        			}
        			else
        			{
        				// if the semicolon isn't found, we take the rest of the string
        				port = inString.substring(colonSeparatingNameAndPort + 1);
        			}
        		}
        		else
        		{
        			//search for semicolon, since the string is jdbc:clarity:oracle://hostname
        			int semicolonAfterHost = inString.indexOf(';', hostStart);

        			// No port: the host runs to a semicolon or the end.
        			if ( semicolonAfterHost >= 0)
        			{
        				// if found, take as far as the semicolon
        				host = inString.substring(hostStart,semicolonAfterHost);
        			}
        			else 
        			{
        				//otherwise take as much as we have
        				host = inString.substring(hostStart);
        			}		
        		}

        		if ( port != null )
        		{
	            		result = new StringBuffer()
	            		.append(host)
	            		.append(" on ")
	            		.append(port)
	            		.append(" (Clarity/Oracle DB)")
	            		.toString();
        		}
        		else
        		{
	            		result = new StringBuffer()
	            		.append(host)
	            		.append(" (Clarity/Oracle DB)")
	            		.toString();
        		}
        	}
        	
        	return result;
        }
    }

    private class TibcoAndWebmethodsFormatter implements IDBNameFormatter
    {
        private final String ORACLE = "oracle";
        private final String DB2 = "db2";
        private final String SQLSERVER = "sqlserver";
        private final String SYBASE = "sybase";
        private final String SERVICENAME_PARM = "servicename";
        private final String SID_PARM = "sid";
        private final String DATABASENAME_PARM = "databasename";
        private final String LOCATIONNAME_PARM = "locationname";
        
        /**
         * True selects the Tibco templates and accepts the sybase vendor.
         */
        private boolean isTibco = true;

        public TibcoAndWebmethodsFormatter(boolean isTibco){
            this.isTibco = isTibco;
        }
        
        // For Tibco 
        // jdbc:tibcosoftwareinc:oracle://localhost:1521;servicename=xe;user=dbuser
        public String format(String inString, IStringLocalizer localizer)
        {
            String databaseVendor = null;
            String host = null;
            String port = null;
            String databaseName = null;
            
            if (inString != null)
            {
                StringTokenizer st = new StringTokenizer(inString, ":");
                
                // Make sure we have at least 3 tokens   <driver>:<subprotocol>:<host[:<port]
                // <driver>:<subprotocol>  :  <parameter1=value1;parameter=value;parameterN=valueN>
                if ( st.countTokens() < 3 )
                {
                    return inString;
                }
                
                databaseVendor = st.nextToken();
                // The vendor is replaced by its display name. The later equalsIgnoreCase checks
                // against the lowercase constants still match it.
                if ( databaseVendor.equalsIgnoreCase(ORACLE) )
                {
                    databaseVendor = "Oracle";
                }
                else if ( databaseVendor.equalsIgnoreCase(DB2) )
                {
                    databaseVendor = "Db2";
                }
                else if ( databaseVendor.equalsIgnoreCase(SQLSERVER) )
                {
                    databaseVendor = "SqlServer";
                }
                else if ( this.isTibco && databaseVendor.equalsIgnoreCase(SYBASE) )
                {
                    //There's documentation only for Tibco Sybase
                    //I don't know what the webMethods one look like
                    databaseVendor = "Sybase";
                }
                else
                {
                    return inString;
                }
                
                host = st.nextToken();

                // The host token must start with // and hold at least one more character.
                if ( !host.startsWith("//") || host.length() <= 2 )
                {
                    // We'll assume that if there's nothing following the //, then we should return the inString.
                    return inString;
                }
                else
                {
                    // skip past the "//"
                    host = host.substring(2);
                }
                
                String remainingString = st.nextToken();
                
                int portEnd = remainingString.indexOf(';');
                
                // A semicolon after at least one port character splits the port from the
                // parameters. The parameter text is split again on ';' and the first matching
                // name=value wins, so the example gives port 1521 and database xe.
                if ( portEnd > 0 )
                {
                    port = remainingString.substring(0, portEnd);
                    
                    StringTokenizer strT = new StringTokenizer(remainingString.substring(portEnd), 
                                                               ";");
                    
                    String keyValue = null;
                    String parmName = null;
                    
                    while( strT.hasMoreTokens() )
                    {
                        keyValue = strT.nextToken();
                        
                        int equalsIndex = keyValue.indexOf('=');
                        
                        // A pair needs a name before the '=' and a value after it.
                        if ( equalsIndex > 0 && keyValue.length() > equalsIndex+1 )
                        {
                            parmName = keyValue.substring(0, equalsIndex);
                            
                            if ( databaseVendor.equalsIgnoreCase( ORACLE ))
                            {
                                if ( parmName.equalsIgnoreCase( SERVICENAME_PARM ) || parmName.equalsIgnoreCase ( SID_PARM ))
                                {
                                    databaseName = keyValue.substring(equalsIndex+1);
                                    break;
                                }
                            }
                            else if ( databaseVendor.equalsIgnoreCase( DB2 ))
                            {
                                // DB2 accepts databasename or locationname, Oracle accepts
                                // servicename or sid, and the others only databasename.
                                if ( parmName.equalsIgnoreCase ( DATABASENAME_PARM ) || parmName.equalsIgnoreCase( LOCATIONNAME_PARM ))
                                {
                                    databaseName = keyValue.substring(equalsIndex+1);
                                    break;
                                }
                            }
                            else
                            {
                                // Sybase or Sql Server
                                if ( parmName.equalsIgnoreCase(DATABASENAME_PARM ))
                                {
                                    databaseName = keyValue.substring(equalsIndex+1);
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // portEnd 0 means the text after the host starts with ';' and is not parsed.
                    // With no semicolon at all, the whole token is the port.
                    if ( portEnd != -1 )
                    {
                        // jdbc:wm:oracle://localhost:1521?servicename=xe&user=dbuser
                        return inString;
                    }
                    port = remainingString;
                }
                
                // Template arguments are the database name when found, then host, port and vendor.
                if ( this.isTibco )
                {
                    return (databaseName != null ? 
							 localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Tibco_Full_Template", databaseName, host, port, databaseVendor) :
							 localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Tibco_Template_NoDatabasename", host, port, databaseVendor) );
                }
                else
                {
                	return (databaseName != null ?
                			 localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_WebMethods_Full_Template", databaseName, host, port, databaseVendor) :
                			 localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_WebMethods_Template_NoDatabasename", host, port, databaseVendor) );
                }
            }
            
            // Reached only for null input.
            return inString;
        }
    }
    
    /**
     * Reads the connection's URL from the connection-to-URL map when caching is on. On a miss, or
     * whenever caching is off, it computes the URL through getSafeURL and lowercases it.
     * putInUrlCacheMap does nothing while caching is off, so then every call recomputes.
     */
    public static String getSafeCachedURL(IModuleFeedbackChannel feedback, Connection c)
    {
        String result = (String)getFromUrlCacheMap(c);
        
        if(result == null)
        {
            result = getSafeURL( feedback, c);
            if (result != null)
            {
                // getSafeURL already lowercases a real URL; this also lowercases its class-name
                // fallback before it is cached or returned.
                result = result.toLowerCase();
            }
            putInUrlCacheMap(c, result);
        }
        
        return result;
    }

    /**
     * Returns the lowercased JDBC URL of c, with &server=<host> appended for multi-host
     * jdbc:oracle URLs whose connected host can be read. When metadata is unavailable, or on any
     * Throwable other than ThreadDeath, it returns the class name of c without lowercasing.
     */
    public static String getSafeURL(IModuleFeedbackChannel feedback, Connection c)
    {
        try
        {
            SQLNameFormatterUtilities utilities = SQLNameFormatterUtilities.getInstance();
            
            if(c != null)
            {
                DatabaseMetaData md = utilities.getMetaData( c, feedback);
                if(md != null)
                {
                    String result = utilities.getURL( c, md, feedback);
                    
                    if(result != null)
                    {
                        // The marker is appended before lowercasing, and OracleFormatter later
                        // reads it back from the lowercased text.
                        if (result.startsWith("jdbc:oracle") && isRacURL(result,md))
                        {
                            String host = getConnectedRACHost(c);
                            if(host != null && host.trim().length() != 0)
                            {
                                StringBuffer server = new StringBuffer(result);
                                // Example: a descriptor with (host=a) and (host=b) entries whose
                                // driver reports host b ends in &server=b.
                                result = server.append("&server=").append(host).toString();
                            }
                        }
                        
                        // When getURL fell back to the connection's class name, that name is
                        // lowercased here as well.
                        return result.toLowerCase();
                    }
                }
            } 
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch(Throwable t)
        { }
        
        return c.getClass().getName();
    }

    private static boolean isRacURL(String url, DatabaseMetaData md) throws SQLException
    {
        // If Oracle RAC URL its of the form
        // jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(FAILOVER=ON)
        // (ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=host-a.example)
        // (PORT=1523))(ADDRESS=(PROTOCOL=TCP)(HOST=host-b.example)(PORT=1523)))
        // (CONNECT_DATA=(SERVICE_NAME=TEST)(FAILOVER_MODE=(METHOD=BASIC))))

        int hostStrIndex = url.toLowerCase().indexOf("host");
        // True when the first occurrence of host, in any case, follows '(' or a space, as in
        // (HOST=a) in a descriptor. Callers pass only URLs starting with jdbc:oracle, so host
        // cannot be at index 0 and hostStrIndex - 1 stays in range.
        if (hostStrIndex != -1
                && (url.charAt(hostStrIndex - 1) == '(' || url
                        .charAt(hostStrIndex - 1) == ' '))
        {
            return true;
        }
        else
        {
            return false;
        } 
    }

    //does not do a null cache lookup, so user API should handle that
    public static Object getFromUrlCacheMap(Object connection)
    {
        // Checks the flag alone. The flag is never true while sUrlCacheMap is null, so the map is
        // present whenever it is used below.
        if(fCacheConnectionsUrls)
        {
            return sUrlCacheMap.getWeak(connection);
        }
        else
        {
            return null;
        }
    }
    
    //does not do a null cache value test, so user API should handle it
    public static Object putInUrlCacheMap(Object connection, Object urlString)
    {
        // Same check: when caching is off, nothing is stored and null is returned.
        if(fCacheConnectionsUrls)
        {
            return sUrlCacheMap.putWeak(connection,urlString);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Either getter may return null when the agent or its map factory was unavailable during class
     * initialization.
     */
    public static IWeakIdentityMap getConnectionsToURLCache()
    {
        return sUrlCacheMap;
    }
    
    public static Map getURLToFormattedNameCache()
    {
        return sUrlCache;
    }
    

    /**
     * Current value of the volatile flag that the configuration property sets.
     */
    public static boolean isCacheConnectionsUrls()
    {
        return fCacheConnectionsUrls;
    }

}
