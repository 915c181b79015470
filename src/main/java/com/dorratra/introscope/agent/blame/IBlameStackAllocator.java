/*
 * Creates IBlameStack instances for a given snapshot policy and registers listeners for allocator
 * changes.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public interface IBlameStackAllocator {
    public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy blameStackSnapshotPolicy);
    public void addAllocatorChangeListener(IAllocatorChangeListener listener);
}
