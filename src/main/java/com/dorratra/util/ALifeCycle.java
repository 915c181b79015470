package com.dorratra.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Minimal (abstract) <code>ILifeCycle</code> implementation.
 * <p>
 * State values: 0 = started, 1 = starting, 2 = stopping, 3 = stopped, 4 = failed.
 */
public abstract class ALifeCycle implements ILifeCycle {
    /**
     * The lifecycle starts out stopped (3), so a stop() before any start() returns without calling
     * doStop().
     */
    private int fState = 3;
    private final Object fLifeCycleLock = new Object();
    private final List/*<ICloseable>*/ fCloseables = new ArrayList/*<ICloseable>*/();
    
    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#getState()
     */
    public final synchronized int getState() {
        return fState;
    }

    private void closeCloseables() {
        // Runs under the lifecycle lock and is called only from stop(), so no closeable can be
        // added part-way through the loop. If one close() throws, the rest stay open, the list is
        // not cleared, and stop() ends in the failed state.
        synchronized (fLifeCycleLock) {
            for (Iterator iter = fCloseables.iterator(); iter.hasNext();) {
                ICloseable closeable = (ICloseable) iter.next();
                closeable.close();
            }
            fCloseables.clear();
        }
    }

    protected void addCloseable(ICloseable closeable) {
        synchronized (fLifeCycleLock) {
            // A closeable offered while stopping, stopped or failed is closed at once instead of
            // being kept, so nothing outlives stop(). Until start() is first called the state is
            // stopped, so adds made then are closed too.
            if (!isStopped() && !isStopping() && !isFailed()) {
                //We are starting up, running
                fCloseables.add(closeable);
            } else {
                //We are stopping so the add is not allowed
                closeable.close();
            }
        }
    }

    /**
     * Removes by equals(), and only the first match. A closeable that is not tracked is ignored.
     */
    protected synchronized void removeCloseable(ICloseable closeable) {
        synchronized(fLifeCycleLock) {
            fCloseables.remove(closeable);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#getLifeCycleLock()
     */
    public final Object getLifeCycleLock() {
        return fLifeCycleLock;
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#start()
     */
    public final void start() throws Exception {
        // Holding the lifecycle lock during doStart() means the state queries and addCloseable
        // block until start-up finishes.
        synchronized (fLifeCycleLock) {
            fState = 1;
            try {
                doStart();
                fState = 0;
            } finally {
                // Still 1 here only if doStart() threw, because success has already set 0. The
                // exception still propagates after the state becomes failed.
                if (fState == 1) {
                    fState = 4;
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#stop()
     */
    public final void stop() throws Exception {
        synchronized (fLifeCycleLock) {
            // Only an already stopped instance is skipped, so a failed or running instance still
            // goes through doStop().
            if (fState == 3) {
                // Ignore, already stopped.
                return;
            }
            fState = 2;
            try {
                doStop();
                // The closeables are closed after doStop(), so they remain usable while the
                // subclass shuts down. If doStop() throws, they are not closed.
                closeCloseables();
                fState = 3;
            } finally {
                // Still 2 only if doStop() or a close() threw, and the failure is recorded as
                // state 4.
                if (fState == 2) {
                    fState = 4;
                }
            }
        }
    }

    /**
     * Start this instance, implementers should not call this method directly, instead they should call <code>start()</code>
     * 
     * @throws Exception
     */
    protected abstract void doStart() throws Exception;
    
    /**
     * Stop this instance, implementers should not call this method directly, instead they should call <code>stop()</code>
     * 
     * @throws Exception
     */
    protected abstract void doStop() throws Exception;

    /**
     * Set's the state of the life cycle.
     * 
     * @param state
     *                Can be one of <code>STARTED</code>, <code>STARTING</code>, <code>STOPPED</code>,
     *                <code>STOPPING</code>, <code>FAILED</code>
     */
    public final void setState(final int state) {
        // No range check is done, so any int is stored, and a value outside 0 to 4 makes every
        // isXxx() return false.
        synchronized (fLifeCycleLock) {
            fState = state;
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#isRunning()
     */
    public final boolean isRunning() {
        synchronized (fLifeCycleLock) {
            // Starting counts as running, so isRunning() is true while doStart() is still in
            // progress.
            return (fState == 0 || fState == 1);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#isStarted()
     */
    public final boolean isStarted() {
        synchronized (fLifeCycleLock) {
            return (fState == 0);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#isStarting()
     */
    public final boolean isStarting() {
        synchronized (fLifeCycleLock) {
            return (fState == 1);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#isStopping()
     */
    public final boolean isStopping() {
        synchronized (fLifeCycleLock) {
            return (fState == 2);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#isStopped()
     */
    public final boolean isStopped() {
        synchronized (fLifeCycleLock) {
            return (fState == 3);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ILifeCycle#isFailed()
     */
    public final boolean isFailed() {
        synchronized (fLifeCycleLock) {
            return (fState == 4);
        }
    }
}
