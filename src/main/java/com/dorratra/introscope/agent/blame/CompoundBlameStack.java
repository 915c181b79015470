/*
 * Fans blame-stack calls out to an ordered, growable array of delegate stacks. Plain IBlameStack
 * calls go to every delegate in insertion order. Boolean queries combine the delegates' answers:
 * isEmpty needs all delegates empty, while the boundary and filtering checks need any one to say
 * true. Data lookups take the first delegate with a non-empty answer. Snapshots come only from the
 * default delegate, which the one-argument constructor also puts in slot 0. Map removal with
 * callbacks, map peeking and metric flags reach only delegates that implement the matching
 * interface, and the sampling skip flag is held here without being forwarded.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

/**
 * A CompoundBlameStack forwards calls to its delegate BlameStacks.
 * Snapshots are taken from the default BlameStack only.
 */
public final class CompoundBlameStack implements IBoundaryBlameStack, IBlameStack, IAppMapStack, ISamplingStack {
    /**
     * Source of IBlameStack_getSnapshot results. Neither reinitialize nor clearDelegates resets
     * it, so it is set independently of the delegate array and must be re-added if it should also
     * receive forwarded calls.
     */
    private IBlameStack fDefaultBlameStack;
    /**
     * Slots 0 to fDelegateIndex-1 hold the active delegates; slots at or above that index hold
     * null and no loop reads them.
     */
    private IBlameStack[] fDelegates;
    /**
     * Number of active delegates, which is also the next free slot.
     */
    private int fDelegateIndex;

    /**
     * Growth step for the delegate array, so capacity goes 3, 6, 9 and so on.
     */
    private static final int kDelegateChunkSize = 3;

    /**
     * Puts the default stack in slot 0, so it both serves snapshots and receives every forwarded
     * call.
     */
    public CompoundBlameStack(IBlameStack defaultBlameStack) {
        this();
        setDefaultDelegate(defaultBlameStack);
        addDelegate(fDefaultBlameStack);
    }

    /**
     * Leaves no default delegate; setDefaultDelegate must be called before
     * IBlameStack_getSnapshot, which dereferences it.
     */
    public CompoundBlameStack() {
        reinitialize();
    }

    /**
     * Drops all delegates and starts over with a fresh three-slot array and a cleared sampling
     * flag, keeping fDefaultBlameStack. On first construction the array is still null but
     * fDelegateIndex is 0, so the clearDelegates loop touches nothing.
     */
    public void reinitialize() {
        clearDelegates();
        fDelegates = new IBlameStack[kDelegateChunkSize];
        fSamplingkSkipFlag = false;
    }

    /**
     * Appends at fDelegateIndex. Every forwarding loop dereferences each active slot, so the
     * delegate must be non-null.
     */
    public void addDelegate(IBlameStack delegate) {
        // When the array is full it grows by kDelegateChunkSize and is copied: adding a fourth
        // delegate to a full 3-slot array yields 6 slots, with the new delegate at index 3.
        if (fDelegateIndex == fDelegates.length) {
            int oldSize = fDelegates.length;
            int newSize = oldSize + kDelegateChunkSize;
            IBlameStack [] newDelegatesArray = new IBlameStack[newSize];
            System.arraycopy(fDelegates, 0, newDelegatesArray, 0, oldSize);
            fDelegates = newDelegatesArray;
        }

        fDelegates[fDelegateIndex++] = delegate;
    }

    /**
     * Nulls the used slots so the array no longer holds the released delegates, then resets the
     * count; the array's capacity is kept.
     */
    public void clearDelegates() {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i] = null;
        fDelegateIndex = 0;
    }

    public void setDefaultDelegate(IBlameStack defaultBlameStack) {
        fDefaultBlameStack = defaultBlameStack;
    }

    /**
     * Remove any existing delegate at <code>index</code> and add <code>newDelegate</code> as the new delegate at <code>index</code>.
     * No delegates will be shifted, and no new delegates will be added to the CompoundBlameStack set of delegates.
     * @param index
     * @param newDelegate
     */
    public void setDelegateAt(int index, IBlameStack newDelegate) {
        // Only an existing slot may be replaced, and the count is unchanged. A negative index
        // fails with ArrayIndexOutOfBoundsException.
        Assertion.wilyAssert(index < fDelegateIndex);
        fDelegates[index] = newDelegate;
    }

    public void IBlameStack_addComponent(String component) {
        for (int i = 0; i < fDelegateIndex; i++) {
            fDelegates[i].IBlameStack_addComponent(component);
        }
    }

    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
        for (int i = 0; i < fDelegateIndex; i++) {
            fDelegates[i].IBlameStack_addComponent(component, paramName, paramValue);
        }
    }

    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
        for (int i = 0; i < fDelegateIndex; i++) {
            fDelegates[i].IBlameStack_addComponent(component, callback);
        }
    }

    public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
        for (int i = 0; i < fDelegateIndex; i++) {
            fDelegates[i].IBlameStack_addExtraParameter(paramName, paramValue);
        }
    }

    public void IBlameStack_removeComponent(String component) {
        for (int i = 0; i < fDelegateIndex; i++) {
            fDelegates[i].IBlameStack_removeComponent(component);
        }
    }

    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        // Unlike the other calls this is not fanned out: only the default delegate answers, even
        // when other delegates hold components.
        return fDefaultBlameStack.IBlameStack_getSnapshot(component);
    }

    public boolean IBlameStack_isEmpty() {
        // Starts true so that a compound with no delegates reports empty. The non-short-circuit &=
        // still queries every delegate.
        boolean result = true;
        for (int i = 0; i < fDelegateIndex; i++)
            result &=fDelegates[i].IBlameStack_isEmpty();
        return result;
    }

    public void IBlameStack_tearDown() {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].IBlameStack_tearDown();
    }

    public void setEndBoundary(String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].setEndBoundary(component);
    }

    public void setFrontBoundary(String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].setFrontBoundary(component);
    }

    public boolean hasFrontBoundary() {
        // Returns true as soon as any delegate has a front boundary, and later delegates are not
        // asked; with no delegates the answer is false.
        for (int i = 0; i < fDelegateIndex; i++) {
            if ( fDelegates[i].hasFrontBoundary() == true) {
                return true;
            }
        }
        return false;
    }

    public boolean noteBoundaryError() {
        boolean result = false;
        for (int i = 0; i < fDelegateIndex; i++) {
            // Each delegate's noteBoundaryError runs before the OR, so every delegate records the
            // error even after an earlier one has returned true.
            boolean delegateResult = fDelegates[i].noteBoundaryError();
            result = result || delegateResult;
        }
        return result;
    }

    public String[] getDefaultBackendData() {
        String[] result = null;
        // Returns the first non-null array in delegate order, or null when no delegate has one.
        for (int i = 0; result == null && i < fDelegateIndex; i++)
            result = fDelegates[i].getDefaultBackendData();
        return result;
    }

    public void setDefaultBackendComponent(String componentToReplace, String backendComponent) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].setDefaultBackendComponent(componentToReplace, backendComponent);
    }

    public BlameStackSnapshot getDefaultBackendSnapshot() {
        BlameStackSnapshot result = BlameStackSnapshot.kEmptyBlameStackSnapshot;
        // Compared by identity with the shared empty constant: the first delegate returning a
        // different object wins; otherwise the empty snapshot is returned.
        for (int i = 0; result == BlameStackSnapshot.kEmptyBlameStackSnapshot && i < fDelegateIndex; i++)
            result = fDelegates[i].getDefaultBackendSnapshot();
        return result;
    }

    public void addRootParameter(String key, String value) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].addRootParameter(key, value);
    }

    public void endBoundaryPopped(String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].endBoundaryPopped(component);
    }

    public void frontBoundaryPopped(String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].frontBoundaryPopped(component);
    }

    public void addMapComponent(IStackType type, String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].addMapComponent(type, component);
    }

    public void addMapComponent(IStackType type, String component, String paramName,String paramValue) {
        for(int i =0;i<fDelegateIndex;i++) {
            fDelegates[i].addMapComponent(type,component, paramName, paramValue);
        }
    }

    public void removeMapComponent(IStackType type, String component, IComponentParameterCallback endCallback) {
        // Only IAppMapStack delegates receive this callback variant. Other delegates are skipped
        // and get no removal at all from this call.
        for (int i = 0; i < fDelegateIndex; i++)
            if(fDelegates[i] instanceof IAppMapStack)
                ((IAppMapStack)fDelegates[i]).removeMapComponent(type,component, endCallback);
    }
    
    public void popMapComponent(IStackType type, String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].popMapComponent(type,component);        
    }

    public boolean peekLastMapComponentWasMe(IStackType type, String component) {
        boolean result = false;
        // Returns true from the first app-map delegate that reports the component as its last one.
        // Delegates that are not app-map stacks are ignored, and later delegates are not asked.
        for (int i = 0; i < fDelegateIndex; i++)
            if(fDelegates[i] instanceof IAppMapStack){
                result = result || ((IAppMapStack)fDelegates[i]).peekLastMapComponentWasMe(type,component);
                if (result)
                    return result;
            }
        return result;
    }

    public void removeMapComponent(IStackType type, String component) {
        for (int i = 0; i < fDelegateIndex; i++)
            fDelegates[i].removeMapComponent(type,component);
    }

    public boolean getHeadFilteringStatus() {
        // Filtering is on if any delegate reports it; with no delegates the answer is false.
        for (int i = 0; i < fDelegateIndex; i++)
            if(fDelegates[i].getHeadFilteringStatus())
                return true;
        return false;
    }

    public boolean shouldCurrentTraceBePropagated(){
        // Propagates if any delegate says so, stopping at the first yes.
        for(int i =0;i<fDelegateIndex;i++)
            if(fDelegates[i].shouldCurrentTraceBePropagated())
                return true;
        return false;
    }

    public void addMapComponent(IStackType type, String component, HashMap params) {
        for(int i =0;i<fDelegateIndex;i++) {
            fDelegates[i].addMapComponent(type,component,params);
        }
    }

	public void setComponentMetricPropagateFlag(String component, int flag) {
		for(int i = 0; i < fDelegateIndex; i++){
			// IBlameStack does not extend IBoundaryBlameStack, so the flag reaches only delegates
			// that implement it.
			if (fDelegates[i] instanceof IBoundaryBlameStack) {
				((IBoundaryBlameStack)fDelegates[i]).setComponentMetricPropagateFlag(component, flag);
			}
		}
	}

    public String toString() {
        // The result starts with a space and each delegate adds another space before its text:
        // delegates printing A and B give two spaces, then A, a space and B.
        String res = " ";
        for (int i = 0; i < fDelegateIndex; i++)
            res = res + " "  + fDelegates[i].toString();
        return res;
    }

    /**
     * Kept on the compound itself and never passed to delegates; reinitialize sets it back to
     * false.
     */
    private boolean fSamplingkSkipFlag = false;
    public boolean getSetSamplingSkipFlag(){
        return fSamplingkSkipFlag;
    }
    public void setSetSamplingSkipFlag(boolean flag){
        fSamplingkSkipFlag = flag;
    }

    public void directAddMapComponent(String component, HashMap parameters) {
    }

    public void directRemoveMapComponent(String component, IComponentParameterCallback callback, IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError) {
    }

    public void directAddMapComponent(String component, HashMap parameters, IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError) {
    }

    public void directRemoveMapComponent(String component, IComponentParameterCallback callback) {
    }
}
