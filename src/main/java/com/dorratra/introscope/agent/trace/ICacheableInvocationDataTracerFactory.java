package com.dorratra.introscope.agent.trace;

/**
 * Tracer factory that states which of its per-invocation results may be cached.
 */
public interface ICacheableInvocationDataTracerFactory extends ITracerFactory 
{
	/**
	 * Returns true if the {@link InvocationData} instances passed to 
	 * pre-instrumented methods can be cached.
	 * 
	 * @return	true if {@link InvocationData} instances can be cached, false otherwise.
	 */
	public boolean canCacheInvocationData();
	
	/**
	 * Returns true if tracer instances can be cached.
	 * 
	 * @return	true if tracer instances can be cached, false otherwise.
	 */
	public boolean canCacheTracerInstances();
	
	/**
	 * Returns true if component names can be cached.
	 * 
	 * @return	true if component names can be cached, false otherwise.
	 */
	public boolean canCacheComponentNames();
}
