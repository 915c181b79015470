/*
 * Null-object IBlameStack: every add, remove and boundary call does nothing, and every query
 * returns an empty, false or null answer, so it can stand wherever a real stack is expected. It
 * keeps no state, so the one instance from getInstance serves all callers.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.HashMap;

/**
 * A Null object implementation of IBlameStack.
 *
 */
public final class NullBlameStack implements IBlameStack {
    /**
     * Stateless, so a single instance is shared.
     */
    private final static NullBlameStack sInstance = new NullBlameStack();

    public static NullBlameStack getInstance() {
        return sInstance;
    }

    public void IBlameStack_addComponent(String component) {
    }

    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
    }

    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
    }

    public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
    }

    public void IBlameStack_removeComponent(String component) {
    }

    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        // Returns the same shared empty snapshot whatever component is asked for.
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public boolean IBlameStack_isEmpty() {
        // Reports empty, so CompoundBlameStack's check that all delegates are empty is not changed
        // by a null delegate.
        return true;
    }

    public void IBlameStack_tearDown() {
    }

    public void setEndBoundary(String component) {
    }

    public void setFrontBoundary(String component) {
    }

    public boolean hasFrontBoundary() {
        return false;
    }

    public boolean noteBoundaryError() {
        return false;
    }

    /**
     * Returning null lets CompoundBlameStack.getDefaultBackendData move on to the next delegate.
     */
    public String[] getDefaultBackendData(){return null;}
    public void setDefaultBackendComponent(String componentToReplace, String backendComponent){}
    public BlameStackSnapshot getDefaultBackendSnapshot(){
        // This is the constant CompoundBlameStack.getDefaultBackendSnapshot compares against by
        // identity, so a null delegate never ends that search.
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public void addRootParameter(String key, String value){}

    public void endBoundaryPopped(String component){}
    public void frontBoundaryPopped(String component){}

    public void addMapComponent(IStackType type, String component){}
    public void removeMapComponent(IStackType type, String component){}

    public boolean getHeadFilteringStatus(){return false;}
    public boolean shouldCurrentTraceBePropagated(){return false;}

    public void addMapComponent(IStackType type, String component, String paramName, String paramValue) {}

    public void addMapComponent(IStackType type, String component, HashMap params) {}

    /**
     * Returns null; string concatenation, as in CompoundBlameStack.toString, turns it into the
     * text null.
     */
    public String toString(){return null;}

    public void popMapComponent(IStackType stackType, String component) {
    }
}
