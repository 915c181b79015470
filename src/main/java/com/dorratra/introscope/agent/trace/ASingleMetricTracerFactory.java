package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/** 
 * The ASingleMetricTracerFactory is a special tracer factory which accumulates all
 * into a single data accumulator. 
 */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory {

	/**
	 * Our reentrancy level, calculated with no-reentrancy as the default.
	 */
	private final ReentrancyLevel fReentrancyLevel;

	/**
	 * Whether this tracer adds its component to the blame stack.
	 */
	private final boolean fUseBlame;
	
	/**
	 * The data accumulator, created once if caching can be used; null otherwise.
	 */
	private final IDataAccumulator fDataAccumulator;
	
	
	public ASingleMetricTracerFactory(
			IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject
		) {
		
		super(agent,parameters,probe,sampleTracedObject);	
		
		// Initialize the variables which are used multiple,
		// multiple times in the process of the tracing.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		// Blame is off by default; it is fixed here, so later calls to useBlame always give the
		// same answer.
		fUseBlame = calculateUseBlame(false);
		// Must come after super, since caching and naming depend on the probe set up there.
		fDataAccumulator = cacheDataAccumulator();
		
	}
	
	
	
	
	/**
	 * We cache the data accumulator if we happen to know that we can.
	 * 
	 * This stores the data accumulator in a variable into the tracer
	 * factory itself.
	 */
	private final IDataAccumulator cacheDataAccumulator () {
		// Stays null when caching cannot be used; accumulators are then made per call through
		// getDataAccumulator.
		IDataAccumulator rval = null;
		if (canUseCaching()) { 
			rval = createDataAccumulator(getFormattedName());
		}
		return rval;
	}
	

	/** 
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}



	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff
	 */
	public boolean ITracerFactory_isShutoff() {
		// Without a cached accumulator the factory never reports itself as shut off.
		return (fDataAccumulator != null) ? fDataAccumulator.IDataAccumulator_isShutOff() : false;		
	}


	/**
	 * @returns true if and only if this metric is blame tracing.
	 */
	protected final boolean useBlame() {
		return fUseBlame;
	}
	
	
	/**
	 * This function adds a blame component to the blame stack
	 * (enabled via the ctor)
	 */
	protected final void addToBlameStackIfEnabled(InvocationData data) {
		if (useBlame()) {
			String blamedComponent = formatParameterizedResource(data);
			// A null resource name means nothing is pushed; the matching remove skips the same
			// case, keeping the stack balanced.
			if (blamedComponent != null) {
				IBlameStack stack = data.getStack(getComponentTracer(),true);
				getComponentTracer().addComponent(stack, blamedComponent,data);
			}
		}
	}



	/**
	 * This function removes a blame component from the blame stack
	 * (enabled via the ctor)
	 */
	protected final void removeFromBlameStackIfEnabled(InvocationData data) {
		if (useBlame()) {
			String blamedComponent = formatParameterizedResource(data);
			if (blamedComponent != null) {
				ComponentTracer componentTracer = getComponentTracer();
				IBlameStack stack = data.getStack(componentTracer,false);
				componentTracer.removeComponent(stack, blamedComponent);
			}
		}
	}



	/**
	 * This function takes a snapshot of the blame stack, then adds the blame
	 * component; returns the empty snapshot if blame is not used
	 */
	protected final BlameStackSnapshot addToBlameStackIfEnabledAndReturnSnapshot(InvocationData data) {
		if (useBlame()) {
			ComponentTracer componentTracer = getComponentTracer();
			IBlameStack stack = data.getStack(componentTracer, false);

			String blamedComponent = formatParameterizedResource(data);
			// The snapshot is taken before the push, so it never includes this component; it is
			// taken even when the resource name is null.
			BlameStackSnapshot snapshot = componentTracer.getSnapshot(stack,blamedComponent);
			
			if (blamedComponent != null) {
				stack = data.getStack(componentTracer,true);
				// Unlike addToBlameStackIfEnabled, the stack fetched just above is not passed
				// here.
				componentTracer.addComponent(blamedComponent,data);
			}

			
			return snapshot;			
		} 		
		else {
			return BlameStackSnapshot.kEmptyBlameStackSnapshot;
		}
	}



	/**
	 * This function removes the blame component, then returns a snapshot of
	 * the blame stack; returns the empty snapshot if blame is not used
	 */
	protected final BlameStackSnapshot removeFromBlameStackIfEnabledAndReturnSnapshot(InvocationData data) {
		if (useBlame()) {
			ComponentTracer componentTracer = getComponentTracer();
			IBlameStack stack = data.getStack(componentTracer,false);
			String blamedComponent = formatParameterizedResource(data);
			if (blamedComponent != null) {
				// Removed before the snapshot, mirroring the add path, so start and finish
				// snapshots describe the same stack.
				componentTracer.removeComponent(stack,blamedComponent);
			}
			return componentTracer.getSnapshot(stack, blamedComponent);
		} else {
			return BlameStackSnapshot.kEmptyBlameStackSnapshot;
		}		
	}	
	
	
	/**
	 * Returns the data accumulator for the parameterized name of this invocation.
	 */
	protected final IDataAccumulator getDataAccumulator(InvocationData data) {
		return getDataAccumulator(formatParameterizedName(data));
	}


	/**
	 * Returns the data accumulator created for the given name.
	 */
	protected final IDataAccumulator getDataAccumulator(String name) {
		// Delegates straight to the subclass on every call, with no caching; the cached field is
		// used only for the shut-off check.
		return createDataAccumulator(name);
	}


	/**
	 * Subclasses must implement this function
	 */	
	protected abstract
	IDataAccumulator createDataAccumulator(String name);
	
}
