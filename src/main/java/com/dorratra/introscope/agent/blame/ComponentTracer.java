/*
 * Tracks, per thread, the blame stack of components currently on the call path, and lets probes
 * push, pop and tag components on it, either on the calling thread's stack or on one passed in. A
 * per-thread holder builds that stack on demand from a list of allocators: one allocator gives one
 * delegate in a compound stack. Each allocator entry carries a timestamp, so a thread rebuilds
 * only what changed since its own last build. When a removal leaves the stack empty, the stack is
 * torn down and the holder is marked, so the next call that may create gets a fresh stack. The
 * configured blame type picks boundary or basic allocators, and feature factories shared by all
 * instances notify registered listeners whenever that list changes.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.introscope.agent.blamestackfeature.IFeatureChangeListener;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEnvironment;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ComponentTracer implements IBlameStackFeatureAdministrator, IAllocatorChangeListener, ITransactionEnvironment {

	/**
	 * The agent that supplies the log feedback, the indexed properties and, when it is an
	 * ACommonAgent, the old-mode flag.
	 */
	private IAgent fAgent;

	public static final String kNoComponent = null;

	/**
	 * Holds the calling thread's ComponentTracerThreadLocal. Because it is static, every
	 * ComponentTracer instance in the JVM shares the same holder on a given thread.
	 */
	private static final ThreadLocal fStackReference = new ThreadLocal();

	/**
	 * Starts at FALSE on each thread, so isURLTracingContext can unbox the value without a null
	 * check before any set call.
	 */
	private static final ThreadLocal fURLContextIndicator = new ThreadLocal() {
		protected Object initialValue() {
			return Boolean.FALSE; // Default initial value
		}
	};

	/**
	 * Works the same way as the URL indicator, but for the EJB tracing context.
	 */
	private static final ThreadLocal fEJBContextIndicator = new ThreadLocal() {
		protected Object initialValue() {
			return Boolean.FALSE; // Default initial value
		}
	};

	/**
	 * Set by setUseBoundaryBlame. A thread's holder copies the value it has when the holder is
	 * first created, so reassigning this field later does not reach threads that already have a
	 * holder.
	 */
	private IBlameStackAllocator fDefaultBlameStackAllocator;
	/**
	 * Guards addFeatureFactory so that repeated boundary setups register the default backend
	 * factory only once per tracer instance.
	 */
	private boolean fAddedDefaultFeatureFactory;
	/**
	 * All allocators whose stacks make up each thread's compound stack. Their order gives the
	 * delegate index inside the compound stack.
	 */
	private final TimestampedAllocatorList fBlameStackAllocators;
	private BlameStackSnapshotPolicy fSnapshotPolicy;

	/**
	 * Decided by initializeBlame from the blame type property. It gates the boundary-only and
	 * default-backend methods.
	 */
	private boolean fUseBoundaryBlame;
	private List fFeatureChangeListeners;

	/**
	 * Static, so every tracer instance shares it. Access to it is synchronized on the list itself.
	 */
	private static List featureFactories = new ArrayList();

	/**
	 * Looked up once at the time of ComponentTracer construction and
	 * fixed for the lifetime of the tracer.
	 */
	private final boolean fAgentOldMode;

	/**
	 * Every sampling-related public method of this tracer delegates to this helper.
	 */
	private final TracerSamplingHelper fSamplingHelper;

	/**
	 * Volatile, so a provider set by one thread becomes visible to all threads. It is static and
	 * therefore shared by every tracer.
	 */
	private static volatile IBoundaryBlameStackHelperProvider defaultProvider;

	static {
		defaultProvider = new NullBoundaryBlameStackHelperProvider();
	}

	/**
	 * Constructing the tracer does not choose an allocator. Until initializeBlame or
	 * setUseBoundaryBlame runs, fDefaultBlameStackAllocator is null, and any thread that creates
	 * its holder before then gets a NullBlameStack.
	 */
	public ComponentTracer( IAgent agent, BlameStackSnapshotPolicy snapshotPolicy ) {
		fAgent = agent;
		fBlameStackAllocators = new TimestampedAllocatorList();
		fSnapshotPolicy = snapshotPolicy;

		fFeatureChangeListeners = new ArrayList( 2 );
		fSamplingHelper = new TracerSamplingHelper( agent );

		// For ACommonAgent the mode comes from that agent's configuration property, read once
		// here. Any other agent type is always treated as old mode.
		if( agent instanceof ACommonAgent ) {
			ACommonAgent commonAgent = ( ACommonAgent ) fAgent;
			fAgentOldMode = ( ( Boolean ) commonAgent.fAgentBlameConfigurationOldProperty.getValue() ).booleanValue();
		}
		else {
			fAgentOldMode = true;
		}
	}

	/**
	 * Registers this tracer as a change listener on the allocator, so that the allocator's later
	 * changes re-stamp its entry in the list.
	 */
	public synchronized void addBlameStackAllocator( IBlameStackAllocator allocator ) {
		Assertion.wilyAssert( false );
		fBlameStackAllocators.addBlameStackAllocator( allocator );
		allocator.addAllocatorChangeListener( this );
	}

	/**
	 * Removes only the first matching entry, and it does not unregister this tracer as a change
	 * listener.
	 */
	public synchronized void removeBlameStackAllocator( IBlameStackAllocator allocator ) {
		Assertion.wilyAssert( false );
		fBlameStackAllocators.removeBlameStackAllocator( allocator );
	}

	/**
	 * Returns the head filtering status of the current thread's blame stack.
	 * @return true if the trace should be head filtered false otherwise
	 */
	public boolean getHeadFilteringStatus() {
		return getHeadFilteringStatus( getCurrentThreadStack() );
	}

	/**
	 * A thread with no stack yet counts as not head filtered.
	 */
	public boolean getHeadFilteringStatus( IBlameStack stack ) {
		if( stack == null ) {
			return false;
		}

		return stack.getHeadFilteringStatus();
	}

	public boolean shouldCurrentTraceBePropagated() {
		return shouldCurrentTraceBePropagated( getCurrentThreadStack() );
	}

	/**
	 * Returns false when there is no stack, so a thread with no trace running never propagates.
	 */
	public boolean shouldCurrentTraceBePropagated( IBlameStack stack ) {
		if( stack == null ) {
			return false;
		}

		return stack.shouldCurrentTraceBePropagated();
	}

	/**
	 * Uses the creating lookup, so a component added on a thread with no trace starts a new stack.
	 */
	public final void addComponent( String component ) {
		addComponent( getCurrentThreadStack( true ), component );
	}

	/**
	 * The stack must not be null: unlike the removal methods, this one has no null check.
	 */
	public final void addComponent( IBlameStack stack, String component ) {
		stack.IBlameStack_addComponent( component );		
	}

	public final void addComponent( String component, String paramName, String paramValue ) {
		addComponent( getCurrentThreadStack( true ), component, paramName, paramValue );
	}

	public final void addComponent( IBlameStack stack, String component, String paramName, String paramValue ) {
		stack.IBlameStack_addComponent( component, paramName, paramValue );
	}

	public final void addComponent( String component, IComponentParameterCallback callback ) {
		addComponent( getCurrentThreadStack( true ), component, callback );
	}

	public final void addComponent( IBlameStack stack, String component, IComponentParameterCallback callback ) {
		stack.IBlameStack_addComponent( component, callback );
	}

	/**
	 * Listeners are called back from addFeatureFactory and removeFeatureFactory, while the lock on
	 * this list is held.
	 */
	public void addFeatureChangeListener( IFeatureChangeListener listener ) {
		synchronized( fFeatureChangeListeners ) {
			fFeatureChangeListeners.add( listener );
		}
	}

	/**
	 * Uses the non-creating lookup, so a parameter added when no stack exists is dropped without
	 * any notice.
	 */
	public void addExtraParameter( String paramName, String paramValue ) {
		addExtraParameter( getCurrentThreadStack(), paramName, paramValue );
	}

	public void addExtraParameter( IBlameStack blameStack, String paramName, String paramValue ) {
		if( blameStack != null ) {
			// A null value is stored as an empty string, so the stack never receives a null value.
			if( paramValue == null ) {
				paramValue = "";
			}
			blameStack.IBlameStack_addExtraParameter( paramName, paramValue );
		}
	}

	/**
	 * Adds a root parameter whose key is prefixed with "Cor" if it is not already.
	 * If key or value is null a warning is sent to the agent log and the
	 * operation is ignored.
	 * @param key parameter key
	 * @param value parameter value
	 */
	public void addCorrelationParameter( final String key, final String value ) {
		// Rejects a null key or a null value with a warning instead of throwing.
		if( key == null || value == null ) {
			fAgent.IAgent_getModuleFeedback().warn( 
			"Internal error: attempt to add correlation parameter with null key: operation will be ignored." );
		}
		else {
			String prefixOp = key;
			// The prefix is added only once. For example, "TxnId" becomes "CorTxnId", while
			// "CorTxnId" stays unchanged.
			if( !key.startsWith( "Cor" ) ) {
				prefixOp  = "Cor" + key;
			}
			
			addRootParameter(prefixOp, value);
		}
	}

	public final void addRootParameter( String key, String value ) {		
		addRootParameter( getCurrentThreadStack(), key, value );
	}

	/**
	 * Two different no-op cases: a null stack logs a warning, while an empty stack skips the call
	 * without logging anything.
	 */
	public final void addRootParameter( IBlameStack stack, String key, String value ) {
		if( stack != null ) {
			if ( ! stack.IBlameStack_isEmpty() ) 
				stack.addRootParameter( key, value );
		}
		else {
			fAgent.IAgent_getModuleFeedback().warn(
					"Internal error: attempt to add parameter when blame stack is empty: operation will be ignored." );
		}
	}
	
	public final void removeComponent( String component ) {
		removeComponent( getCurrentThreadStack(), component );
	}

	/**
	 * When this removal empties the stack, the stack is torn down and the thread is reset.
	 * Otherwise the remaining stack is logged at trace level.
	 */
	public final void removeComponent( IBlameStack stack, String component ) {
		if( stack != null ) {
			stack.IBlameStack_removeComponent( component );
			if( stack.IBlameStack_isEmpty() ) {
				internalTeardown( stack );
				if( fAgent.IAgent_getModuleFeedback().isTraceEnabled() ) {
					fAgent.IAgent_getModuleFeedback().trace( "Remove component for component " + component + " on Thread "
							+ Thread.currentThread().getName() + " invalidating cross process cache " );
				}
			}
			else {
				if( fAgent.IAgent_getModuleFeedback().isTraceEnabled() ) {
					fAgent.IAgent_getModuleFeedback().trace( "Remove component for component " + component + " on Thread "
							+ Thread.currentThread().getName() + " Stack not empty " + stack.toString() );
				}
			}
		}
	}
	
	/**
	 * Uses the creating lookup, whereas setFrontend uses the non-creating one, so only a backend
	 * mark can start a stack.
	 */
	public final void setBackend( String component ) {
		setBackend( getCurrentThreadStack( true), component );
	}
	
	/**
	 * The stack must not be null here.
	 */
	public final void setBackend( IBlameStack stack, String component ) {
		stack.setEndBoundary(component);			
	}
	
	public final void setFrontend( String component ) {
		setFrontend( getCurrentThreadStack(), component );	
	}

	/**
	 * A null stack is ignored without any message.
	 */
	public final void setFrontend( IBlameStack stack, String component ) {
		
		Assertion.wilyAssert( false );	

		if( stack != null ) { 
			stack.setFrontBoundary( component );
		}
	}
	
	public final boolean hasFrontend() {
		return hasFrontend( getCurrentThreadStack() );
	}
	
	public final boolean hasFrontend( IBlameStack stack ) {
		if( stack != null && stack.hasFrontBoundary() ) {
			return true;
		}

		return false;
	}

	/**
	 * Does nothing on a boundary pop; it exists to satisfy an implemented interface.
	 */
	public void frontBoundaryPopped( String componentName ) {

	}

	public void endBoundaryPopped( String componentName ) {

	}
	
	/**
	 * Only has an effect on boundary stacks. Any other stack type, or a null stack, ignores the
	 * flag.
	 */
	public final void setComponentMetricPropagateFlag( String component, int flag ) {
		setComponentMetricPropagateFlag( getCurrentThreadStack(), component, flag );
	}

	public final void setComponentMetricPropagateFlag( final IBlameStack stack, final String component, 
			final int flag ) {
		if( stack != null ) {
			if( stack instanceof IBoundaryBlameStack ) {
				IBoundaryBlameStack bStack = ( IBoundaryBlameStack ) stack;
				bStack.setComponentMetricPropagateFlag( component, flag );
			}
		}
	}

	/**
	 * Every map-component add uses the creating lookup and passes the stack on without a null
	 * check.
	 */
	public final void addMapComponent( IStackType type, String component ) {
		addMapComponent( getCurrentThreadStack( true ), type, component );
	}

	public final void addMapComponent( IBlameStack stack, IStackType type, String component ) {
		stack.addMapComponent( type, component );
	}

	public final void addMapComponent( IStackType type, String component, String paramName, String paramVal ) {
		addMapComponent( getCurrentThreadStack( true ), type, component, paramName, paramVal );
	}

	public final void addMapComponent( IBlameStack stack, IStackType type, String component, String paramName,
			String paramVal ) {
		stack.addMapComponent( type, component, paramName, paramVal );

	}

	public final void addMapComponent( IStackType type, String component, HashMap params ) {
		addMapComponent( getCurrentThreadStack( true ), type, component, params );
	}

	public final void addMapComponent( IBlameStack stack, IStackType type, String component, HashMap params ) {
		stack.addMapComponent( type, component, params );
	}

	/**
	 * Tears down the current stack only if one exists. It never creates a stack just to tear it
	 * down.
	 */
	public void teardown() {
		IBlameStack stack = getCurrentThreadStack( false );
		if( stack != null ) {
			internalTeardown( stack );
		}
	}

	public final void removeMapComponent( IStackType type, String component ) {
		removeMapComponent( getCurrentThreadStack( true ), type, component );
	}

	/**
	 * Afterwards it checks for emptiness, which tears the stack down once the last component has
	 * been removed.
	 */
	public final void removeMapComponent( IBlameStack stack, IStackType type, String component ) {
		if( stack != null ) {
			stack.removeMapComponent( type, component );
			checkEmptyStack( component, stack );
		}
	}

	public final void removeMapComponent( IStackType type, String component, IComponentParameterCallback callback ) {
		removeMapComponent( getCurrentThreadStack( true ), type, component, callback );

	}

	/**
	 * The callback variant only applies to IAppMapStack instances. With any other stack nothing is
	 * removed and no teardown check runs.
	 */
	public final void removeMapComponent( IBlameStack stack, IStackType type, String component,
			IComponentParameterCallback callback ) {
		if( stack != null ) {
			if( stack instanceof IAppMapStack ) {
				IAppMapStack appMapStack = ( IAppMapStack ) stack;
				appMapStack.removeMapComponent( type, component, callback );
				checkEmptyStack( component, stack );
			}
		}
	}

	/**
	 * Shared by both map-removal paths: it tears down an empty stack and otherwise logs the
	 * remaining contents at trace level.
	 */
	private final void checkEmptyStack( String component, IBlameStack stack ) {
		if( stack.IBlameStack_isEmpty() ) {
			internalTeardown( stack );
		}
		else {
			if( fAgent.IAgent_getModuleFeedback().isTraceEnabled() ) {
				fAgent.IAgent_getModuleFeedback().trace( "Remove Map component for component " + component + " on Thread "
						+ Thread.currentThread().getName() + " Stack not empty " + stack.toString() );
			}
		}
	}

	/**
	 * The stack is torn down first. Marking the holder afterwards means the next creating lookup
	 * rebuilds the stack instead of returning this one. The holder must already exist on the
	 * calling thread, because this cast reads it without a null check.
	 */
	private final void internalTeardown( IBlameStack stack ) {

		stack.IBlameStack_tearDown();

		ComponentTracerThreadLocal tLocal = ( ( ComponentTracerThreadLocal ) fStackReference.get() );	
		tLocal.teardownStacks();

		// Only old mode clears the shared cross-process correlation cache at teardown.
		if( isAgentOldMode())
			CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
		
		invalidateCrossProcessDataCache();
	}

	public final BlameStackSnapshot getSnapshot( final String component ) {
		return getSnapshot( getCurrentThreadStack(), component );	
	}

	/**
	 * With no stack, it returns the shared empty snapshot instead of null.
	 */
	public final BlameStackSnapshot getSnapshot( final IBlameStack stack, final String component ) {
		if( stack != null ) {		
			return stack.IBlameStack_getSnapshot( component );
		}

		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	/**
	 * Static, so it can be called without a tracer. The instance method below returns the same
	 * cache.
	 */
	public final static SharedCrossProcessData staticGetCrossProcessDataCache() {
		return CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
	}
	
	public final SharedCrossProcessData getCrossProcessDataCache() {
		return staticGetCrossProcessDataCache();
 	}

	/**
	 * Deprecated; does nothing.
	 */
	public void invalidateCrossProcessDataCache() {
		Assertion.wilyAssert(false, "This method is deprecated and calling this method is a NOOP");
	}

	public final IBlameStack getCurrentThreadStack() {
		return getCurrentThreadStack( false );
	}

	/**
	 * In old mode a holder is created only when the caller asks for one. In new mode the first
	 * lookup on a thread always creates the holder and builds a stack. Once a holder exists, a
	 * non-creating call returns whatever stack it last built, which after a teardown is the
	 * previous stack object rather than null.
	 */
	public final IBlameStack getCurrentThreadStack( boolean createIfNecessary ) {
		IBlameStack stack = null;

		ComponentTracerThreadLocal tLocal = ( ( ComponentTracerThreadLocal ) fStackReference.get() );

		if( tLocal == null  &&   ( createIfNecessary  ||  ! isAgentOldMode()   )  ) {
			tLocal = new ComponentTracerThreadLocal( fDefaultBlameStackAllocator );
			fStackReference.set( tLocal );
			
			// Forces the build only on the call that created the holder. Later non-creating calls
			// in new mode do not rebuild after a teardown.
			if ( ! isAgentOldMode())
				createIfNecessary = true;
		}

		if( tLocal != null ) {
			stack = tLocal.getThreadStack( fBlameStackAllocators, fSnapshotPolicy, createIfNecessary );
		}

		return stack;

	}

	/**
	 * Boundary blame is used unless the property is present and names some other type. For
	 * example, "Boundary" selects boundary because the comparison ignores case, while "basic"
	 * selects basic.
	 */
	public void initializeBlame() {
		IndexedProperties props = fAgent.IAgent_getIndexedProperties();

		fUseBoundaryBlame = true; // default to boundary
		if( props != null ) {
			String blameType = props.getProperty( "introscope.agent.blame.type" );

			if( blameType != null ) {
				fUseBoundaryBlame = blameType.equalsIgnoreCase( "boundary" );
			}
		}

		setUseBoundaryBlame( fUseBoundaryBlame );
	}

	/**
	 * Each call creates a new allocator, registers it as a feature listener, and appends it to the
	 * allocator list. Allocators from earlier calls stay in the list and stay registered as
	 * listeners.
	 */
	public void setUseBoundaryBlame( boolean useBoundaryBlame ) {
		if( useBoundaryBlame ) {
			BoundaryBlameStackAllocator boundaryStackAllocator = new BoundaryBlameStackAllocator( this );
			fDefaultBlameStackAllocator = boundaryStackAllocator;
			addFeatureChangeListener( boundaryStackAllocator );
			boundaryStackAllocator.addAllocatorChangeListener( this );

			// The default backend factory goes into the static list, so every tracer sees it once
			// it has been added.
			if( !fAddedDefaultFeatureFactory ) {
				addFeatureFactory( new DefaultBackendFeatureFactory() );
				fAddedDefaultFeatureFactory = true;
			}
		}
		else {
			BasicBlameStackAllocator basicStackAllocator = new BasicBlameStackAllocator( this );
			fDefaultBlameStackAllocator = basicStackAllocator;
			addFeatureChangeListener( basicStackAllocator );
			basicStackAllocator.addAllocatorChangeListener( this );
		}

		// Appending the allocator bumps the list-size timestamp, which makes every thread do a
		// full rebuild on its next creating lookup.
		fBlameStackAllocators.addBlameStackAllocator( fDefaultBlameStackAllocator );
	}

	/**
	 * Listeners receive this tracer and are called while the listener lock is held. A listener
	 * that adds a listener would therefore change the list during the iteration.
	 */
	public void addFeatureFactory( IBlameStackFeatureFactory featureFactory ) {
		synchronized ( featureFactories ) {
			featureFactories.add( featureFactory );
		}

		synchronized( fFeatureChangeListeners ) {
			Iterator it = fFeatureChangeListeners.iterator();
			while( it.hasNext() ) {
				IFeatureChangeListener listener = ( IFeatureChangeListener ) it.next();
				listener.featureListChanged( this );
			}
		}
	}

	public void removeFeatureFactory( IBlameStackFeatureFactory featureFactory ) {
		synchronized ( featureFactories ) {
			featureFactories.remove( featureFactory );
		}

		synchronized( fFeatureChangeListeners ) {
			Iterator it = fFeatureChangeListeners.iterator();
			while( it.hasNext() ) {
				IFeatureChangeListener listener = ( IFeatureChangeListener ) it.next();
				listener.featureListChanged( this );
			}
		}
	}

	/**
	 * Returns a copy, so callers can iterate over it without holding the lock and without seeing
	 * later changes.
	 */
	public List getFeatureFactories() {
		List list;
		synchronized ( featureFactories ) {
			list = new ArrayList( featureFactories );
		}
		return list;
	}

	/**
	 * Only basic blame adds the feature-service allocator. In boundary mode this call does
	 * nothing.
	 */
	public void registerBlameStackFeatureService() {
		if( !fUseBoundaryBlame ) {
			addBlameStackAllocator( new BlameStackFeatureBlameStackAllocator( this ) );
		}
	}

	/**
	 * Notes a boundary error on the current thread's stack. Only has an effect
	 * in agent old mode with boundary blame; otherwise returns false.
	 */
	public boolean noteBoundaryError() {

		// Since result starts out false, the compound assignment simply takes the stack's answer.
		boolean result = false;

		if( isAgentOldMode()  ) {
			if( fUseBoundaryBlame ) {
				IBlameStack bs = getCurrentThreadStack();
				if( bs != null ) {
					result |= bs.noteBoundaryError();
				}
			}

		}
		return result;
	}

	/**
	 * Returns null both in basic mode and when the thread has no stack.
	 */
	public final String[] getDefaultBackendData() {
		if( fUseBoundaryBlame ) {
			return getDefaultBackendData( getCurrentThreadStack() );
		}

		return null;
	}

	/**
	 * The same mode check is repeated here, so callers that pass their own stack still get null in
	 * basic mode.
	 */
	public final String[] getDefaultBackendData( IBlameStack bs ) {
		String[] result = null;
		if( fUseBoundaryBlame && bs != null ) {
			result = bs.getDefaultBackendData();
		}
		return result;
	}

	/**
	 * Silently does nothing in basic mode or when the thread has no stack.
	 */
	public final void setDefaultBackendComponent( String componentToReplace, String backendComponent ) {
		if( fUseBoundaryBlame ) {
			IBlameStack bs = getCurrentThreadStack();
			if( bs != null ) {
				bs.setDefaultBackendComponent( componentToReplace, backendComponent );
			}
		}
	}

	public final BlameStackSnapshot getDefaultBackendSnapshot() {
		if( fUseBoundaryBlame ) {
			return getDefaultBackendSnapshot( getCurrentThreadStack() );
		}

		return null;
	}

	/**
	 * Returns null rather than the empty snapshot when no data applies, unlike getSnapshot.
	 */
	public final BlameStackSnapshot getDefaultBackendSnapshot( IBlameStack bs ) {
		BlameStackSnapshot result = null;
		if( fUseBoundaryBlame && bs != null ) {
			result = bs.getDefaultBackendSnapshot();
		}
		return result;
	}

	/**
	 * Called by allocators this tracer listens to. It re-stamps only that allocator's entry, so
	 * threads later reallocate just that delegate.
	 */
	public final void allocatorChanged( IBlameStackAllocator allocator ) {
		fBlameStackAllocators.allocatorChanged( allocator );
	}

	/**
	 * Both context flags are kept per thread. Setting one on a thread does not affect other
	 * threads.
	 */
	public final boolean isURLTracingContext() {
		Boolean indicator = (Boolean) fURLContextIndicator.get();
		return indicator.booleanValue();
	}

	public final void setInURLTracingContext() {
		fURLContextIndicator.set( Boolean.TRUE );
	}

	public final void clearInURLTracingContext() {
		fURLContextIndicator.set( Boolean.FALSE );
	}

	public final boolean isEJBTracingContext() {
		Boolean indicator = ( Boolean ) fEJBContextIndicator.get();
		return indicator.booleanValue();
	}

	public final void setInEJBTracingContext() {
		fEJBContextIndicator.set( Boolean.TRUE );
	}

	public final void clearInEJBTracingContext() {
		fEJBContextIndicator.set( Boolean.FALSE );
	}

	///// DEBUG
	public int debug_getBlameStackAllocatorCount() {
		return fBlameStackAllocators.size() + 1;
	}

	public IBlameStackAllocator debug_getDefaultBlameStackAllocator() {
		return fDefaultBlameStackAllocator;
	}

	IBlameStack debug_getCurrentThreadStack() {
		return getCurrentThreadStack( true );
	}

	/**
	 * Drops the holder for the calling thread only. The next lookup on that thread then behaves as
	 * if the thread were new.
	 */
	public void debug_reinitialize() {
		fStackReference.set( null );
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// static nested class
	//
	// ////////////////////////////////////////////////////////////////////////
	private static class TimestampedAllocatorList implements IAllocatorChangeListener {
		/**
		 * Stamped on every add and every actual removal. A thread whose own stamp is older than
		 * this must rebuild its whole compound stack.
		 */
		long listSizeTimestamp;
		/**
		 * Stamped on list changes and on any single-allocator change, so it is always at least
		 * listSizeTimestamp. A thread whose stamp is older than this has something to update.
		 */
		long allocatorChangeTimestamp;
		List allocators;

		/**
		 * Both stamps start at construction time. A new thread holder starts at -1, so its first
		 * update always sees a change and does a full rebuild.
		 */
		TimestampedAllocatorList() {
			allocators = new ArrayList();
			listSizeTimestamp = MasterClock.currentTimeMillis();
			allocatorChangeTimestamp = listSizeTimestamp;
		}

		/**
		 * The new entry takes the same stamp as the list, which marks both a size change and a
		 * content change.
		 */
		void addBlameStackAllocator( IBlameStackAllocator allocator ) {
			synchronized( allocators ) {
				listSizeTimestamp = MasterClock.currentTimeMillis();
				allocatorChangeTimestamp = listSizeTimestamp;
				allocators.add( new AllocatorListElement( allocator, listSizeTimestamp ) );
			}
		}

		/**
		 * Stops at the first entry whose allocator is equal. The stamps move only when something
		 * was actually removed, so removing an absent allocator triggers no rebuilds.
		 */
		void removeBlameStackAllocator( IBlameStackAllocator allocator ) {
			synchronized( allocators ) {
				Iterator it = allocators.iterator();
				boolean wasRemoved = false;
				while( !wasRemoved && it.hasNext() ) {
					AllocatorListElement elem = ( AllocatorListElement ) it.next();
					if( elem.allocator.equals( allocator ) ) { // Remove the first instance of allocator
						it.remove();
						wasRemoved = true;
					}
				}
				if( wasRemoved ) {
					listSizeTimestamp = MasterClock.currentTimeMillis();
					allocatorChangeTimestamp = listSizeTimestamp;
				}
			}
		}

		public boolean contains( IBlameStackAllocator allocator ) {
			return find( allocator ) != null;
		}

		/**
		 * An allocator that is not in the list is ignored. Otherwise both the global change stamp
		 * and the entry's own stamp are set to the same time.
		 */
		public void allocatorChanged( IBlameStackAllocator allocator ) {
			synchronized( allocators ) {
				AllocatorListElement elem = find( allocator );
				if( elem != null ) {
					allocatorChangeTimestamp = MasterClock.currentTimeMillis();
					elem.timestamp = allocatorChangeTimestamp;
				}
			}
		}

		/**
		 * Scans in list order and returns the first equal entry, or null when none matches.
		 */
		private AllocatorListElement find( IBlameStackAllocator allocator ) {
			AllocatorListElement result = null;
			for( int i = 0; result == null && i < allocators.size(); i++ ) {
				AllocatorListElement elem = ( AllocatorListElement ) allocators.get( i );
				if( elem.allocator.equals( allocator ) ) { // Return the first instance of allocator
					result = elem;
				}
			}
			return result;
		}

		int size() {
			return allocators.size();
		}

		/**
		 * Allocates a new stack from the entry's allocator on every call. The caller stores the
		 * result as a delegate.
		 */
		IBlameStack allocateStackAt( final int index, final BlameStackSnapshotPolicy policy ) {
			Assertion.wilyAssert( false );
			AllocatorListElement elem = ( AllocatorListElement ) allocators.get( index );
			IBlameStack stack = elem.allocator.allocateBlameStack( policy );
			return stack;
		}

		/**
		 * Not synchronized; callers index it using a size they read earlier.
		 */
		public AllocatorListElement getElementAt( int i ) {
			return ( AllocatorListElement ) allocators.get(i);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// nested static class
	//
	// ////////////////////////////////////////////////////////////////////////
	private static class ComponentTracerThreadLocal {
		/**
		 * Copied from the tracer when this holder is created. While it is null, update fails and
		 * the thread gets a NullBlameStack.
		 */
		private IBlameStackAllocator defaultAllocator;
		/**
		 * The delegate built by the default allocator. It also serves as the thread stack when the
		 * list has no allocators.
		 */
		private IBlameStack defaultStack;
		private CompoundBlameStack compoundStack;
		/**
		 * The stack handed out to callers. It is kept across teardowns and replaced only by the
		 * next creating lookup.
		 */
		private IBlameStack currentThreadStack;

		/**
		 * The time of this thread's last build. Comparing it with the list stamps decides between
		 * no rebuild, a partial rebuild and a full rebuild.
		 */
		private long timestamp;
		/**
		 * True whenever the last full rebuild found at least one allocator, including when the
		 * default allocator is the only one.
		 */
		private boolean hasCompoundDelegates;
		/**
		 * Starts out true, so the first creating lookup builds a stack.
		 */
		private boolean hasTorndown;

		ComponentTracerThreadLocal( IBlameStackAllocator defaultAllocator ) {
			this.defaultAllocator = defaultAllocator;
			timestamp = -1;
			currentThreadStack = null;
			hasTorndown = true;
		}


		public void teardownStacks() {
			hasTorndown = true;
		}

		void setDefaultAllocator( IBlameStackAllocator defaultAllocator ) {
			this.defaultAllocator = defaultAllocator;
		}

		/**
		 * Returns false only when there is no default allocator. Worked example: list stamped at
		 * 1000 and thread at -1 gives a full rebuild. If allocator 1 then changes at 1500, the
		 * thread at 1000 sees 1000 < 1500 but not 1000 < 1000, so only delegate 1 is reallocated.
		 */
		private boolean update( TimestampedAllocatorList timestampedAllocatorList, BlameStackSnapshotPolicy policy ) {
			boolean result = false;
			if( defaultAllocator != null ) {
				result = true;
				boolean hasUpdated = false;
				if( hasAnyAllocatorChanged( timestampedAllocatorList ) ) {
					// A size change makes per-index updates unreliable, because indices may have
					// shifted. So the whole compound stack is rebuilt.
					if( hasAllocatorListSizeChanged( timestampedAllocatorList ) ) {
						updateFullBlameStack( timestampedAllocatorList, policy );
						hasUpdated = true;
					}
					else {
						int allocatorListSize = timestampedAllocatorList.size();
						for( int i = 0; i < allocatorListSize; i++ ) {
							AllocatorListElement elem = timestampedAllocatorList.getElementAt(i);
							// Only entries stamped after this thread's last build get a new
							// delegate. The others keep their existing stacks.
							if( timestamp < elem.timestamp ) {
								IBlameStack newlyAllocatedStack = timestampedAllocatorList.allocateStackAt(i, policy);	
								updateDelegateStackAt(i, newlyAllocatedStack);
								// When the changed allocator is the default one, the new stack
								// also becomes the compound stack's default delegate.
								if( elem.allocator.equals( defaultAllocator ) ) {
									defaultStack = newlyAllocatedStack;
									compoundStack.setDefaultDelegate( defaultStack );
								}
								hasUpdated = true;
							}
						}
					}
				}
				// The thread is re-stamped only when it actually rebuilt something, so changes
				// that did not apply do not advance its view.
				if( hasUpdated ) {
					timestamp = MasterClock.currentTimeMillis();
				}
			}
			return result;
		}

		private void updateDelegateStackAt( int i, IBlameStack newlyAllocatedStack) {
			compoundStack.setDelegateAt(i, newlyAllocatedStack);
		}

		private boolean hasAllocatorListSizeChanged( TimestampedAllocatorList timestampedAllocatorList ) {
			return timestamp < timestampedAllocatorList.listSizeTimestamp;
		}

		private boolean hasAnyAllocatorChanged( TimestampedAllocatorList timestampedAllocatorList ) {
			return timestamp < timestampedAllocatorList.allocatorChangeTimestamp;
		}

		/**
		 * The thread stamp is set to the list-size stamp here, and update then moves it to the
		 * current time.
		 */
		private boolean updateFullBlameStack( TimestampedAllocatorList timestampedAllocatorList,
				BlameStackSnapshotPolicy policy ) {
			boolean result = false;
			hasCompoundDelegates = false;
			if( defaultAllocator != null ) {
				result = true;
				timestamp = timestampedAllocatorList.listSizeTimestamp;
				// The compound stack is reused across rebuilds. Only its delegates are replaced.
				if( compoundStack == null ) {
					compoundStack = new CompoundBlameStack();
				}
				else {
					compoundStack.clearDelegates();
				}
				// Delegate i comes from allocator i, which keeps indices aligned for the partial
				// updates done later.
				for( int i = 0; i < timestampedAllocatorList.size(); ++i ) {
					IBlameStack stack = timestampedAllocatorList.allocateStackAt( i, policy );
					compoundStack.addDelegate( stack );

					AllocatorListElement elem = timestampedAllocatorList.getElementAt( i );
					if( elem.allocator.equals( defaultAllocator ) ) {
						defaultStack = stack;
						compoundStack.setDefaultDelegate( defaultStack );
					}
					// Set inside the loop, so an empty allocator list leaves it false, and the
					// thread then uses defaultStack on its own.
					hasCompoundDelegates = true;
				}
			}
			return result;
		}


		/**
		 * Rebuilds only after a teardown and only when creation is allowed. Every other call
		 * returns the cached stack, which may be null before the first build.
		 */
		IBlameStack getThreadStack(TimestampedAllocatorList timestampedAllocatorList, BlameStackSnapshotPolicy policy,
				boolean createIfNecessary) {
			if( hasTorndown  &&  createIfNecessary ) {  // Ie, no trace running, needs a new stack
				
				if (update( timestampedAllocatorList, policy )) { 	
					// With one or more allocators the compound stack is returned. The default
					// stack on its own is returned only when the list was empty.
					if (!hasCompoundDelegates) { 
						currentThreadStack = defaultStack;
					} else {
						currentThreadStack = compoundStack;
					}
					
				} else {
					// Without a default allocator the thread gets the NullBlameStack instance
					// rather than null, so callers can still invoke stack methods.
					currentThreadStack = NullBlameStack.getInstance();
					hasCompoundDelegates = false;
					defaultStack = currentThreadStack;
				}	
				
				// Cleared so that further creating calls reuse this stack until the next teardown.
				hasTorndown = false;
			}
			
			return currentThreadStack;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// nested class
	//
	// ////////////////////////////////////////////////////////////////////////
	private static class AllocatorListElement {
		/**
		 * Compared with equals, both when removing entries and when looking them up.
		 */
		IBlameStackAllocator allocator;
		/**
		 * Updated whenever its allocator reports a change, and compared with each thread's
		 * last-build time.
		 */
		long timestamp;

		AllocatorListElement( IBlameStackAllocator allocator, long timestamp ) {
			this.allocator = allocator;
			setTimestamp( timestamp );
		}

		void setTimestamp( long timestamp ) {
			this.timestamp = timestamp;
		}
	}

	/**
	 * Uses the creating lookup, so asking this question on a thread with no stack starts one.
	 */
	public final boolean peekLastMapComponentWasMe( final IStackType stackType, final String component ) {
		return peekLastMapComponentWasMe( getCurrentThreadStack( true ), stackType, component );
	}
	
	public final boolean peekLastMapComponentWasMe( final IBlameStack stack, final IStackType stackType, 
			final String component ) {
		// Any stack that is not an IAppMapStack answers false.
		if( stack != null && stack instanceof IAppMapStack ) {
			IAppMapStack appMapStack = ( IAppMapStack ) stack;
			return appMapStack.peekLastMapComponentWasMe( stackType, component );
		}
		
		return false;
	}

	/**
	 * All four sampling methods forward to the shared helper, which holds the sampling state.
	 */
	public final boolean getSamplingSkipFlag(final IBlameStack stack) {
		return fSamplingHelper.getSamplingSkipFlag(stack);
	}

	public final boolean checkSamplingCounter() {
		return fSamplingHelper.checkSamplingCounter();
	}

	public final void setSamplingSkipFlag(final IBlameStack stack,final boolean b) {
		fSamplingHelper.setSamplingSkipFlag(stack, b);
	}

	public final boolean setSamplingTracer(final InvocationData data,final int tracerIndex) {
		return fSamplingHelper.setSamplingTracer(data, tracerIndex);
	}

	/**
	 * Passes the call straight to the stack. Unlike the map-component removals, it does no null
	 * check and no emptiness teardown.
	 */
	public void popMapComponent(IBlameStack stack, IStackType stackType, String component) {
		stack.popMapComponent(stackType, component);
	}

	/**
	 * Fixed when the tracer is constructed. It decides lazy versus eager holder creation and
	 * whether teardown clears the cross-process cache.
	 */
	public final boolean isAgentOldMode() {
		return fAgentOldMode;
	}

	
	/**
	 * Replaces the provider for every tracer in the JVM, because the field is static.
	 */
	public static void setDefaultBoundaryBlameStackHelperProvider( IBoundaryBlameStackHelperProvider defaultProvider ) {
		ComponentTracer.defaultProvider = defaultProvider;
	}

	/**
	 * Returns the null-object provider set in the static initializer until a caller replaces it.
	 */
	public static IBoundaryBlameStackHelperProvider getDefaultBoundaryBlameStackHelperProvider() {
		return defaultProvider;
	}

}
