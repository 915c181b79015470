/*
 * Callback that receives an IBlameStackAllocator through allocatorChanged;
 * IBlameStackAllocator.addAllocatorChangeListener registers it.
 */
package com.dorratra.introscope.agent.blame;

public interface IAllocatorChangeListener {
    public void allocatorChanged(IBlameStackAllocator allocator);
}
