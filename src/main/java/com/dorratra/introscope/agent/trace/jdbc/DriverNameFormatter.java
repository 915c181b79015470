/*
 * Replaces the {drivername} placeholder in metric name templates with the JDBC driver name behind
 * the traced object. The name comes from reflection: the object's public getConnection method is
 * called, then the driver name is read from the Connection's metadata. Results are cached by
 * runtime class name in a static Hashtable that every instance shares. Lookups on the cached path
 * take no lock. The reflective path is serialized on one lock and checks the cache again inside
 * it. A thread-local flag makes a nested lookup on the same thread return "Unknown Driver" without
 * doing any work.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.StringUtils;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.Hashtable;

//=================================================================================================
public final class DriverNameFormatter implements ICachedNameFormatter {
	/**
	 * Matched literally and case-sensitively. Templates without it skip the driver lookup
	 * entirely.
	 */
	public static final String kDriverNamePlaceHolder = "{drivername}";
		
	/****************************************************************************
	// driver name cache
	****************************************************************************/
	
	private static class DriverNameFormatterLock {}
	/**
	 * Guards only the reflective lookup. Reads and writes of the Hashtable outside this block rely
	 * on the Hashtable synchronizing each call itself.
	 */
	private static final DriverNameFormatterLock sLock = new DriverNameFormatterLock();
	/**
	 * Maps a runtime class name to its driver name, or to a fallback if the lookup failed. The
	 * cache is static and is only emptied by debug_clearDriverLookup. An entry is never refreshed
	 * with a new value, because every write after the first stores the value already cached.
	 */
	private static final Hashtable sDriverLookup = new Hashtable();
	
	private static final String kGetConnectionMethodName = "getConnection";

	/****************************************************************************
	// shared relentrancy monitoring
	****************************************************************************/
		
	private static ThreadLocal reentrancyMonitor = new ThreadLocal()
	//=============================================================================================================
	{
		// Each thread gets its own one-element array. It is changed in place, so the ThreadLocal
		// never has to be set again.
		protected Object initialValue()
		{
			return new int[] { 0 };
		}
	};


	/****************************************************************************
	// instance fields
	****************************************************************************/
	
	private final IAgent fAgent;
	
	
	/****************************************************************************
	// methods
	****************************************************************************/	
	
	//=============================================================================================================
	private static DriverNameFormatterLock getDriverNameFormatterLock()
	//=============================================================================================================
	{
		return sLock;
	} // end of getDriverNameFormatterLock()
	
	//=============================================================================================================
	private static String getDriverName(IAgent agent, Object sampleTracedObject)
	//=============================================================================================================
	{
		// Returned as is for a null object or a nested call on the same thread. In both cases
		// nothing is cached.
		String result = "Unknown Driver"; 
		int[] reentrancyCounter = (int[]) reentrancyMonitor.get();
		boolean entered = false;

		try 
		{
			// Only the outermost lookup on a thread does any work. Any lookup started from inside
			// it, for example through the reflective JDBC calls below, falls straight through to
			// the default.
			if (reentrancyCounter[0] == 0) 
			{  // inside:prevent reentrancy
				reentrancyCounter[0] = 1;
				// Tells the finally block that this call set the flag and must clear it.
				entered = true;
			
				if (sampleTracedObject == null)
				{
					// A null object is only logged at debug level. The default name is returned
					// and nothing is stored.
					agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] Driver name requested for null object");
				}
				else
				{
					Class cls = sampleTracedObject.getClass(); 
					String name = cls.getName();
	
					// The class name is the fallback. For example, if class com.x.Stmt has a
					// getConnection that returns null, "com.x.Stmt" is what gets cached and
					// returned.
					result = name;
					
					// does the class already have a driver associated?
					String resultFromMap = (String)sDriverLookup.get(name);
					// Fast path. A class already in the cache is answered without taking the lock
					// or using reflection.
					if (resultFromMap != null)
					{
						result = resultFromMap;
					}
					else
					{
						// synchronize to prevent concurrent reflection calls
						synchronized(getDriverNameFormatterLock()) 
						{
							// verify the driver hasn't been stored past this point
							resultFromMap = (String)sDriverLookup.get(name);
							// Another thread may have finished the lookup while this one waited
							// for the lock.
							if (resultFromMap != null)
							{
								result = resultFromMap;
							}
		
							// Second check under the lock keeps two threads from both doing the
							// reflective lookup; when it is set here the local result takes the
							// stored driver name, so the put below writes the same value back.
							if (resultFromMap == null) 
							{
								try
								{
									// Only Statements are probed. Any other object is logged and
									// keeps its class name as the driver name.
									if (sampleTracedObject instanceof Statement)
									{
										// getMethod finds only public methods, inherited ones
										// included. If no matching method exists it throws
										// NoSuchMethodException, which the Throwable handler below
										// catches, so the class name stays as the result.
										Method method = cls.getMethod(kGetConnectionMethodName); 
										if (method == null) 
										{
											agent.IAgent_getModuleFeedback().debug(
													"[DriverNameFormatter] [" + name + "]" +
													" Object does not have a " + kGetConnectionMethodName + " method");
										}
										else 
										{
											int modifiers = method.getModifiers();
											// An abstract method cannot be invoked, so the lookup
											// stops here and the class name is kept.
											if (Modifier.isAbstract(modifiers)) 
											{
												agent.IAgent_getModuleFeedback().debug(
														"[DriverNameFormatter] [" + name + "]" +
														" " + kGetConnectionMethodName + " method is abstract");
											} 
											else 
											{
												// This runs the object's own getConnection. Any
												// exception it raises ends up in the Throwable
												// handler.
												Connection connection = (Connection)method.invoke(sampleTracedObject); 
												if (connection == null) 
												{
													agent.IAgent_getModuleFeedback().debug(
															"[DriverNameFormatter] [" + name + "]" +
															" " + kGetConnectionMethodName + " method returned a null connection");
												}
												else 
												{
													// getMetaData can throw SQLException. That is also
													// caught below, and the class name is kept.
													DatabaseMetaData metadata = connection.getMetaData(); 
													if (metadata == null) 
													{
														agent.IAgent_getModuleFeedback().debug(
																"[DriverNameFormatter] [" + name + "]" +
																" Connection returned null metadata");
													}
													else 
													{
														// get the driver name
														resultFromMap = metadata.getDriverName(); 
														// A null or empty driver name is ignored, so the
														// class name stays as the result.
														if ((resultFromMap != null) && (!resultFromMap.equalsIgnoreCase(""))) 
														{
															// update result with received driver name
															result = resultFromMap;
														}
													}
												}
											}
										}
									}
									else
									{
										agent.IAgent_getModuleFeedback().debug(
												"[DriverNameFormatter] [" + name + "]" +
												" Object is not a Statement");
									}
								}
								catch (ThreadDeath td)
								{
									// ThreadDeath is passed on so a thread being stopped still
									// stops. Every other throwable is swallowed.
									throw td;	
								}
								catch (Throwable t)
								{
									// A failed lookup is only logged at debug level. The class
									// name is still cached afterwards, so that class is not probed
									// again.
									agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] " + "Caught an exception", t);
								}
							}
						}
					}

					// Runs after both the cached and the reflective path. On a cache hit, the put
					// below writes the same value back.
					agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] Setting driver name to '" + result + "'");
					
					// we're finished -> put the current Driver name into the Hashtable for caching
					sDriverLookup.put(name, result);
				}
			}
		}
		finally
		{
			// Cleared in finally so an exception cannot leave this thread locked out of lookups
			// for good; only the call that set it resets it.
			if (entered)
			{
				// The flag is reset only when this call set it, so a nested call leaves the outer
				// call's flag in place.
				reentrancyCounter[0] = 0;   // allow reentrancy again
			}
		} 
		
		// Falls back to the class name if reflection gave nothing, and to "Unknown Driver" for a
		// null object or a nested call.
		return result;
	} // end of getDriverName(IAgent, Object)
		

	//=============================================================================================================
	public DriverNameFormatter(IAgent agent) 
	//=============================================================================================================
	{
		// Only the agent is kept, for debug logging during lookups. All cached state is static.
		fAgent = agent;
	} // end of DriverNameFormatter(IAgent)
		
	
	//=============================================================================================================
	public final String INameFormatter_format(String formatString, InvocationData invoker)
	//=============================================================================================================
	{
		// The probe identification is passed along, but the formatting below does not use it. Only
		// the invocation object matters.
		return ICachedNameFormatter_format(formatString, invoker.getProbeInformation().getProbeIdentification(), invoker.getInvocationObject());
	}
		
	
	//=============================================================================================================
	public final String ICachedNameFormatter_format(String formatString, ProbeIdentification probeIdentification, Object sampleTracedObject)
	//=============================================================================================================
	{
	    // Asserts the format string is present; the substitution below still runs after it.
	    Assertion.wilyAssert(formatString != null);
		// A template with no placeholder is returned unchanged, with no lookup and no caching.
		String result = formatString;
		
		int index = formatString.indexOf(kDriverNamePlaceHolder, 0);
		if (index >= 0) 
		{
			// The lookup happens only here, and only once per call, even if the placeholder
			// appears more than once.
			String driverName = getDriverName(fAgent, sampleTracedObject);
			// For example, "{drivername}|Queries" with the driver "FooDriver" becomes
			// "FooDriver|Queries".
			result = StringUtils.replace(formatString, kDriverNamePlaceHolder, driverName);
		}
		
		return result;
	}
	
	//=============================================================================================================
	static void debug_addDriverLookup(String runtimeClassName, String driverName)
	//=============================================================================================================
	{
		// Seeds the cache directly, so later lookups for that class name return driverName without
		// reflection.
		sDriverLookup.put(runtimeClassName, driverName);
	} // end of debug_addDriverLookup(String, String)


	//=============================================================================================================
	static void debug_clearDriverLookup()
	//=============================================================================================================
	{
		// Removes every cached entry, so the next lookup for each class runs the reflective path
		// again.
		sDriverLookup.clear();
	} // end of debug_clearDriverLookup()
		
} // end of DriverNameFormatter
