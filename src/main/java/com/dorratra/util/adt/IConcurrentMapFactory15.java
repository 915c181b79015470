/*
 * Declares a generically typed counterpart of the named-map factory: each getter returns a
 * concrete thread-local hash map class parameterised by K and V. The string constants are names
 * for EJB-related, socket, stream, address-metric and channel maps.
 */
package com.dorratra.util.adt;

public interface IConcurrentMapFactory15
{
    public static final String kEjbBeanClassToInterfaceMapName = "EjbBeanClassToInterfaceMap";
    public static final String kEjbBeanClassToContextMapName = "EjbBeanClassToContextMap";

    public static final String kSocketMapCachePolicyName = "SocketMapCache";
    public static final String kStreamMapCachePolicyName = "StreamMapCache";
    public static final String kSocketMetricCachePolicyName = "SocketMetricCache";
    public static final String kAddressMetricCachePolicyName = "AddressMetricCache";
    public static final String kServerAddressMetricCachePolicyName = "ServerAddressMetricCache";

    public static final String kDatagramChannelMapCacheName = "DatagramChannelMapCache";
    public static final String kChannelMapCacheName = "ChannelMapCache";

    /**
     * K and V are inferred at each call site, so the compiler cannot check that two calls with the
     * same name use the same types.
     */
    public <K, V> ConcurrentThreadLocalHashMap<K, V> getConcurrentHashMap(String cacheName);

    public <K,V> ConcurrentAgingThreadLocalHashMap<K,V> getConcurrentAgingHashMap(String cacheName);

    public <K, V> ConcurrentWeakThreadLocalHashMap<K, V> getConcurrentWeakHashMap(String cacheName);

    public <K,V> ConcurrentWeakIdentityThreadLocalHashMap<K,V> getConcurrentWeakIdentityHashMap(String cacheName);
}
