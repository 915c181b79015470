package com.dorratra.introscope.agent.resultsub;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds methods that substitute values in place of the actual results of a
 * trace.
 */
public final class ResultSubstitutionAdministrator {

	/**
	 * Reference to the {@link IAgent} singleton.
	 */
	private final IAgent agent;
	
	/**
	 * Feedback channel.
	 */
	private final IModuleFeedbackChannel feed;
	
	/**
	 * Map from result substituter names to Methods that implement the
	 * substitution.
	 */
	private Map substituterMap;
	
	/**
	 * The legal type for result substitution plugins.
	 */
	private static final String kResultSubstitutionType = "resultsubstituter";
	
	/**
	 * The required method that returns a substitution value.
	 */
	private static final String kResultSubstitutionMethod = "substituteResult";
	
	/**
	 * Required signature for static result substitution methods.
	 */
	private static final Class[] kSignature = new Class[] {Object.class, Object.class};
	
	/**
	 * Object used as a sentinel value in the caches to record that there is
	 * no matching substitution method.
	 */
	private static final Object kSentinelNullObject = new Object();
	
	/**
	 * Module for messages from this class.
	 */
	private static final Module sModule = new Module("ResultSubstitutionAdministrator");

	/**
	 * Thread local that holds a Map cache.  Each value in the map is either a
	 * Method that will do the substitution, or kSentinelNullObject to record
	 * that no matching method can be found.
	 */
	private static final ThreadLocal localMaps = new ThreadLocal() {
		
		protected Object initialValue() {
			return new HashMap();
		}
	};

	/**
	 * Create a new ResultSubstitutionAdministrator.
	 * 
	 * @param agent
	 */
	public ResultSubstitutionAdministrator(IAgent agent) {
		this.agent = agent;
		this.feed = agent.IAgent_getModuleFeedback();
		
		// Shared across threads, so access is synchronized; readers normally go through the
		// per-thread cache in getEntry instead.
		substituterMap = Collections.synchronizedMap(new HashMap());
		
		// Runs last so that feed and substituterMap are set before any plugin is loaded or an
		// error reported.
		loadResultSubstitutionPlugins(agent);		
	}
	
	/**
	 * Load all the result substitution plugins that the agent knows about.
	 * 
	 * @param agent
	 * 			The IAgent that holds the plugins.
	 */
	private void loadResultSubstitutionPlugins(IAgent agent) {
		ExtensionAdministrator eAdmin = agent.IAgent_getExtensionAdministrator();

        IPlugin[] substitutionPlugins = eAdmin.getAgentPluginsByType(kResultSubstitutionType);
        
        if (substitutionPlugins != null) {
        
        	for (int i =0; i < substitutionPlugins.length; i++) {

	            try {
	                // Any failure here, including the NoSuchMethodException from getMethod, falls
	                // to the Throwable handler below and only that plugin is skipped.
	                Class c = ExtensionUtilities.loadEntryPointClass(feed, agent.IAgent_getStringLocalizer(), 
	                        substitutionPlugins[i]);
	                
	                // Let's just verify that the class has the proper
	                // substitution method before adding it to our list.
	                Method m = c.getMethod(kResultSubstitutionMethod, kSignature);
	                
	                boolean didPut = false;
			        if (m != null) {
			            Class returnType = m.getReturnType();
			            // The return type must be exactly Object; a method declared to return a
			            // narrower type is rejected with the error below.
			            if (Object.class.equals(returnType)) {
			            	// Entries are keyed by plugin name, so a later plugin with the same
			            	// name replaces an earlier one.
			            	substituterMap.put(substitutionPlugins[i].IPlugin_getName(), m);
			            	didPut = true;
						}
			        }
			        if (!didPut) {
	                    feed.error(sModule, "Result substitution class " + c.getName() + 
	                    	" does not implement the required method " + kResultSubstitutionMethod + 
	                    	" (must have a single java.lang.Object parameter, and must return a java.lang.Object)");
			        }
	            }
	            catch (ThreadDeath td) {
	                // ThreadDeath is rethrown so a stopped thread still stops rather than being
	                // logged as a load failure.
	                throw td;
	            }
	            catch (Throwable t) {
	                try {
	                	// Reporting is itself guarded, since a failure while logging must not
	                	// abort loading of the remaining plugins.
	                	feed.error(sModule, "An error occurred while trying to load result substituter plugin " + 
	                			substitutionPlugins[i].IPlugin_getName());
	                   	feed.debug(sModule,"",t);
	                }
	                catch (ThreadDeath td) {
	                    throw td;
	                }
	                catch (Throwable t2) {
	                    // swallow - there is no feedback channel here
	                }
	            }
        	}
        }
	}
	
	/**
	 * Invoke the result substitution named 'substituterName', if it can be
	 * found.  If not found, original result sent in will be returned.
	 * 
	 * @param sampleTracedObject
	 * 			A TracedObject with as much info as possible, for this trace of
	 * 			the method in question.  The parameters, however the method
	 * 			failed, etc.
	 * @param origResult
	 * 			The result of the traced method.
	 * @param substituterName
	 * 			The name of the substituter to use.
	 * @return
	 * 			The result of the named substituter method.  If not found,
	 * 			original result is returned.
	 */
	public final Object substituteResult(Object sampleTracedObject, Object origResult, String substituterName){
		
		Object newResult = origResult;
		// A null here means either the name was never registered or it was cached as missing for
		// this thread.
		Method m = getEntry(substituterName);
		
		if (m == null) {
        	feed.error(sModule, "No match for result substituter name " + substituterName);
		}
		else {
	        try {
	            Object[] args = new Object[] {sampleTracedObject, origResult};
	            // The null target means the method is invoked as static; an instance method would
	            // throw here and the original result would be kept.
	            newResult = m.invoke(null, args);
	        }
	        catch (ThreadDeath td) {
	            throw td;
	        }
            catch (Throwable t) {
                // Any failure of the substituter leaves newResult as origResult, so the traced
                // call still returns its real value.
                try {
                    feed.error(sModule, "An error occurred in a result substitution method");
                    feed.debug(sModule,"",t);
                }
                catch (ThreadDeath td) {
                    throw td;
                }
                catch (Throwable t2) {
                    // swallow - there is no feedback channel here and we don't want to screw the application
                }
            }
		}

		return newResult;
	}
    
    /**
     * Retrieve an entry from the map if it exists, but using the
     * thread local cache where possible.
     * 
     * @param substituterName
     * 			The name of the substituter (plugin) to look for
     * @return
     * 			A matching entry in the Map, or null if there was
     * 			none.
     */
    private Method getEntry(String substituterName) {
        
        Method result = null;

        // Each thread has its own HashMap, so it is read and written here without locking.
        Map tlMap = (Map) localMaps.get();

        Object m = tlMap.get(substituterName);
        if (m == null) {
            // first go to the common map for all the threads
            m = substituterMap.get(substituterName);

            // Misses are cached too, so an unknown name costs one synchronized lookup per thread;
            // a substituter added later is not seen by threads that already cached the miss.
            if (m == null) {
            	// Replace with sentinel value so we don't go back to the master map
            	// and look for it again.
            	m = kSentinelNullObject;
            }

            // save our finding in the local thread so that we don't
            // have to synchronize next time. 
            tlMap.put(substituterName, m);
        }

        // Substitute null if the sentinel value is found.
        if (m != kSentinelNullObject) {
        	result = (Method) m;
        }
        
        return result;
    }

    /**
     * Remove the result substitution method with the given name.
     * 
     * @param substituterName
     * 			The name of the substituter method to remove.
     */
    private void removeEntry(String substituterName) {
        
        Map tlMap = (Map) localMaps.get();
     
        // Both maps must be cleared, but only this thread's cache is; other threads keep their
        // cached Method until their own removal.
        tlMap.remove(substituterName);
        substituterMap.remove(substituterName);
    }
}
