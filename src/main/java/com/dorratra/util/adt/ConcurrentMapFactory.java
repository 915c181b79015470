/*
 * Keeps a static registry of named map policies and hands out concurrent maps built from them.
 * Each policy names a map kind (plain, weak, weak identity, aging, capped, capped weak identity)
 * along with its sizing and timing numbers. Construction loads the built-in policies, optionally
 * overrides their numbers from indexed properties, then builds one shared map per singleton policy
 * plus a wrapper exposing it through raw java.util.Map-style interfaces. startConcurrentMapFactory
 * must run afterwards to attach feedback and start aging or stale checking on those shared maps.
 * Typed getters return the shared instance for singleton policies, a fresh one otherwise, and null
 * for an unknown name or a kind mismatch.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Because mapStore is static, every instance shares one registry. Each constructor call puts fresh
 * policies under the same keys and builds new singleton maps, so maps handed out by an earlier
 * instance are no longer the ones this registry returns.
 */
public class ConcurrentMapFactory implements IConcurrentMapFactory, IConcurrentMapFactory15, IConcurrentMapHealthStatusProvider{


	/**
	 * Plain value holder with no setters; getConcurrentMapHealthStatus writes its fields directly
	 * and then adds it to a MyHealthStatus.
	 */
	private static class MyHealthStatusItem implements IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem{
		private String fName;
		private int fStartCapacity,fMaxCapacity,fSize;
		private boolean fIsWeak,fIsAging,fIsCapped;
		public String getName(){return fName;}
		public int getStartCapacity(){return fStartCapacity;}
		public int getMaxCapacity(){return fMaxCapacity;}
		public int getCurrentSize(){return fSize;}
		public boolean isWeakKey(){return fIsWeak;}
		public boolean isAging(){return fIsAging;}
		public boolean isCapped(){return fIsCapped;}
		
	}

	private static class MyHealthStatus implements IConcurrentMapHealthStatus{
		/**
		 * Raw list of MyHealthStatusItem objects appended by getConcurrentMapHealthStatus;
		 * getCurrentHealthStatusItems iterates over this same list.
		 */
		final ArrayList healthStatusItems=new ArrayList();
		public Iterator getCurrentHealthStatusItems(){
			return healthStatusItems.iterator();
		}
	}
	

	/**
	 * createNewConcurrentMap turns any value other than NoThreadLocal into an enabled thread-local
	 * flag. Only the Simple kind is also told whether the value is ConsolidatedThreadLocal.
	 */
	enum ThreadLocalOption {
		NoThreadLocal,
		ThreadLocalOnly,
		ConsolidatedThreadLocal
	}
	/**
	 * Each value selects the map class in createNewConcurrentMap, the wrapper class in
	 * createNewJava14MapWrapper and the start action in startStaleCheckingOnConcurrentMap. The
	 * typed getters compare against it before casting.
	 */
	enum ConcurrentMapType{
		Simple,
		Weak,
		WeakIdentity,
		Aging,
		Capped,
		CappedWeakIdentity
	}
	/**
	 * Keyed by lookup name, which can differ from the policy's own fName. For example, key
	 * "StatementToSQLMap" holds a policy named "statementToSql". Property overrides and health
	 * items use the key, not fName.
	 */
	private static HashMap<String,ConcurrentMapPolicy> mapStore = new HashMap<String,ConcurrentMapPolicy>();	// hash map of ConcurrentMapPolicy
	
	/**
	 * Arguments after the name are type, singleton flag, thread-local option, concurrent threads,
	 * initial size, initial thread-local size, load factor, stale check frequency and time to
	 * live. put replaces any existing policy under the same key.
	 */
	private void loadPolicies(){
		// Weak identity singleton: 16 threads, initial size 500, thread-local size 50, load 0.75,
		// stale check 30000. Its time to live of 0 is never passed to a weak identity map.
		mapStore.put("EjbBeanClassToInterfaceMap",new ConcurrentMapPolicy("EjbBeanClassToInterfaceMap",ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 0));
		mapStore.put("EjbBeanClassToContextMap",new ConcurrentMapPolicy("EjbBeanClassToContextMap",ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 0));
		mapStore.put("SocketMapCache",new ConcurrentMapPolicy("SocketMapCache",ConcurrentMapType.Weak, true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11, 0.75f,  30000, 0));
		mapStore.put("StreamMapCache",new ConcurrentMapPolicy("StreamMapCache",ConcurrentMapType.Weak, true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11, 0.75f,  30000, 0));
		mapStore.put("AddressMetricCache",new ConcurrentMapPolicy("AddressMetricCache",ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11, 0.75f,  30000, 0));
		mapStore.put("ServerAddressMetricCache",new ConcurrentMapPolicy("ServerAddressMetricCache",ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11, 0.75f,  30000, 0));
		mapStore.put("SocketMetricCache",new ConcurrentMapPolicy("SocketMetricCache",ConcurrentMapType.Weak, true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11, 0.75f,  30000, 0));
		mapStore.put("DatagramChannelMapCache",new ConcurrentMapPolicy("DatagramChannelMapCache",ConcurrentMapType.Weak, true, ThreadLocalOption.NoThreadLocal, 16, 11, 11, 0.75f,  30000, 0));
		mapStore.put("ChannelMapCache",new ConcurrentMapPolicy("ChannelMapCache",ConcurrentMapType.Weak, true, ThreadLocalOption.NoThreadLocal, 16, 11, 11, 0.75f,  30000, 0));
		// Aging policies are the only ones whose time to live, here 30000, reaches the map: once
		// in the constructor and again in startAging.
		mapStore.put("FeedbackChannelDebugCache",new ConcurrentMapPolicy("FeedbackChannelDebugCache",ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 30000));
		mapStore.put("FeedbackChannelTraceCache",new ConcurrentMapPolicy("FeedbackChannelDebugCache",ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 30000));
		mapStore.put("FeedbackChannelVerboseCache",new ConcurrentMapPolicy("FeedbackChannelDebugCache",ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 30000));
		mapStore.put("FeedbackChannelInfoCache",new ConcurrentMapPolicy("FeedbackChannelDebugCache",ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 30000));
		mapStore.put("FeedbackChannelWarnCache",new ConcurrentMapPolicy("FeedbackChannelDebugCache",ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 30000));
		mapStore.put("FeedbackChannelErrorCache",new ConcurrentMapPolicy("FeedbackChannelDebugCache",ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f,  30000, 30000));
		// Simple kind: the stale check and time to live of 0 are not passed to a Simple map, so
		// only the sizes, load factor and thread count matter.
		mapStore.put("ServletContextMapCache",new ConcurrentMapPolicy("ServletContextMapCache",ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 4, 0, 0.75f,  0, 0));
		
		// For capped kinds only the 16 threads and the initial size of 256 reach the map
		// constructor. The health report shows 256 as the maximum capacity, and startStaleCheck
		// uses the 30000 frequency.
		mapStore.put("ObjectToBlameKeyMap",new ConcurrentMapPolicy("ObjectToBlameKeyMap", ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 256, 0, 0.75f,  30000, 0));
		mapStore.put("StatementToBlameKeyMap",new ConcurrentMapPolicy("statementToBlameKey",	ConcurrentMapType.WeakIdentity,  true, ThreadLocalOption.NoThreadLocal, 16, 50, 0,  0.75f,  3000, 0));
		mapStore.put("StatementToSQLMap",new ConcurrentMapPolicy("statementToSql", 	ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50   /*initial size */, 0, 0.75f,  3000, 0));
		mapStore.put("rawToNormMap",new ConcurrentMapPolicy("rawToNormalized", ConcurrentMapType.Weak, true, ThreadLocalOption.NoThreadLocal, 16, 50   /*initial size */, 0, 0.75f,  30000, 0));
		mapStore.put("connToNameMap",new ConcurrentMapPolicy("connectionToName", ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50/*initial size*/, 0,0.75f, 30000, 0));
		mapStore.put("connectionToURL",new ConcurrentMapPolicy("connectionToURL", ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300/*initial size*/, 0, 0.75f, 1000, 0));
		mapStore.put("urlToFormatString",new ConcurrentMapPolicy("urlToFormatString", ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 500/* initial size*/, 0, 0.75f, 30000,0));
		// Stale check frequency is 1000*60 = 60000 and time to live is 1000*120 = 120000.
		mapStore.put("sustainabilityMetrics",new ConcurrentMapPolicy("sustainabilityMetrics", ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 128, 50, 0.75f, 1000*60, 1000*120));
		mapStore.put("AgentMetricPool",new ConcurrentMapPolicy("AgentMetricPool", ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 5000, 1000, 0.75f, 0,0));
		mapStore.put("managedSocketInput",new ConcurrentMapPolicy("managedSocketInput", ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300/*initial size*/, 0, 0.75f, 1000, 0)); 
		mapStore.put("managedSocketOutput",new ConcurrentMapPolicy("managedSocketOutput", ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300/*initial size*/, 0, 0.75f, 1000, 0)); 
		
		mapStore.put("StalledThreads",new ConcurrentMapPolicy("StalledThreads", ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50/*initial size*/, 0, 0.75f, 1000, 0)); 
		mapStore.put("ReportedStalledThreads",new ConcurrentMapPolicy("ReportedStalledThreads", ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50/*initial size*/, 0, 0.75f, 1000, 0)); 
		mapStore.put("ReportingStallInvocationData",new ConcurrentMapPolicy("ReportingStallInvocationData", ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50/*initial size*/, 0, 0.75f, 1000, 0)); 
		
	}
	
	/**
	 * Static, set only through the two-argument constructor and read only by updatePolicies. It
	 * stays null with the no-argument constructor, which never calls updatePolicies.
	 */
	private static IndexedProperties fProperties;
	
	
	
	/**
	Creates the factory with the default map policies.
	*/
	public ConcurrentMapFactory(){
		// Policies must exist before createSingletonMaps iterates them. This path applies no
		// property overrides.
		loadPolicies();
		createSingletonMaps();
	}
	/**
	Call this if you have properties to read configurations from.
	*/
	public ConcurrentMapFactory(IModuleFeedbackChannel feedback,IndexedProperties properties){
		loadPolicies();
		// Overrides must run before createSingletonMaps, because sizes are fixed when a map is
		// built. The stale check frequency and time to live are read again later, in
		// startStaleCheckingOnConcurrentMap.
		setProperties(properties,feedback);
		
		createSingletonMaps();		
	}
	
	
	/**
	 * The properties are stored before updatePolicies runs, because updatePolicies reads them from
	 * the static field rather than from a parameter.
	 */
	private void setProperties(IndexedProperties properties,IModuleFeedbackChannel feedback){
		fProperties= properties;
		updatePolicies(feedback);
	}
	/**
	Call this during agent start up, to start stale checking (cleaning) on the singleton maps
	*/
	public void startConcurrentMapFactory(IModuleFeedbackChannel feedback,IntervalHeartbeat beat){
		// Assumes the constructor already built p.fMap for every singleton policy. Maps handed out
		// for non-singleton policies are never started here.
		for (Iterator i=mapStore.entrySet().iterator();i.hasNext();){
			final Map.Entry e=(Map.Entry)i.next();
			final ConcurrentMapPolicy p=(ConcurrentMapPolicy)e.getValue();
			if (p.fIsSingleton){
				startStaleCheckingOnConcurrentMap(p,feedback,beat);
			}
		}
	}
	
	// creates singleton maps 
	private void createSingletonMaps(){
		for (Iterator i=mapStore.entrySet().iterator();i.hasNext();){
			final Map.Entry e=(Map.Entry)i.next();
			final ConcurrentMapPolicy p=(ConcurrentMapPolicy)e.getValue();
			if (p.fIsSingleton){			
				// publish the same map across the java 1.4 interface
				p.fMap=createNewConcurrentMap(p);
				// createNewJava14MapWrapper casts p.fMap, so it must follow this assignment. Both
				// fields then refer to one underlying map, and the raw and wrapped getters share
				// entries.
				p.fJava14Map=createNewJava14MapWrapper(p);				
			}			
		}		
	}
	/**
	 * The map class follows fType. For example, SocketMapCache (Weak) becomes a
	 * ConcurrentWeakThreadLocalHashMap with initial size 1000, thread-local size 11, load 0.75,
	 * stale check 30000 and 16 threads.
	 */
	private Map createNewConcurrentMap(ConcurrentMapPolicy p){
		if(p.fType==ConcurrentMapType.Aging){
			return  new ConcurrentAgingThreadLocalHashMap(null,null,p.fThreadLocalOption!=ThreadLocalOption.NoThreadLocal,p.fInitialSize,p.fInitialThreadLocalSize,p.fLoadFactor, p.fTimeToLive, p.fStaleCheckFrequency,p.fNumConcurrentThreads);
		} else if(p.fType==ConcurrentMapType.WeakIdentity){
			return new ConcurrentWeakIdentityThreadLocalHashMap(null,null,p.fThreadLocalOption!=ThreadLocalOption.NoThreadLocal,p.fInitialSize,p.fInitialThreadLocalSize,p.fLoadFactor, p.fStaleCheckFrequency,p.fNumConcurrentThreads);									
		}
		else if(p.fType==ConcurrentMapType.Weak){
			return new ConcurrentWeakThreadLocalHashMap(null,null,p.fThreadLocalOption!=ThreadLocalOption.NoThreadLocal,p.fInitialSize,p.fInitialThreadLocalSize,p.fLoadFactor, p.fStaleCheckFrequency,p.fNumConcurrentThreads);
		} 
		else if(p.fType==ConcurrentMapType.Capped){
			// Capped kinds take only the thread count and initial size; the health report treats
			// that initial size as the cap.
			return new ConcurrentHighPerformanceLRUHashMap(p.fNumConcurrentThreads,p.fInitialSize);
		} 
		else if(p.fType==ConcurrentMapType.CappedWeakIdentity){
			return new ConcurrentWeakIdentityHighPerformanceLRUHashMap(p.fNumConcurrentThreads,p.fInitialSize);			
		}
		else{
			// Simple is the fallback branch for any type not matched above. It is the only branch
			// given the consolidated thread-local flag and no stale-check frequency.
			return new ConcurrentThreadLocalHashMap(null,p.fThreadLocalOption!=ThreadLocalOption.NoThreadLocal,p.fThreadLocalOption==ThreadLocalOption.ConsolidatedThreadLocal,p.fInitialSize,p.fInitialThreadLocalSize,p.fLoadFactor, p.fNumConcurrentThreads);
		}
	}
	 
	/**
	 * The cast in each branch relies on p.fMap having been built by createNewConcurrentMap for the
	 * same fType. Every kind receives the feedback channel. Aging, both weak identity kinds and
	 * Weak also start periodic work on the heartbeat.
	 */
	private void startStaleCheckingOnConcurrentMap(ConcurrentMapPolicy p,IModuleFeedbackChannel feedback,IntervalHeartbeat beat){
			if(p.fType==ConcurrentMapType.Aging){
				ConcurrentAgingThreadLocalHashMap map=(ConcurrentAgingThreadLocalHashMap)p.fMap;
				map.setFeedback(feedback);
				// Reads the time to live and frequency from the policy now, so property overrides
				// applied at construction take effect.
				map.startAging(beat, p.fTimeToLive, p.fStaleCheckFrequency);																		
			}
			if(p.fType==ConcurrentMapType.WeakIdentity){
				ConcurrentWeakIdentityThreadLocalHashMap map=(ConcurrentWeakIdentityThreadLocalHashMap)p.fMap;
				map.setFeedback(feedback);
				map.startStaleCheck(beat, p.fStaleCheckFrequency);
			}
			if(p.fType==ConcurrentMapType.CappedWeakIdentity){
				ConcurrentWeakIdentityHighPerformanceLRUHashMap map=(ConcurrentWeakIdentityHighPerformanceLRUHashMap)p.fMap;
				map.setFeedback(feedback);
				map.startStaleCheck(beat, p.fStaleCheckFrequency);
			}			
			if(p.fType==ConcurrentMapType.Weak){
				ConcurrentWeakThreadLocalHashMap map=(ConcurrentWeakThreadLocalHashMap)p.fMap;
				map.setFeedback(feedback);
				map.startStaleCheck(beat, p.fStaleCheckFrequency);
			}
			// Simple and Capped maps get feedback only; no periodic check is started for them.
			if(p.fType==ConcurrentMapType.Simple){
				ConcurrentThreadLocalHashMap map=(ConcurrentThreadLocalHashMap)p.fMap;
				map.setFeedback(feedback);
			}
			if(p.fType==ConcurrentMapType.Capped){
				ConcurrentHighPerformanceLRUHashMap map=(ConcurrentHighPerformanceLRUHashMap)p.fMap;
				map.setFeedback(feedback);
			}
			
			
	}
	
	/**
	get a  java 1.4 wrapper for the underlying concurrent map
	this method creates a new wrapper each time it is called
	*/
	private Java14MapWrapper createNewJava14MapWrapper(ConcurrentMapPolicy p){
		// Each branch casts p.fMap to the class that createNewConcurrentMap builds for the same
		// type. The last branch also covers Simple maps and wraps without a cast.
		if(p.fType==ConcurrentMapType.Aging){
			return new Java14AgingMapWrapper((ConcurrentAgingThreadLocalHashMap)p.fMap);																
		} else if(p.fType ==ConcurrentMapType.WeakIdentity){
			return new Java14WeakIdentityMapWrapper( (ConcurrentWeakIdentityThreadLocalHashMap)p.fMap); 						
		}
		else if(p.fType ==ConcurrentMapType.CappedWeakIdentity){
			return new Java14CappedWeakIdentityMapWrapper( (ConcurrentWeakIdentityHighPerformanceLRUHashMap)p.fMap); 						
		}		
		else if(p.fType==ConcurrentMapType.Weak){
			return new Java14WeakMapWrapper((ConcurrentWeakThreadLocalHashMap)p.fMap); 						
		} 
		else if(p.fType==ConcurrentMapType.Capped){
			return new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap)p.fMap);
		} 
		else{
			return new Java14MapWrapper(p.fMap);
		}
	}
	
	
	
	/**
	 * Accepts Simple and Capped policies. A singleton Capped policy yields its
	 * Java14CappedMapWrapper typed as Map. A non-singleton Capped policy gets a plain
	 * Java14MapWrapper, which does not implement ICappedMap.
	 */
	public Map getConcurrentMap(String name){
		final ConcurrentMapPolicy p=mapStore.get(name);
		if (p==null) return null;
		if ((p.fType!=ConcurrentMapType.Simple) && (p.fType!=ConcurrentMapType.Capped)) return null;
		if (p.fIsSingleton ){
			return p.fJava14Map;			
		}
		return new Java14MapWrapper(createNewConcurrentMap(p));
	}

	/**
	 * For a singleton, the cast matches the wrapper that createSingletonMaps built for the Aging
	 * type. Otherwise a new aging map and wrapper are built on each call.
	 */
	public IAgedMap getConcurrentAgingMap(String name){
		final ConcurrentMapPolicy p=mapStore.get(name);
		if ((p==null)||(!(p.fType==ConcurrentMapType.Aging))) return null;
		if (p.fIsSingleton){
			return (Java14AgingMapWrapper)p.fJava14Map;
		}
		return new Java14AgingMapWrapper((ConcurrentAgingThreadLocalHashMap)createNewConcurrentMap(p));
	}

	/**
	 * Same pattern as the aging getter: null unless the policy is WeakIdentity, the shared wrapper
	 * for singletons, otherwise a new map and wrapper.
	 */
	public IWeakIdentityMap getConcurrentWeakIdentityMap(String name){
		final ConcurrentMapPolicy p=mapStore.get(name);		
		if ((p==null)||(!(p.fType==ConcurrentMapType.WeakIdentity))) return null;
		if(p.fIsSingleton){
			return (Java14WeakIdentityMapWrapper)p.fJava14Map;
		}
		return new Java14WeakIdentityMapWrapper((ConcurrentWeakIdentityThreadLocalHashMap) this.createNewConcurrentMap(p));
	}

	
	/**
	 * Returns the capped weak identity wrapper typed as IWeakIdentityMap. Callers need a cast to
	 * reach its ICappedMap methods.
	 */
	public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name){
		final ConcurrentMapPolicy p=mapStore.get(name);		
		if ((p==null)||(!(p.fType==ConcurrentMapType.CappedWeakIdentity))) return null;
		if(p.fIsSingleton){
			return (Java14CappedWeakIdentityMapWrapper)p.fJava14Map;
		}
		return new Java14CappedWeakIdentityMapWrapper((ConcurrentWeakIdentityHighPerformanceLRUHashMap) this.createNewConcurrentMap(p));
	}	

	
	/**
	 * Unlike getConcurrentMap, a non-singleton Capped policy gets a Java14CappedMapWrapper here,
	 * so ICappedMap methods are available.
	 */
	public Map getConcurrentCappedMap(String name){
		final ConcurrentMapPolicy p=mapStore.get(name);		
		if ((p==null)||(!(p.fType==ConcurrentMapType.Capped))) return null;
		if(p.fIsSingleton){
			return (Java14CappedMapWrapper)p.fJava14Map;
		}
		return new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap) this.createNewConcurrentMap(p));
	}
	/**
	gets common singleton maps
	@returns null if no such weak map is found
	*/
	public IWeakMap getConcurrentWeakMap(String name){
		// Null unless the policy is Weak. Singletons return the wrapper built at construction.
		final ConcurrentMapPolicy p=mapStore.get(name);		
		if ((p==null)||(!(p.fType==ConcurrentMapType.Weak))) return null;
		if(p.fIsSingleton){
			return (Java14WeakMapWrapper)p.fJava14Map;
		}
		return new Java14WeakMapWrapper((ConcurrentWeakThreadLocalHashMap)this.createNewConcurrentMap(p));
	}
	/**
	get the java 1.5 concurrent map for the named policy
	a new instance is created unless the policy is a singleton
	@returns null if no such map is found
	*/
	public <K,V> ConcurrentThreadLocalHashMap<K,V> getConcurrentHashMap(String name){
		// For a singleton, returns the underlying map that the singleton's Java14MapWrapper also
		// delegates to, so both views see the same entries.
		final ConcurrentMapPolicy p=mapStore.get(name);
		if ((p==null)||(!(p.fType==ConcurrentMapType.Simple))) return null;
		if (p.fIsSingleton ){
			return (ConcurrentThreadLocalHashMap)p.fMap;			
		}
		return (ConcurrentThreadLocalHashMap)createNewConcurrentMap(p);
	}

	/**
	get the java 1.5 concurrent map for the named policy
	a new instance is created unless the policy is a singleton
	@returns null if no such map is found
	*/
	public <K,V> ConcurrentAgingThreadLocalHashMap<K,V> getConcurrentAgingHashMap(String name){
		// The returned aging map stores DatedValue wrappers, as getAged shows, so a raw get
		// returns those rather than the stored objects.
		final ConcurrentMapPolicy p=mapStore.get(name);
		if ((p==null)||(!(p.fType==ConcurrentMapType.Aging))) return null;
		if (p.fIsSingleton ){
			return (ConcurrentAgingThreadLocalHashMap)p.fMap;			
		}
		return (ConcurrentAgingThreadLocalHashMap)createNewConcurrentMap(p);
	}

	/**
	get the java 1.5 concurrent map for the named policy
	a new instance is created unless the policy is a singleton
	@returns null if no such map is found
	*/
	public <K,V> ConcurrentWeakIdentityThreadLocalHashMap<K,V> getConcurrentWeakIdentityHashMap(String name){
		// Singletons return the same map that the IWeakIdentityMap wrapper delegates to.
		final ConcurrentMapPolicy p=mapStore.get(name);		
		if ((p==null)||(!(p.fType==ConcurrentMapType.WeakIdentity))) return null;
		if(p.fIsSingleton){
			return (ConcurrentWeakIdentityThreadLocalHashMap)p.fMap;
		}
		return (ConcurrentWeakIdentityThreadLocalHashMap<K,V>) this.createNewConcurrentMap(p);
	}
	
	/**
	gets common singleton maps
	@returns null if no such weak map is found
	*/
	public <K,V> ConcurrentWeakThreadLocalHashMap<K,V> getConcurrentWeakHashMap(String name){
		// Singletons return the same map that the IWeakMap wrapper delegates to.
		final ConcurrentMapPolicy p=mapStore.get(name);		
		if ((p==null)||(!(p.fType==ConcurrentMapType.Weak))) return null;
		if(p.fIsSingleton){
			return (ConcurrentWeakThreadLocalHashMap)p.fMap;
		}
		return (ConcurrentWeakThreadLocalHashMap<K,V>)this.createNewConcurrentMap(p);
	}	
	
	/**
	 * Forwards every Map call to fMap and holds no state of its own. Typed subclasses add the
	 * extra interfaces on top of the same map object.
	 */
	private class Java14MapWrapper  implements java.util.Map{
		final Map fMap;
		Java14MapWrapper(Map map){
			fMap=map;// possibly null
		}
		public void clear() {	fMap.clear();}
		public boolean containsKey(Object key) {return fMap.containsKey(key);}
		public boolean containsValue(Object value) {return fMap.containsValue(value);}
		public Set entrySet() {	return fMap.entrySet();}
		public Object get(Object key) {	return fMap.get(key);}
		public boolean isEmpty() {return fMap.isEmpty();}
		public Set keySet() {return fMap.keySet();	}
		public Object put(Object key, Object value) {return 	fMap.put(key,value);	}
		public void putAll(Map m) {fMap.putAll(m);	}
		public Object remove(Object key) {return fMap.remove(key);	}
		public int size() {	return fMap.size();}
		public Collection values() {	return fMap.values();}
	}
	
	/**
	 * Keeps a second, typed reference to the very map passed to super, so Map calls and aging
	 * calls act on one instance.
	 */
	private class Java14AgingMapWrapper extends Java14MapWrapper implements IAgedMap{
		final ConcurrentAgingThreadLocalHashMap fAgingMap;
		Java14AgingMapWrapper(ConcurrentAgingThreadLocalHashMap map){
			super(map);
			// The null check can only follow super(map), since that call must come first. A null
			// map fails here with IllegalArgumentException.
			if (map==null) throw new IllegalArgumentException("Map can't be null"); 
			fAgingMap=map;			
		}
		public Object addAged(Object key, Object value) {
			return fAgingMap.putAged(key,value);
		}
		public Object getAged(Object key) {
			// The aging map holds DatedValue wrappers, so this unwraps with get(). An absent key
			// returns null, whereas the inherited get returns the DatedValue itself.
			final DatedValue dv=(DatedValue)fAgingMap.get(key);
			if (dv!=null){
				return dv.get();
			}
			return null;
		}
		public void addListenerOnAged(IListenerOnAging listener) {
			fAgingMap.addListenerOnAging(listener);			
		}
		public void removeListenerOnAged(IListenerOnAging listener) {
			fAgingMap.removeListenerOnAging(listener);
			
		}
		public Object addAgedIfAbsent(Object key, Object value) {
			return fAgingMap.putAgedIfAbsent(key, value);
		}
	}
	private class Java14CappedMapWrapper extends Java14MapWrapper implements ICappedMap{
		/**
		 * This field hides the superclass fMap. Both refer to the same object, but inside this
		 * class fMap means the typed LRU map.
		 */
		final ConcurrentHighPerformanceLRUHashMap fMap;
		Java14CappedMapWrapper(ConcurrentHighPerformanceLRUHashMap map){
			super(map);
			if (map==null) throw new IllegalArgumentException("Map can't be null"); 
			fMap=map;			
		}
		public void setCallback(IOnEntryRemovedListener callback){fMap.setCallback(callback);}
		public void iterateThrougEntries(IOperateOnEntry delegate){fMap.iterateThrougEntries(delegate);}		
	}	
	
	
	/**
	 * Adds the weak-key operations, delegated to the same map the inherited Map methods use.
	 */
	private class Java14WeakIdentityMapWrapper extends Java14MapWrapper implements IWeakIdentityMap{
		final ConcurrentWeakIdentityThreadLocalHashMap fWeakIdentityMap;
		Java14WeakIdentityMapWrapper(ConcurrentWeakIdentityThreadLocalHashMap map){
			super(map);
			if (map==null) throw new IllegalArgumentException("Map can't be null"); 
			fWeakIdentityMap=map;			
		}		
		public boolean containsWeakKey(Object key) {return fWeakIdentityMap.containsWeakKey(key);}
		public Object getWeak(Object key) {	return fWeakIdentityMap.getWeak(key);}
		public Object putWeak(Object key, Object value) {return fWeakIdentityMap.putWeak(key,value);}
		public Object removeWeak(Object key) {return fWeakIdentityMap.removeWeak(key);}

	}
	
	// Weak identity map wrapper whose size is capped
	private class Java14CappedWeakIdentityMapWrapper  extends Java14MapWrapper implements IWeakIdentityMap,ICappedMap{
		/**
		 * Typed reference to the same capped weak identity map held by the superclass. It serves
		 * both the weak-key and the ICappedMap calls.
		 */
		final ConcurrentWeakIdentityHighPerformanceLRUHashMap fWeakIdentityMap;
		Java14CappedWeakIdentityMapWrapper(ConcurrentWeakIdentityHighPerformanceLRUHashMap map){
			super(map);
			if (map==null) throw new IllegalArgumentException("Map can't be null"); 
			fWeakIdentityMap=map;			
		}		
		public boolean containsWeakKey(Object key) {return fWeakIdentityMap.containsWeakKey(key);}
		public Object getWeak(Object key) {	return fWeakIdentityMap.getWeak(key);}
		public Object putWeak(Object key, Object value) {return fWeakIdentityMap.putWeak(key,value);}
		public Object removeWeak(Object key) {return fWeakIdentityMap.removeWeak(key);}
		public void setCallback(IOnEntryRemovedListener callback){fWeakIdentityMap.setCallback(callback);}
		public void iterateThrougEntries(IOperateOnEntry delegate){fWeakIdentityMap.iterateThrougEntries(delegate);}		
	}	
    
	/**
	 * Adds the weak-key operations of IWeakMap over the same map the superclass wraps.
	 */
	private class Java14WeakMapWrapper extends Java14MapWrapper implements IWeakMap{
		final ConcurrentWeakThreadLocalHashMap fWeakMap;
		Java14WeakMapWrapper(ConcurrentWeakThreadLocalHashMap map){
			super(map);
			if (map==null) throw new IllegalArgumentException("Map can't be null"); 
			fWeakMap=map;			
		}	


		public boolean containsWeakKey(Object key) {return fWeakMap.containsWeakKey(key);}
		public Object getWeak(Object key) {	return fWeakMap.getWeak(key);}
		public Object putWeak(Object key, Object value) {return fWeakMap.putWeak(key,value);}
		public Object removeWeak(Object key) {return fWeakMap.removeWeak(key);}
	}

	/**
	 * Mutable record whose package-private fields are read by the map builders and overwritten by
	 * updatePolicies.
	 */
	public class ConcurrentMapPolicy{
		
		String fName;
		ConcurrentMapType fType;
		boolean fIsSingleton;
		ThreadLocalOption fThreadLocalOption;
		/**
		 * Passed to every map constructor, including the capped kinds.
		 */
		int fNumConcurrentThreads;
		int fInitialSize;
		/**
		 * Passed only to the thread-local-capable kinds (Aging, WeakIdentity, Weak, Simple), never
		 * to the capped maps.
		 */
		int fInitialThreadLocalSize;
		/**
		 * Threshold at which rehash occurs
		 */
		float fLoadFactor;
		/**
		 * Frequency at which stale check takes place (for aging and weak maps)
		 */
		int fStaleCheckFrequency;
		/**
		 * Time after which an entry is considered stale (for ConcurrentAgingHashMap)
		 */
		int fTimeToLive;
		
		/**
		 * Null until createSingletonMaps runs, and only ever set for singleton policies. The
		 * health report skips policies where it is still null.
		 */
		Map fMap;//simple map
		/**
		 * Wraps the same map held in fMap. The typed getters cast it according to fType.
		 */
		Java14MapWrapper fJava14Map;// java 1.4 wrapper
	

		ConcurrentMapPolicy(String name){
			// Defaults: Simple, not singleton, 8 threads, initial size 64, thread-local size 8,
			// load 0.75, stale check 3000, time to live 1000*60*60*10 = 36000000.
			this(name, ConcurrentMapType.Simple, false, ThreadLocalOption.NoThreadLocal, 8, 64, 8, 0.75f,  3000, 1000*60*60*10);
		}
		ConcurrentMapPolicy(String name,ConcurrentMapType type,boolean isSingleton, ThreadLocalOption threadLocalOption,int numConcurrentThreads, int initialSize,int initialThreadLocalSize,float loadFactor,int staleCheckFrequency, int timeToLive){
			fName=name;
			fType=type;
			this.fIsSingleton=isSingleton; 
			fThreadLocalOption=threadLocalOption;
			fNumConcurrentThreads=numConcurrentThreads;
			fInitialSize=initialSize;
			fInitialThreadLocalSize=initialThreadLocalSize;
			fLoadFactor=loadFactor;
			fStaleCheckFrequency=staleCheckFrequency;
			fTimeToLive=timeToLive;
		}

	}
	/**
	 * Builds keys as "concurrentMapPolicy." plus the registry key plus a suffix. For example,
	 * concurrentMapPolicy.SocketMapCache.initialSize=2000 changes that policy's initial size from
	 * 1000 to 2000.
	 */
	private void updatePolicies(IModuleFeedbackChannel feedback){ // applies property overrides to each map policy
		
		for (final Iterator i=mapStore.entrySet().iterator();i.hasNext();){
			final Map.Entry e=(Map.Entry)i.next();
			final String mapPolicyName=(String)e.getKey();
			final String prefix="concurrentMapPolicy."+mapPolicyName;
			//initial size
			final int safeNewInitialSize=fProperties.getIntProperty(prefix+".initialSize",Integer.MIN_VALUE);
			if (safeNewInitialSize>0){
				final ConcurrentMapPolicy policy=(ConcurrentMapPolicy)(e.getValue());
				final int previousValue=policy.fInitialSize;
				policy.fInitialSize=safeNewInitialSize;
				// Reports each applied change on the feedback channel with both the old and new
				// value. The channel must therefore be non-null whenever some override is set.
				feedback.info("Chaning value for map policy "+mapPolicyName+" initial size from default of "+previousValue+" to "+safeNewInitialSize);				
			}
			// thread local initial size
			final int safeNewThreadLocalInitialSize=fProperties.getIntProperty(prefix+".initialThreadLocalSize",Integer.MIN_VALUE);
			if (safeNewThreadLocalInitialSize>0){
				final ConcurrentMapPolicy policy=(ConcurrentMapPolicy)(e.getValue());
				final int previousValue=policy.fInitialThreadLocalSize;
				policy.fInitialThreadLocalSize=safeNewThreadLocalInitialSize;
				feedback.info("Chaning value for map policy "+mapPolicyName+" initial thread local size from default of "+previousValue+" to "+safeNewThreadLocalInitialSize);
			}
			
			// stale check frequency
			final int safeNewStaleCheckFrequency=fProperties.getIntProperty(prefix+".staleCheckFrequency",Integer.MIN_VALUE);
			if (safeNewStaleCheckFrequency>0){
				final ConcurrentMapPolicy policy=(ConcurrentMapPolicy)(e.getValue());
				final int previousValue=policy.fStaleCheckFrequency;
				policy.fStaleCheckFrequency=safeNewStaleCheckFrequency;
				feedback.info("Chaning value for map policy "+mapPolicyName+" stale check frequency from default of "+previousValue+" to "+safeNewStaleCheckFrequency);				
			}
			
			//time to live
			final int safeNewTimeToLive=fProperties.getIntProperty(prefix+".timeToLive",Integer.MIN_VALUE);
			if (safeNewTimeToLive>0){
				final ConcurrentMapPolicy policy=(ConcurrentMapPolicy)(e.getValue());
				final int previousValue=policy.fTimeToLive;
				policy.fTimeToLive=safeNewTimeToLive;
				feedback.info("Chaning value for map policy "+mapPolicyName+" time to live from default of "+previousValue+" to "+safeNewTimeToLive);				
			}			
		}		
	}
	
	/**
	 * Builds a new report on each call. It holds one item per policy whose map has been built, so
	 * policies without a map are left out.
	 */
	public IConcurrentMapHealthStatus getConcurrentMapHealthStatus(){
		final MyHealthStatus result=new MyHealthStatus();				
		for(final Iterator<Map.Entry<String,ConcurrentMapPolicy>> i=mapStore.entrySet().iterator();i.hasNext(); ){
			final Map.Entry<String,ConcurrentMapPolicy> e=i.next();
			if (e.getValue().fMap!=null){
				final MyHealthStatusItem item=new MyHealthStatusItem();
				item.fIsWeak=(e.getValue().fType==ConcurrentMapType.CappedWeakIdentity)
				||(e.getValue().fType==ConcurrentMapType.Weak)
				||(e.getValue().fType==ConcurrentMapType.WeakIdentity);
				item.fIsAging=e.getValue().fType==ConcurrentMapType.Aging;
				item.fIsCapped=(e.getValue().fType==ConcurrentMapType.Capped)
				||(e.getValue().fType==ConcurrentMapType.CappedWeakIdentity);
				// Capped kinds report their initial size as the maximum, for example 500 for
				// urlToFormatString. Other kinds report 0.
				item.fMaxCapacity=item.fIsCapped?(e.getValue().fInitialSize):0;
				item.fStartCapacity=e.getValue().fInitialSize;
				// Instances of ConcurrentHighPerformanceLRUHashMap report deepSize(); all other
				// maps report size().
				item.fSize=e.getValue().fMap instanceof ConcurrentHighPerformanceLRUHashMap
					?((ConcurrentHighPerformanceLRUHashMap)e.getValue().fMap).deepSize():e.getValue().fMap.size();
				item.fName=e.getKey();
				result.healthStatusItems.add(item);
			}
		}		
		return result;
	}

}
