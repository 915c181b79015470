package com.dorratra.util;

/**
 * Something that is started and stopped.
 * <p>
 * State values: 0 = started, 1 = starting, 2 = stopping, 3 = stopped, 4 = failed.
 */
public interface ILifeCycle {
    /**
     * Returns one of the state values 0 to 4 listed in the type comment, where 0 means started.
     */
    public int getState();
    public Object getLifeCycleLock();
    public void start() throws Exception;
    public void stop() throws Exception;
    public boolean isRunning();
    public boolean isStarted();
    public boolean isStarting();
    public boolean isStopping();
    public boolean isStopped();
    public boolean isFailed();
}
