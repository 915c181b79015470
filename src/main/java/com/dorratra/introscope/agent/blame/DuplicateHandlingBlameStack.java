/*
 * Keeps its own stack of components in which consecutive pushes of an equal component collapse
 * into one counted element. It forwards to its single delegate only the first push and the final
 * matching remove. Adding calls go through push, which forwards only when it creates a new
 * element; IBlameStack_removeComponent decrements the head count and forwards only when that count
 * reaches zero. Boundary, backend, map and query calls pass straight to the delegate. Only equal
 * components pushed back to back collapse, so pushing A, B, A creates three elements.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

/**
 * A blame stack that collapses consecutive duplicate components before forwarding to its delegate.
 */
public final class DuplicateHandlingBlameStack implements IBoundaryBlameStack, IBlameStack {
    private final IBlameStack fDelegate;
    /**
     * Slots below fComponentStackSize are live; the array starts at 50 slots and doubles when
     * full.
     */
    private DuplicateHandlingStackElement[] fComponentStack;
    private int fComponentStackSize = 0;

    public DuplicateHandlingBlameStack(IBlameStack delegate) {
        Assertion.wilyAssert(false);
        fComponentStack = new DuplicateHandlingStackElement[50];
        fDelegate = delegate;
    }

    private IBlameStack getDelegate() {
        return fDelegate;
    }

    public void IBlameStack_addComponent(String component) {
        // Forwards only when push created a new element, so for two consecutive pushes of A the
        // delegate sees A once.
        if (push(component)) {
            getDelegate().IBlameStack_addComponent(component);
        }
    }

    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
        if (push(component)) {
            getDelegate().IBlameStack_addComponent(component, paramName, paramValue);
        }
    }

    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
        if (push(component)) {
            getDelegate().IBlameStack_addComponent(component, callback);
        }
    }

    public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
        // Extra parameters bypass the duplicate stack and always reach the delegate.
        getDelegate().IBlameStack_addExtraParameter(paramName, paramValue);
    }

    /**
     * Works on the head element regardless of the component passed, which is only handed on to the
     * delegate. With head A counted twice, the first remove drops the count to 1 and forwards
     * nothing; the second drops it to 0, pops the element and forwards. On an empty stack nothing
     * happens.
     */
    public void IBlameStack_removeComponent(String component) {
        Assertion.wilyAssert(false);
        if (componentStackIsNotEmpty()) {
            Assertion.wilyAssert(false);
            if (!fComponentStack[fComponentStackSize-1].checkRemoveDuplicate()) {
                Assertion.wilyAssert(false);
                fComponentStackSize--;
                getDelegate().IBlameStack_removeComponent(component);
            }
        }
    }

    private boolean componentStackIsNotEmpty() {
        return (fComponentStackSize != 0);
    }

    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        return getDelegate().IBlameStack_getSnapshot(component);
    }

    public boolean IBlameStack_isEmpty() {
        return getDelegate().IBlameStack_isEmpty();
    }

    public void IBlameStack_tearDown() {
        // Resets the count after the delegate tears down; old elements stay in the array until
        // later pushes overwrite them.
        getDelegate().IBlameStack_tearDown();
        fComponentStackSize = 0;
    }

    public void setEndBoundary(String component) {
        fDelegate.setEndBoundary(component);
    }

    public void setFrontBoundary(String component) {
        fDelegate.setFrontBoundary(component);
    }

    public boolean hasFrontBoundary() {
        return fDelegate.hasFrontBoundary();
    }

    public boolean noteBoundaryError() {
        return fDelegate.noteBoundaryError();
    }

    /**
     * Add a component to this duplicate handling stack.  If component represents a duplicate component, then <code>false</code> is returned.
     * Otherwise, <code>true</code> is returned.
     * @param component A component to add.  <code>null</code> component values are not allowed.
     * @precondition component != null
     * @return <code>true</code> unless <code>component</code> represents a duplicate of the head component.
     */
    private boolean push(String component) {
        boolean handledDuplicate = false;

        // do a duplicate check if applicable
        if (componentStackIsNotEmpty()) {
            // Only the head is compared, so duplicates are detected only when they arrive back to
            // back.
            DuplicateHandlingStackElement stackElement = fComponentStack[fComponentStackSize - 1];
            // On a match checkDuplicate raises the head's count, and later removes unwind that
            // count one step at a time.
            handledDuplicate = stackElement.checkDuplicate(component);
        }

        // if not a duplicate, then we must add this element
        if (!handledDuplicate) {
            // When the array is full it is doubled before the new element is stored.
            if (fComponentStackSize == fComponentStack.length) {
                fComponentStack = resize(fComponentStack);
            }
            fComponentStack[fComponentStackSize] = new DuplicateHandlingStackElement(component);
            fComponentStackSize++;
        }

        // return whether this is the first non-duplicate
        return !handledDuplicate;
    }

    private DuplicateHandlingStackElement[] resize(DuplicateHandlingStackElement[] componentStack) {
        // Doubles capacity, for example from 50 to 100, and copies every existing element.
        int newSize = fComponentStack.length * 2;
        DuplicateHandlingStackElement[] newStack = new DuplicateHandlingStackElement[newSize];
        System.arraycopy(fComponentStack, 0, newStack, 0, fComponentStack.length);
        return newStack;
    }

    public String toString() {
        return "[DuplicateHandlingBlameStack: delgate=" + fDelegate + "]";
    }

    public IBlameStack debug_getDelegate() {
        return getDelegate();
    }

    /**
     * Helper class for allowing duplicate components on the component stack.
     */
    private final static class DuplicateHandlingStackElement {
        public String fComponent;
        /**
         * Number of consecutive pushes this element stands for, starting at 1.
         */
        public int fCount;

        public DuplicateHandlingStackElement(String component) {
            setNewComponent(component);
        }

        final boolean checkDuplicate(String component) {
            // Calls equals on the stored component, so the head component must be non-null.
            if (getComponent().equals(component)) {
                fCount++;
                return true;
            }
            return false;
        }

        final boolean checkRemoveDuplicate() {
            // Pre-decrements the count: returns true while pushes remain after this remove, and
            // false when the element should be popped.
            return (--fCount) > 0;
        }

        final void setNewComponent(String component) {
            fComponent = component;
            fCount = 1;
        }

        final String getComponent() {
            return fComponent;
        }

        final boolean hasDuplicate() {
            return fCount > 1;
        }
    }

    public String[] getDefaultBackendData(){
        return fDelegate.getDefaultBackendData();
    }
    public void setDefaultBackendComponent(String componentToReplace, String backendComponent){
        fDelegate.setDefaultBackendComponent(componentToReplace, backendComponent);
    }
    public BlameStackSnapshot getDefaultBackendSnapshot(){
        return fDelegate.getDefaultBackendSnapshot();
    }

    public void addRootParameter(String key, String value){
        fDelegate.addRootParameter(key, value);
    }

    public void endBoundaryPopped(String component){
        fDelegate.endBoundaryPopped(component);
    }
    public void frontBoundaryPopped(String component){
        fDelegate.frontBoundaryPopped(component);
    }

    public void addMapComponent(IStackType type, String component){
        fDelegate.addMapComponent(type, component);
    }

    public void popMapComponent(IStackType stackType, String component) {
    }
    public void removeMapComponent(IStackType type, String component){
        fDelegate.removeMapComponent(type, component);
    }

    public boolean getHeadFilteringStatus(){
        return fDelegate.getHeadFilteringStatus();
    }
    
    public boolean shouldCurrentTraceBePropagated(){
        return fDelegate.shouldCurrentTraceBePropagated();
    }

    public void addMapComponent(IStackType type, String component, String paramName, String paramVal){
        fDelegate.addMapComponent(type, component, paramName, paramVal);
    }

    public void addMapComponent(IStackType type, String component, HashMap params){
        fDelegate.addMapComponent(type, component, params);
    }

	public void setComponentMetricPropagateFlag(String component, int flag) {
		// Passed on only when the delegate implements IBoundaryBlameStack.
		if (fDelegate instanceof IBoundaryBlameStack) {
			((IBoundaryBlameStack)fDelegate).setComponentMetricPropagateFlag(component, flag);
		}
	}
}
