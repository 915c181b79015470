package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.adt.IObjectAction;
import com.dorratra.util.adt.IObjectFilter;
import com.dorratra.util.adt.KeyValueWrapper;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.AssertionFailureException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * A canonical metric name, made of a path prefix and an attribute name, together with its data type.
 */
public final class AgentMetric extends TrackedMetaData implements CharSequence,
        Externalizable, IIsengardReadResolve, IIsengardCachedData {

    private static final long serialVersionUID = 8167903946367818228L;

    /**
     * Names of this length or longer are rejected by verifyValidName.
     */
    final private static int kMetricNameLengthLimit = 21845;

    private AgentMetricPrefix fESEPath;
    private String fAttributeName;

    /**
     * The data type cookie of this metric; 15 stands for "any type".
     * 
     * @serial
     */
    private int fAttributeType;

    /**
     * Gives a tiny cache speed up in getCharAt() and length() of metric names -- in theory we could skip it.
     * 
     * Filled at construction and at deserialization time.
     */
    private int fPathLen;

    /**
     * Pool key whose equality treats type 15 as a wildcard; hashCode uses the name alone so
     * wildcard and typed keys land in the same bucket.
     */
    public static class AgentMetricKey {

        private final String fMetricName;
        private volatile int fMetricType;

        public AgentMetricKey(String name, int type) {
            this.fMetricName = name;
            // Normalizes the type so keys built from transient and non-transient cookies of one
            // type compare equal.
            this.fMetricType = TypeInquisitor.getNonTransientTypeCookie(type);
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Assumes the other object is an AgentMetricKey; any other class throws
            // ClassCastException.
            AgentMetricKey compareTo = (AgentMetricKey) o;

            // type 15 matches any type
            return (fMetricType == compareTo.fMetricType || compareTo.fMetricType == MetricTypes.kUnknownType || fMetricType == MetricTypes.kUnknownType) &&
                fMetricName.equals(compareTo.fMetricName);
        }

        public int hashCode() {
            // Relies on delegation to String.hashCode();
            return fMetricName.hashCode();
        }
    }

    public static interface IAgentMetricPool {
        public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType, boolean doUntypedLookup,
            boolean insertOnFailure) throws BadlyFormedNameException, ConflictingTypesException;

        public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail)
            throws MetricNotFoundException, BadlyFormedNameException;

        public AgentMetric[] getAllAgentMetrics();

        public AgentMetric[] getAgentMetrics(IObjectFilter filter);

        public void executeOnAllAgentMetrics(IObjectAction action);

        public int getNumberAgentMetrics();

        public AgentMetric removeAgentMetric(String metricName, int metricType);

        public AgentMetric removeAgentMetric(AgentMetric metric);

        public void setNotUseThreadLocal();
    }

    private static class CanonicalAgentMetricPool implements IAgentMetricPool {
        /**
         * Volatile so a call to setNotUseThreadLocal from any thread is seen by later lookups on
         * other threads.
         */
        private volatile boolean fShouldUseThreadLocal = true; // always use threadLocal by default
        private CanonicalObjectPoolWithKey sCache = new CanonicalObjectPoolWithKey();
        private ThreadLocal sPoolThreadLocal = new ThreadLocal() {
            protected Object initialValue() {
                return new CanonicalObjectPoolWithKey();
            }
        };

        /**
         * With canUseLocal true this returns null once thread-local pools are disabled; callers
         * must check for null.
         */
        private CanonicalObjectPoolWithKey getPool(boolean canUseLocal) {
            CanonicalObjectPoolWithKey result = null;
            if (canUseLocal) {
                // we're allowed to use the per thread pool
                // but we need to check and see if it's not disabled
                if (fShouldUseThreadLocal) {
                    // go to local thread pool
                    result = (CanonicalObjectPoolWithKey) sPoolThreadLocal.get();
                }
            } else {
                // not allowed to use the local pool
                result = sCache;
            }
            return result;
        }

        public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType, boolean doUntypedLookup,
            boolean insertOnFailure) throws BadlyFormedNameException, ConflictingTypesException {
            // Only untyped lookups may meet an existing metric of another type, so only they need
            // the check; a freshly created metric turns it off.
            boolean doTypeCheck = doUntypedLookup;

            // Untyped lookups search with the wildcard type 15 so a metric of any type with this
            // name matches.
            int type = doUntypedLookup ? MetricTypes.kUnknownType : metricType;

            AgentMetricKey key = new AgentMetricKey(metricName, type);
            KeyValueWrapper resultKeyValueWrapper = null;

            // first look in the thread local pool to see if it's in there
            CanonicalObjectPoolWithKey pool = getPool(true);
            // the pool is null if !fShouldUseThreadLocal
            if (pool != null) {
                resultKeyValueWrapper = pool.getCanonicalObjectWrapper(key);
            }

            if (resultKeyValueWrapper == null) {

                // not in the thread local pool or not allowed to use the
                // thread local pool..
                // go to the master pool and see if it is in the master pool
                // if found, we will also store that metric to the thread local pool

                CanonicalObjectPoolWithKey masterPool = getPool(false);

                // Use the master pool for synchronization so that the
                // get-or-create sequence is atomic.
                synchronized (masterPool) {
                    resultKeyValueWrapper = masterPool.getCanonicalObjectWrapper(key);
                    if (resultKeyValueWrapper == null) {
                        if (insertOnFailure == false) {
                            // Nothing is added to the thread-local pool on this path, so a miss
                            // leaves both pools unchanged.
                            return null;
                        }

                        // The stored key carries the requested type, not the wildcard, so later
                        // typed lookups for other types still miss it.
                        AgentMetricKey newKey = new AgentMetricKey(metricName, metricType);

                        // construct a new AgentMetric and add it to the master pool
                        AgentMetric result = new AgentMetric(metricName, metricType);

                        resultKeyValueWrapper = masterPool.getCanonicalObjectWrapper(newKey, result);
                        doTypeCheck = false;
                    }
                }

                // Add the KeyValueWrapper that we got from the master pool into the local cache pool (if
                // allowed).
                if (pool != null) {
                    // Filled outside the master lock; safe only because the thread-local pool is
                    // touched by its own thread alone.
                    pool.getCanonicalObjectWrapper(resultKeyValueWrapper.getKey(), resultKeyValueWrapper.getValue());
                }
            }
            AgentMetric result = (AgentMetric) resultKeyValueWrapper.getValue();

            // A metric created by an untyped lookup still has the "any" type;
            // fix it up once a concrete type is requested.
            if (type != MetricTypes.kUnknownType && result.getAttributeType() != key.fMetricType) {
                CanonicalObjectPoolWithKey masterPool = getPool(false);
                boolean stale;
                synchronized (masterPool) {
                    AgentMetricKey storedKey = (AgentMetricKey) resultKeyValueWrapper.getKey();
                    if (result.getAttributeType() == MetricTypes.kUnknownType) {
                        // Changes the type of a shared canonical instance and its pool key in place
                        // under the master lock, so every holder of this metric sees the new type.
                        result.fAttributeType = key.fMetricType;
                        storedKey.fMetricType = key.fMetricType;
                    }
                    // Another thread may have given the metric a different type first.
                    stale = !key.equals(storedKey);
                }
                if (stale) {
                    return lookupMetricWithTypeCheck(metricName, metricType, doUntypedLookup, insertOnFailure);
                }
            }

            if (doTypeCheck) {
                // Check the new metric for typeability
                int existingType = result.getAttributeType();
                // For example an existing type 3 asked for as type 5 throws, unless TypeInquisitor
                // counts them as the same type.
                if (!TypeInquisitor.isSameType(existingType, metricType)) {
                    ILocalizableMessage message = new FormattedLocalizableMessage("Metric_Type_Mismatch", metricName);
                    throw new ConflictingTypesException("Mismatched metric types for " + metricName + ": Existing="
                        + existingType + " Requested=" + metricType, message);
                }
            }
            // The calling code never sees the wrappers
            return result;
        }

        /**
         * Gets the cached metric with this name and no type. If the metric is not found and throwOnFail is set,
         * lookupExistingMetric throws MetricNotFoundException
         * 
         * @param metricName
         *            The full metric name
         * 
         * @throws MetricNotFoundException
         *             Metric with this name is not in the nameset
         */
        public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail)
            throws MetricNotFoundException, BadlyFormedNameException {
            // Type 15 matches the stored metric whatever its type.
            AgentMetricKey key = new AgentMetricKey(metricName, MetricTypes.kUnknownType);
            AgentMetric result = null;

            // check local thread pool first
            CanonicalObjectPoolWithKey pool = getPool(true);
            if (pool != null) {
                result = (AgentMetric) pool.getCanonicalObject(key);
            }

            if (result == null) {
                CanonicalObjectPoolWithKey masterPool = getPool(false);
                synchronized (masterPool) {
                    result = (AgentMetric) masterPool.getCanonicalObject(key);
                    if (result == null && throwOnFail) {
                        throw new MetricNotFoundException("Failed to find metric: " + metricName);
                    }

                    if (pool != null) {
                        // Puts the result in the thread-local pool, which happens even when result
                        // is null and throwOnFail is false.
                        pool.getCanonicalObject(key, result);
                    }
                }
            }
            // The calling code never sees the wrappers
            return result;
        }

        /**
         * Returns all known uniqued AgentMetric names.
         */
        public AgentMetric[] getAllAgentMetrics() {

            // The empty array is handed to toArray as the type template, so the result is an
            // AgentMetric[].
            AgentMetric[] result = kZeroLengthAgentMetricArray;
            synchronized (sCache) {
                result = (AgentMetric[]) sCache.toArray(kZeroLengthAgentMetricArray);
            }
            return result;
        }

        public AgentMetric[] getAgentMetrics(IObjectFilter filter) {

            AgentMetric[] result;
            synchronized (sCache) {
                result = (AgentMetric[]) sCache.toArray(filter, kZeroLengthAgentMetricArray);
            }
            return result;
        }

        public void executeOnAllAgentMetrics(IObjectAction action) {
            AgentMetric[] poolMetrics = null;
            synchronized (sCache) {
                // Copied under the lock and then iterated without it, so the action runs without
                // holding sCache and may call back into the pool.
                poolMetrics = (AgentMetric[]) sCache.toArray(kZeroLengthAgentMetricArray);
            }

            if (poolMetrics != null) {
                for (int j = 0; j < poolMetrics.length; j++)
                {
                    // The action runs on each metric only once, in no guaranteed order.
                    action.execute(poolMetrics[j]);
                }
            }

        }

        public int getNumberAgentMetrics() {
            int result = 0;
            synchronized (sCache) {
                result = sCache.size();
            }
            return result;
        }

        public void setNotUseThreadLocal() {
            fShouldUseThreadLocal = false;
        }

        public AgentMetric removeAgentMetric(String metricName, int metricType) {
            try {
                // Only looks the metric up; neither pool is changed and metricType is not used.
                return this.lookupExistingMetric(metricName, false);
            } catch (BadlyFormedNameException e1) {
                return null;
            } catch (MetricNotFoundException e) {
                return null;
            }
        }

        public AgentMetric removeAgentMetric(AgentMetric metric) {
            // Returns its argument and removes nothing from either pool.
            return metric;
        }
    }

    /**
     * Shared so that toArray calls need no new empty array when the pool is empty.
     */
    public static final AgentMetric[] kZeroLengthAgentMetricArray = new AgentMetric[0];

    /**
     * kNullAgentMetric is an empty placeholder metric.
     */
    public static final AgentMetric kNullAgentMetric = new AgentMetric();


    /**
     * Not volatile; a pool swapped in by setAgentMetricPool may not be seen at once by other
     * threads.
     */
    private static IAgentMetricPool sPool = new CanonicalAgentMetricPool();

    public static void setAgentMetricPool(IAgentMetricPool metricPool) {
        sPool = metricPool;
    }

    /**
     * Default constructor, used for externalization.
     */
    public AgentMetric() {

    }

    /**
     * You do not really want to construct metrics lying around in the JVM uniqued with all the others. Use 'get...' instead.
     * 
     * @param fullPath
     *            The full metric name
     * @param typeCookie
     *            The data type of the metric
     * @throws BadlyFormedNameException
     */
    public AgentMetric(String fullPath, int typeCookie) throws BadlyFormedNameException {

        // Splits at the last ':'; for example "A|B:Rate" gives path "A|B" and attribute "Rate".
        int attributeIndex = fullPath.lastIndexOf(':');
        String path, metric;
        if (attributeIndex == -1) {
            path = "";
            metric = fullPath;
        } else {
            path = fullPath.substring(0, attributeIndex);
            metric = fullPath.substring(attributeIndex + 1, fullPath.length());
        }
        fESEPath = AgentMetricPrefix.getAgentMetricPrefix(path);
        // Cached so charAt and length need no call into the prefix.
        fPathLen = fESEPath.length();
        // Interned through the canonical pool so equal attribute names share one String instance.
        fAttributeName = CanonicalObjectPool.getCanonicalString(metric);

        // Only the attribute part is checked here; the path is handled by AgentMetricPrefix.
        verifyValidName(fAttributeName);

        // Type 15 passes through unchanged, so a metric built with the wildcard type keeps it
        // until a typed lookup sets a real type.
        fAttributeType = TypeInquisitor.getNonTransientTypeCookie(typeCookie);
    }

    /* Internal: Reconstructs the attribute's full name including path. */
    private String buildAttributeURL() {
        if (fESEPath.isEmpty()) {
            return fAttributeName;
        }

        String pathString = fESEPath.toString();
        // Sized exactly: path plus one for ':' plus the attribute, so the buffer never grows.
        StringBuffer sb = new StringBuffer(1 + pathString.length() + fAttributeName.length());
        sb.append(pathString);
        sb.append(':');
        sb.append(fAttributeName);
        String metricURL = sb.toString();
        return metricURL;
    }


    public AgentMetricPrefix getAgentMetricPrefix() {
        return fESEPath;
    }

    /**
     * Returns the attribute name without the path prefix.
     */
    public String getAttributeName() {
        return fAttributeName;
    }

    /**
     * Returns the type of this metric.
     */
    public int getAttributeType() {
        return fAttributeType;
    }


    /**
     * Returns the full metric name, including the path.
     */
    public String getAttributeURL() {
        return buildAttributeURL();
    }

    /**
     * Returns the full metric name prefixed with ':' if the path is empty, or with '|' otherwise.
     */
    public String getSuffixingAttributeURL() {

        if (fESEPath.isEmpty()) {
            // The name is returned with a leading separator, so a prefix path can be put straight
            // in front of it.
            return new StringBuffer().append(':').append(getAttributeURL()).toString();
        }

        return new StringBuffer().append('|').append(getAttributeURL()).toString();
    }

    public String toString() {
        if (this == kNullAgentMetric) {
            return "{NullMetric}";
        }
        return getAttributeURL();
    }

    /**
     * Convenience method.
     */
    public String getSegment(int index) {
        return fESEPath.getSegment(index);
    }

    // make sure metrics remain canonical during deserialization
    public Object readResolve() throws ObjectStreamException {
        try {
            // Returns the pooled instance in place of this deserialized copy, so identity
            // comparison keeps working across streams.
            return getAgentMetric(fESEPath, fAttributeName, fAttributeType);
        } catch (BadlyFormedNameException bad) {
            throw new InvalidObjectException("Bad AgentMetric metric name");
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        if (this == kNullAgentMetric) {
            // The placeholder metric has null fields and must never be written.
            throw new AssertionFailureException();
        }
        out.writeObject(fESEPath);
        out.writeObject(fAttributeName);
        out.writeInt(fAttributeType);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fESEPath = (AgentMetricPrefix) in.readObject();
        // Must follow reading fESEPath; charAt and length depend on fPathLen matching the path.
        fPathLen = fESEPath.length();
        fAttributeName = (String) in.readObject();
        fAttributeType = in.readInt();
    }

    private static AgentMetric lookupMetric(String metricName, int metricType) throws BadlyFormedNameException {
        try {
            // insertOnFailure is true, so this creates the metric when it is absent and never
            // returns null for a miss.
            return sPool.lookupMetricWithTypeCheck(metricName, metricType, false, true);
        } catch (ConflictingTypesException cte) {
            // No type checking happening, don't expect these
            return null;
        }
    }

    private static AgentMetric getUniqueNameAgentMetricFromCache(String metricName, int metricType)
        throws BadlyFormedNameException, ConflictingTypesException {

        // First, look up a type compatible metric
        AgentMetric existing = sPool.lookupMetricWithTypeCheck(metricName, metricType, true, true);

        return existing;
    }

    private static AgentMetric getAgentMetricFromCache(String attributeURL, int typeCookie)
        throws BadlyFormedNameException {
        // makes a Object id or returns the already unique copy.
        return lookupMetric(attributeURL, typeCookie);
    }

    private static void verifyValidName(String name) throws BadlyFormedNameException {
        if (name == null || name.length() == 0) {
            ILocalizableMessage message = new SimpleLocalizableMessage("Metric_Name_Must_Be_Non_Empty_Error");
            throw new BadlyFormedNameException("Null or empty metric name.", message);
        }
        // Colons and bars separate the path from the attribute and path segments from one another,
        // so neither may appear in the attribute name.
        if (name.indexOf(':') != -1 || name.indexOf('|') != -1) {
            ILocalizableMessage message = new FormattedLocalizableMessage(
                "Metric_Name_Is_Badly_Formed", name, false);
            
            throw new BadlyFormedNameException("Invalid metric name: \"" + name + "\"", message);
        }

        if (StringUtils.containsTrailingSpaces(name)) {
            ILocalizableMessage message = new FormattedLocalizableMessage(
                "Metric_Name_Has_Trailing_Spaces", name, false);
            
            throw new BadlyFormedNameException("Invalid metric name containing trailing spaces: \"" + name + "\"",
                message);
        }

        if (name.length() >= kMetricNameLengthLimit) {
            // Safe because this branch needs at least 21845 characters; the message carries only
            // the first 1000.
            String shortName = name.substring(0, 1000);
            ILocalizableMessage message = new FormattedLocalizableMessage(
                "Metric_Name_Is_Too_Long", shortName, name.length() + "", kMetricNameLengthLimit + "");
            
            throw new BadlyFormedNameException("Metric name too long: \"" + shortName + "...\"", message);
        }
    }

    /**
     * Retrieves a metric having the given name, matching the given type, or creates a new metric.
     * 
     * @param metricName
     *            the name of the Metric
     * @param metricType
     *            the metric's data type. If there is already a metric of this name but of different data type, a ConflictingTypesException will be thrown.
     * 
     * @return a metric having the given name and type
     * @throws BadlyFormedNameException
     *             metric name contains invalid characters
     * @throws ConflictingTypesException
     *             there is already a metric of the given name but of different data type
     */
    public static AgentMetric getUniqueNameAgentMetric(String metricName, int metricType)
        throws BadlyFormedNameException, ConflictingTypesException {
        return getUniqueNameAgentMetricFromCache(metricName, metricType);
    }

    /**
     * Retrieves a metric having the given name, without regard to data type.
     * 
     * @param metricName
     *            the name of the Metric
     * 
     * @return the metric having the given name
     * @throws BadlyFormedNameException
     *             metric name contains invalid characters
     * @throws MetricNotFoundException
     *             a metric of this name does not exist
     */
    public static AgentMetric lookupUniqueNameAgentMetric(String metricName)
        throws BadlyFormedNameException, MetricNotFoundException {
        return sPool.lookupExistingMetric(metricName, true);
    }

    /**
     * Removes a metric from the canonical list.
     * 
     * @param metricName
     *            the full name of the AgentMetric
     * @return The removed AgentMetric, or null if none was found.
     * 
     * @throws BadlyFormedNameException
     *             metric name contains invalid characters
     */
    public static AgentMetric removeAgentMetric(String metricName) throws BadlyFormedNameException,
        MetricNotFoundException {
        // Looks the metric up without removing it, as the pool does.
        return sPool.removeAgentMetric(metricName, MetricTypes.kUnknownType);
    }

    public AgentMetric remove() {

        return sPool.removeAgentMetric(this);
    }

    /*
     * @param path The path you desire @param metric The metric whose attribute name is used @return A metric string appended to the path.
     */
    public static String composeMetricString(AgentMetricPrefix path, AgentMetric metric) {
        return composeMetricString(path.getPathURL(), metric.getAttributeName());
    }

    /*
     * @param path The path you desire @param metricName The full metric name (without the full path) @return A metric string appended to the path.
     */
    public static String composeMetricString(AgentMetricPrefix path, String metricName) {
        return composeMetricString(path.getPathURL(), metricName);
    }

    /*
     * @param pathString The path you desire; may be null @param metricName The full metric name @return A metric string appended to the path.
     */
    public static String composeMetricString(String pathString, String metricName) {
        String metricString;
        if (metricName == null) {
            metricName = "";
        }
        // Null or empty path yields the bare metric name with no ':'; for example (null, "Rate")
        // gives "Rate".
        if (pathString == null || pathString.length() == 0) {
            metricString = metricName;
        } else {
            StringBuffer sb = new StringBuffer(pathString.length() + 1 + metricName.length());
            sb.append(pathString);
            sb.append(':');
            sb.append(metricName);
            metricString = sb.toString();
        }
        return metricString;
    }


    /**
     * Verify that the given full metric path, possibly including a resource name, is potentially valid.
     * 
     * @param metricName
     *            The full metric name, optionally prefixed by a resource name and ':'
     * 
     * @throws BadlyFormedNameException
     *             If the metric name is invalid.
     */
    public static void verifyValidMetricName(String metricName) throws BadlyFormedNameException {
        // A null name gets no split and is rejected by verifyValidName.
        int separatorIndex = metricName == null ? -1 : metricName.lastIndexOf(':');
        if (separatorIndex != -1) {
            String resourceName = metricName.substring(0, separatorIndex);
            metricName = metricName.substring(separatorIndex + 1);
            // throws BadlyFormedNameException if not valid
            AgentMetricPrefix.verifyValidResource(resourceName);
        }
        verifyValidName(metricName);
    }

    /**
     * Gets a canonical AgentMetric object for the given path, metric name and type.
     * 
     * @param path
     *            The Metric Path in ESE form.
     * @param metricName
     *            The full metric name (without the full path)
     * @param typeCookie
     *            The data type of the metric
     * 
     * @throws BadlyFormedNameException
     *             metric name contains invalid characters
     */
    public static AgentMetric getAgentMetric(AgentMetricPrefix path, String metricName, int typeCookie)
        throws BadlyFormedNameException {
        return getAgentMetric(path.getPathURL(), metricName, typeCookie);
    }

    /**
     * Gets a canonical AgentMetric object for the given path string and metric name.
     * 
     * @param pathString
     *            The Metric Path sans resource name.
     * @param metricName
     *            The full metric name (without the full path)
     * @param typeCookie
     *            The data type of the metric
     * 
     * @throws BadlyFormedNameException
     *             metric name contains invalid characters
     */
    public static AgentMetric getAgentMetric(String pathString, String metricName, int typeCookie)
        throws BadlyFormedNameException {
        // makes a Object name or returns the already unique object.
        String fullPath = composeMetricString(pathString, metricName);
        return getAgentMetricFromCache(fullPath, typeCookie);
    }

    /**
     * Gets a canonical AgentMetric object for the given full path.
     * 
     * @param fullPath
     *            The full metric name including the path
     * @param typeCookie
     *            The data type of the metric
     * 
     * @throws BadlyFormedNameException
     *             metric name contains invalid characters
     */
    public static AgentMetric getAgentMetric(String fullPath, int typeCookie) throws BadlyFormedNameException {
        return getAgentMetricFromCache(fullPath, typeCookie);
    }

    public static AgentMetric getUniqueNameAgentMetric(String resource, String metricName, int metricType)
        throws BadlyFormedNameException, ConflictingTypesException {
        String fullMetric;

        if (metricName == null) {
            metricName = "";
        }

        if (resource == null || resource.length() == 0) {
            fullMetric = metricName;
        } else {
            // Unlike composeMetricString, a ':' is added even when metricName is empty, giving
            // "res:".
            fullMetric = new StringBuffer().append(resource).append(":").append(metricName).toString();
        }

        return getUniqueNameAgentMetricFromCache(fullMetric, metricType);
    }

    /**
     * Gets a canonical AgentMetric object for the given path and metric name with unspecified type.
     * 
     * @param path
     *            The Metric Path in ESE form.
     * @param metricName
     *            The full metric name (without the full path)
     * 
     * @throws IllegalArgumentException
     *             metric name contains invalid characters
     */
    public static AgentMetric getAgentMetric(AgentMetricPrefix path, String metricName) {
        try {
            return getAgentMetric(path, metricName, MetricTypes.kUnknownType);
        } catch (BadlyFormedNameException bfne) {
            throw new IllegalArgumentException(path.getPathURL() + ":" + metricName);
        }
    }

    /**
     * Gets a canonical AgentMetric object for the given fullPath with unspecified type.
     * 
     * @param fullPath
     *            The full metric path including resource name
     * 
     * @throws IllegalArgumentException
     *             metric name contains invalid characters
     */
    public static AgentMetric getAgentMetric(String fullPath) {
        try {
            // Type 15 means the result matches a metric of this name whatever its type.
            return getAgentMetric(fullPath, MetricTypes.kUnknownType);
        } catch (BadlyFormedNameException bfne) {
            throw new IllegalArgumentException(fullPath);
        }
    }


    /**
     * Gets a canonical AgentMetric object for this prefixPath and attribute.
     * 
     * @param prefixPath
     *            The path prefix
     * @param attribute
     *            The AgentMetric
     * @throws InternalException
     *             BadlyFormedNameException
     */
    public static AgentMetric getAgentMetric(AgentMetricPrefix prefixPath, AgentMetric attribute) {
        // Returns the argument itself, with no pool lookup.
        if (prefixPath.isEmpty()) {
            return attribute;
        }

        try {
            // getSuffixingAttributeURL starts with ':' or '|', so the prefix joins either the bare
            // attribute or the attribute's own path.
            return getAgentMetricFromCache(new StringBuffer().append(prefixPath.getPathURL())
                .append(attribute.getSuffixingAttributeURL()).toString(), attribute.getAttributeType());
        } catch (BadlyFormedNameException bfne) {
            // Should never occur.
            throw new InternalException(bfne);
        }
    }

    /**
     * This method simply returns the given AgentMetric.
     * 
     * @param attributeToClone
     *            An AgentMetric
     * @return The same AgentMetric.
     */
    public static AgentMetric getAgentMetric(AgentMetric attributeToClone) {
        return attributeToClone;
    }

    /**
     * Gets a canonical AgentMetric object with the name of this existing AgentMetric and the given type.
     * 
     * @param attributeToClone
     *            An AgentMetric
     * @return The AgentMetric in canonical form.
     */
    public static AgentMetric getAgentMetric(AgentMetric attributeToClone, int typeCookie) {
        try {
            return getAgentMetric(attributeToClone.getAttributeURL(), typeCookie);
        } catch (BadlyFormedNameException bfne) {
            // Should never occur.
            throw new InternalException(bfne);
        }
    }

    /**
     * Gets all known uniqued AgentMetric objects.
     */
    public static AgentMetric[] getAllAgentMetrics() {
        return sPool.getAllAgentMetrics();
    }

    /**
     * Returns an array of AgentMetrics which are persistent. Contrast this with getAllAgentMetrics() or getPersistentAgentMetricsInRange().
     * 
     */
    public static AgentMetric[] getPersistentAgentMetrics() {

        return sPool.getAgentMetrics(new IObjectFilter() {
            public boolean matches(Object o) {
                return ((AgentMetric) o).isPersistent();
            }
        });
    }

    /**
     * Returns an array of persistent AgentMetrics whose last seen interval overlaps the given time range.
     * 
     */
    public static AgentMetric[] getPersistentAgentMetricsInRange(final int startTimeSec, final int endTimeSec) {

        final class AgentMetricFilter implements IObjectFilter {
            final int m_startTimeSec;
            final int m_endTimeSec;

            AgentMetricFilter(int startTimeSec, int endTimeSec) {
                m_startTimeSec = startTimeSec;
                m_endTimeSec = endTimeSec;
            }

            public boolean matches(Object o) {
                AgentMetric agentMetric = (AgentMetric) o;

                return agentMetric.isPersistent() && agentMetric.getLastSeenEndTimeSec() >= m_startTimeSec &&
                    agentMetric.getLastSeenStartTimeSec() <= m_endTimeSec;
            }
        }


        return sPool.getAgentMetrics(new AgentMetricFilter(startTimeSec, endTimeSec));
    }

    public static void DEBUG_clearAllCachedIDs() {
        sPool.executeOnAllAgentMetrics(new IObjectAction() {
            public void execute(Object o) {
                AgentMetric m = (AgentMetric) o;

                m.setPersistentID(kInvalidID);
            }
        });
    }

    /**
     * Convenience method to return the number of metrics in the pool.
     */
    public static int getNumberAgentMetrics() {
        return sPool.getNumberAgentMetrics();
    }

    public CharSequence getCharSequence() {
        return this;
    }


    /* Internal use only, This is called very often and needs to be fast. */
    // Not 'public' -- called by 'charAt()' through local instance through 'implements'.
    private char getCharAt(int index) {
        // Without a path there is no ':' separator, so indexes go straight into the attribute
        // name.
        if (fPathLen == 0) {
            // no path
            return fAttributeName.charAt(index);
        }

        if (index < fPathLen) {
            return fESEPath.charAt(index);
        } else if (index == fPathLen) {
            return ':';
        }
        // Skips the path and the ':'; with path "A|B" (length 3), index 4 is attribute character
        // 0.
        return fAttributeName.charAt(index - fPathLen - 1);
    }

    private int getLength() {
        if (fPathLen == 0) {
            // no path
            return fAttributeName.length();
        }

        // has a path
        return fPathLen + 1 + fAttributeName.length();
    }

    public char charAt(int index) {
        char theChar = getCharAt(index);
        return theChar;
    }

    public int length() {
        int len = getLength();
        return len;

    }

    public CharSequence subSequence(int start, int end) {
        Assertion.unimplemented("If this is really called then perhaps we should optimize");
        // Callers get null rather than a subsequence.
        return null;
    }


    /**
     * Indicate that metric lookups should not use a threadLocal pool to store agent metric information. Instead they should just use the global pool.
     */
    public static void setNotUseThreadLocal() {
        sPool.setNotUseThreadLocal();
    }
}
