package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.HashMap;

/**
 * An interface to a BlameStack which is maintained by a managed Thread in order to track percolation of
 * metric calculations exceptions up the call stack.
 */
public interface IBlameStack {
    /**
     * Index of the component name in the array returned by getDefaultBackendData.
     */
    public static final int kDefaultBackendComponentNameIndex = 0;
    /**
     * Index of the backend name in that array; both indexes fit an array of
     * kDefaultBackendDataArraySize, which is 2.
     */
    public static final int kDefaultBackendNameIndex = 1;
    public static final int kDefaultBackendDataArraySize = 2;

    public void IBlameStack_addComponent(String component);
    public void IBlameStack_addComponent(String component, String paramName, String paramValue);
    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback);
    public void IBlameStack_addExtraParameter(String paramName, String paramValue);
    public void IBlameStack_removeComponent(String component);
    public BlameStackSnapshot IBlameStack_getSnapshot (String workObject);
    public boolean IBlameStack_isEmpty();
    public void IBlameStack_tearDown() ;
    public void setEndBoundary(String component);
    public void setFrontBoundary(String component);
    public boolean hasFrontBoundary() ;

    public void endBoundaryPopped(String component);
    public void frontBoundaryPopped(String component);

    public void addMapComponent(IStackType type, String component);
    public void addMapComponent(IStackType type, String component, String paramName,String paramValue);
    public void addMapComponent(IStackType type, String component, HashMap params);
    public void removeMapComponent(IStackType type, String component);
    public void popMapComponent(IStackType type, String component);

    /**
     * Note that the boundary is in error
     * @return boolean true if this BlameStack has a boundary AND should propagate error conditions to its boundary
     */
    public boolean noteBoundaryError();

    public String[] getDefaultBackendData();
    public void setDefaultBackendComponent(String componentToReplace, String backendComponent);
    public BlameStackSnapshot getDefaultBackendSnapshot();

    public void addRootParameter(String key, String value);

    public boolean getHeadFilteringStatus();
    public boolean shouldCurrentTraceBePropagated();
}
