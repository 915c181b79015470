/*
 * Tracks a front boundary (head) and an end boundary (backend) for one blame stack, using the
 * calling thread's helper to learn the first boundaries and to signal each change. Pushes and pops
 * go to the superclass stack. While in the backend, each push is counted in fComponentsPastTail so
 * that a pop can tell when the backend itself is left. Boundary errors go to per-interval error
 * accumulators created on first use, for the head plus its propagate-error nodes or for the
 * backend, unless that boundary is vetoed. Teardown runs initialize again, so the stack re-reads
 * the helper's state.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.AgentEventReceiver;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBoundaryBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IEventReceiver;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BoundaryBlameStack extends BlameStackFeatureBlameStack implements IBoundaryBlameStack, IBlameStack {
	private String fHeadNode;
	private String fVetoedFrontend;
	/**
	 * Earlier heads and components flagged for propagation; when an error is counted at the head,
	 * each of these gets an incident too.
	 */
	private List fPropagateErrorNodes;
	private String fBackend;
	private String fVetoedBackend;
	private String fTailNodeName;
	/**
	 * When set, element 0 is the replaced component and element 1 the default backend name, and
	 * setEndBoundary may override that backend later.
	 */
	private String[] fDefaultBackendData;
	/**
	 * Pushes made while in the backend that have not yet been popped.
	 */
	private int fComponentsPastTail;
	private ILongIntervalCounterDataAccumulator fHeadErrorAccumulator;
	private Map fPropagatedErrorAccumulators;
	private ILongIntervalCounterDataAccumulator fTailErrorAccumulator;
	/**
	 * Set when a pop arrives with no counted pushes past the tail while a backend is known; it
	 * lets setEndBoundary and setDefaultBackendComponent replace the backend.
	 */
	private boolean fUnsetTail;
	private boolean fInBackend;
	private IBoundaryBlameStackHelper fHelper;
	
	/**
	 * Appended to a component name to form its error metric, e.g. "Web" gives "Web:Errors Per
	 * Interval".
	 */
	private static final String kErrorsMetricSuffix = ":Errors Per Interval";
	
	public BoundaryBlameStack(List featureFactories) {
		this(featureFactories, AgentEventReceiver.INSTANCE);
	}
	
	public BoundaryBlameStack(List featureFactories, IEventReceiver receiver) {
		super(featureFactories, receiver);
		initialize();
	}
	
	/**
	 * The helper is linked back to this stack. The vetoes start equal to the helper's first
	 * frontend and backend, so errors are not charged to those boundaries until a boundary changes
	 * or a veto is removed.
	 */
	private void initialize() {
		fHelper = ComponentTracer.getDefaultBoundaryBlameStackHelperProvider().getCurrentThreadHelper();
		fHelper.setBoundaryBlameStack(this);
		
		fHeadNode = fHelper.getFrontend();
		fVetoedFrontend = this.fHeadNode;
		fPropagateErrorNodes = new ArrayList();
		fBackend = fHelper.getBackend();
		fVetoedBackend = fBackend;
		fTailNodeName = null;
		fDefaultBackendData = null;
		fComponentsPastTail = 0;
		fUnsetTail = false;
		fInBackend = fHelper.isInBackend();
		fHeadErrorAccumulator = null;
		fTailErrorAccumulator = null;
		fPropagatedErrorAccumulators = new HashMap();
	}
	
	/**
	 * A push is counted only while in the backend, so that later pops can be matched to it.
	 */
	private void ensureBounds(String component) {
		if (fInBackend) {
			fComponentsPastTail++;
		} 
	}
	
	/**
	 * If the agent is unavailable, the error is reported and null is returned, and callers then
	 * skip that metric.
	 */
	private ILongIntervalCounterDataAccumulator getAccumulator(String name) {
		try {
			ILongIntervalCounterDataAccumulator accumulator = AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
			return accumulator;
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("Help, I've fallen and I can't get up!", e);
			return null;
		}		
	}

	/**
	 * Example: with head "Web" and backend "DB", this returns "Web" outside the backend and "DB"
	 * inside it; with no head it returns the backend, or null when that is unset too.
	 */
	public String getBoundaryComponent() {
		synchronized (getLock()) {
			String result = null;
			
			if (fHeadNode != null) {
				if (!fInBackend) {
					result = fHeadNode;
				} else {
					result = fBackend;
				}
			} else {
				if (fBackend != null) {
					result  = fBackend;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Like getBoundaryComponent, but returns null when the chosen boundary equals its current
	 * veto, so no error is charged.
	 */
	private String getBoundaryComponentForErrorsWithVetoes() {
		synchronized (getLock()) {
			String result = null;
			
			if (fHeadNode != null) {
				if (!fInBackend) {
					result = fHeadNode.equals(fVetoedFrontend) ? null : fHeadNode;
				} else {
					result = fBackend.equals(fVetoedBackend) ? null : fBackend;
				}
			} else {
				if (fBackend != null) {
					result = fBackend.equals(fVetoedBackend) ? null : fBackend;
				}
			}
			
			return result;
		}
	}

	public String[] getDefaultBackendData() {
		synchronized (getLock()) {
			return fDefaultBackendData;
		}
	}
	
	public BlameStackSnapshot getDefaultBackendSnapshot() {
		synchronized (getLock()) {
			
			BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;
			
			if (fHeadNode != null) {
				// The head is layered on the empty snapshot; with no head, the empty snapshot is
				// returned.
				snap = BlameStackSnapshot.getBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot, fHeadNode);
			}
			
			return snap;
		}
	}	
	
	public String getHeadComponentName() {
		synchronized (getLock()) {
			return fHeadNode;
		}
	}
	
	public void IBlameStack_addComponent(String component) {
		synchronized (getLock()) {
			ensureBounds(component);
			
			push(component);
		}
	}
	
	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
		synchronized (getLock()) {
			ensureBounds(component);
			
			BlameStackFeatureStackEntry newStackEntry = push(component);
			newStackEntry.decorate(callback);
		}
	}
	
	public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
		synchronized (getLock()) {
			ensureBounds(component);
			
			BlameStackFeatureStackEntry newStackEntry = push(component);
			newStackEntry.decorate(paramName, paramValue);
		}
	}
	
	/**
	 * Only a request naming the backend gets a non-empty result, a snapshot of the head, so
	 * backend activity is blamed on the front boundary.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
		synchronized (getLock()) {
			BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;
			if (component != null && fBackend != null && component.equals(fBackend)) {
				if (fHeadNode != null) {
					snap = BlameStackSnapshot.getBlameStackSnapshot(fHeadNode);
				}
			}		
			
			return snap;
		}
	}
	
	public void IBlameStack_removeComponent(String component) {
		synchronized (getLock()) {
			if (component == null) {
				return;
			}
			
			// A pop that matches a counted push past the tail decrements the count, and leaving
			// the backend is signalled only when the popped component is the backend itself.
			if (fComponentsPastTail > 0) {
				fComponentsPastTail--;
				if (fInBackend && component.equals(fBackend)) {
					fInBackend = false;
					fHelper.signalBackendPopped(fBackend);
				}
			} else if (fComponentsPastTail == 0) {
				// there's one in BB that we didn't know about; it's ours now
				if (fBackend != null) {
					fUnsetTail = true;
					fInBackend = false;
					fHelper.signalBackendPopped(fBackend);
				}
			} 
			
			// Popping the head clears the front boundary before the entry itself is popped.
			if (component.equals(fHeadNode)) {
				fHeadNode = null;
				fHelper.signalFrontendPopped(component);
			}
			
			pop();
		}
	}
	
	public void IBlameStack_tearDown() {
		// The superclass clears the stack first, then initialize resets all boundary state from
		// the current thread's helper.
		super.IBlameStack_tearDown();
		initialize();
	}
	
	/**
	 * When increment is true, one incident is added; when false, the metric is only forced to
	 * exist. The result is true once the head or backend accumulator was used. Example: head
	 * "Web", propagate list ["Portal"], increment true: "Web:Errors Per Interval" and
	 * "Portal:Errors Per Interval" each gain one incident.
	 */
	public boolean incrementOrInstantiateBoundaryError(boolean increment) {
		synchronized (getLock()) {
			boolean result = false;
			
			String boundaryComponent = this.getBoundaryComponentForErrorsWithVetoes();
	
			if (boundaryComponent != null) {
				if (boundaryComponent.equals(fHeadNode)) {
					if (fHeadErrorAccumulator == null) {
						String metricName = new StringBuffer().append(fHeadNode).append(kErrorsMetricSuffix).toString();
						fHeadErrorAccumulator = getAccumulator(metricName);
						if (fHeadErrorAccumulator == null) {
							return result;
						}
					}
					
					if (increment) {
						fHeadErrorAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();		
					} else {
						fHeadErrorAccumulator.forceMetricToExist(IBlameStack_getSnapshot(fHeadNode));
					}
					
					for (Iterator i = fPropagateErrorNodes.iterator(); i.hasNext();) {
						String markedFrontEndNode = (String)i.next();
	
						ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator)fPropagatedErrorAccumulators.get(markedFrontEndNode);
	
						if (accumulator == null) {
							String metricName = new StringBuffer().append(markedFrontEndNode).append(kErrorsMetricSuffix).toString();
							accumulator = getAccumulator(metricName);
							if (accumulator == null) {
								// A propagated node whose accumulator cannot be obtained is
								// skipped, and the rest are still counted.
								continue;
							}
						}
	
						if (increment) {
							accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
						} else {
							accumulator.forceMetricToExist(IBlameStack_getSnapshot(markedFrontEndNode));
						}
					}
	
					result = true;
				} else if (boundaryComponent.equals(fBackend)) {
					if (fTailErrorAccumulator == null) {
						String metricName = new StringBuffer().append(fBackend).append(":").append("Errors Per Interval").toString();
	
						fTailErrorAccumulator = getAccumulator(metricName);
						if (fTailErrorAccumulator == null) {
							return result;
						}
					}
					
					if (increment) {
						// The backend incident is recorded with the snapshot naming the head as
						// the party to blame.
						fTailErrorAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(IBlameStack_getSnapshot(fBackend));
					} else {
						fTailErrorAccumulator.forceMetricToExist(IBlameStack_getSnapshot(fBackend));
					}
	
					result = true;
				}
			}
				
			return result;
		}
	}
	
	private void informFeaturesOfBackend(String backendName) {
		// Every feature learns the new end boundary before the helper is signalled.
		for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
			IBlameStackFeature feature = features[atFeature];
			feature.setEndBoundary(backendName);
		}	
		
		fHelper.signalNewBackend(backendName);
	}
	
	public boolean noteBoundaryError() {
		return incrementOrInstantiateBoundaryError(true);
	}
	
	/**
	 * A default backend is recorded only when the stack is non-empty and either no backend is
	 * known or one was released by an unmatched pop; setEndBoundary then treats that name as
	 * replaceable.
	 */
	public void setDefaultBackendComponent(String componentToReplace, String backendName) {
		synchronized (getLock()) {
			if (!IBlameStack_isEmpty()) {
				if (fBackend == null || fUnsetTail) {
					String currentComponent = componentToReplace;
					fDefaultBackendData = new String[2];
					fDefaultBackendData[0] = currentComponent;
					fDefaultBackendData[1] = backendName;
					setEndBoundary(backendName);
					fUnsetTail = false;
				} 
			}
		}
	}
	
	/**
	 * Repeats the tail bookkeeping of IBlameStack_removeComponent without popping the stack.
	 */
	public void unsetEndBoundary(String component) {
		if (fComponentsPastTail > 0) {
			fComponentsPastTail--;
			if (fInBackend && component.equals(fBackend)) {
				fInBackend = false;
				fHelper.signalBackendPopped(fBackend);
			}
		} else if (fComponentsPastTail == 0) {
			// there's one in BB that we didn't know about; it's ours now
			if (fBackend != null) {
				fUnsetTail = true;
				fInBackend = false;
				fHelper.signalBackendPopped(fBackend);
			}
		} 
	}

	public void unsetFrontBoundary(String component) {
		if (component.equals(fHeadNode)) {
			fHeadNode = null;
			fHelper.signalFrontendPopped(component);
		}
	}

	/**
	 * fInBackend becomes true on every call, but the name changes only when no backend is set, the
	 * current one is the recorded default, or fUnsetTail is set. Clearing fTailErrorAccumulator
	 * makes the next error create a metric under the new name.
	 */
	public void setEndBoundary(String component) {
		synchronized (getLock()) {
			fInBackend = true;
			boolean isDefaultBackend = fBackend != null &&
					fDefaultBackendData != null &&
					fBackend.equals(fDefaultBackendData[1]);
			boolean canSet = fBackend == null || isDefaultBackend;
			
			if (canSet || fUnsetTail) {
				fBackend = component;
				fTailNodeName = fBackend;
				fTailErrorAccumulator = null;
				informFeaturesOfBackend(fTailNodeName);
				fUnsetTail = false;
			}
		}		
	}

	/**
	 * The old head joins the propagate list, so with heads "A" then "B", errors at "B" are also
	 * counted for "A". Features learn of the change before the helper does.
	 */
	public void setFrontBoundary(String component) {
		synchronized (getLock()) {
			if (fHeadNode != null) {
				fPropagateErrorNodes.add(fHeadNode);
			}
			
			fHeadNode = component;
			fHeadErrorAccumulator = null;
			
			for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
				IBlameStackFeature feature = features[atFeature];
				feature.setFrontBoundary(component);
			}
			
			fHelper.signalNewFrontend(fHeadNode);
		}
	}

	/**
	 * The kMetricPropagateError bit adds the component to the list once or removes it, and the
	 * same flag is passed to every feature that implements IBoundaryBlameStackFeature.
	 */
	public void setComponentMetricPropagateFlag(String component, int flag) {
		if ((flag & IBoundaryBlameStack.kMetricPropagateError) != 0) {
			if (!fPropagateErrorNodes.contains(component)) {
				fPropagateErrorNodes.add(component);
			}
		} else {
			if (fPropagateErrorNodes.contains(component)) {
				fPropagateErrorNodes.remove(component);
			}
		}
	
		for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
			IBlameStackFeature feature = features[atFeature];
			if (feature instanceof IBoundaryBlameStackFeature) {
				((IBoundaryBlameStackFeature)feature).setComponentMetricPropagateFlag(component, flag);	
			}
		}
	}
	
	public boolean hasFrontBoundary() {
		synchronized (getLock()) {
			return fHeadNode != null;
		}
	}	

	public String toString() {
		return new StringBuffer().append("[BoundaryBlameStack: head=").append(fHeadNode).append(", tail=").append(fBackend).append("]").toString();
	}

	/**
	 * Each veto holds a single name, so a new call replaces the previous one.
	 */
	public void addVetoedBackendInErrors(String backend) {
		fVetoedBackend = backend;
	}

	public void addVetoedFrontendInErrors(String frontend) {
		fVetoedFrontend = frontend;
	}

	public void removeVetoedBackendInErrors() {
		fVetoedBackend = null;
	}

	public void removeVetoedFrontendInErrors() {
		fVetoedFrontend = null;
	}
}
