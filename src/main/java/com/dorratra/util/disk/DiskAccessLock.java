package com.dorratra.util.disk;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;
import com.dorratra.util.clock.MasterClock;

/**
 * This serializes disk access to ensure that spinning-disk access crunching is
 * not a problem, by ensuring that the disk is either (a) doing a single
 * sequential access, or (b) is doing many random accesses. Accesses are
 * separated by thread so each thread can do multiple operations without
 * trouble.
 */
public class DiskAccessLock 
{
    /**
     * Debugging mode flag.
     */
    private static final boolean sDebug = false;

    /**
     * Not read anywhere in this class.
     */
    public static final long kRandomIOReleaseRateMS = 500;

    /**
     * The lock separating random I/O (shared) from sequential I/O (exclusive).
     */
    private final ReadWriteLock fLock = new WriterPreferenceReadWriteLock();

    /**
     * This tracks threads' random I/O locks.
     */
    private final ThreadLocal fRandomThreadLocal = new ThreadLocal();

    /**
     * This tracks threads' sequential I/O locks.
     */
    private final ThreadLocal fSequentialThreadLocal = new ThreadLocal(); 

    /**
     * This stores the diagnostics object of a thread's random I/O lock so it
     * can be used in the release operation.
     */
    private final ThreadLocal fTimingAndStackTrace = new ThreadLocal();

    /**
     * This returns the number of times a single thread has acquired the read
     * lock.
     */
    private int getRandomThreadCount()
    {
        Integer i = ((Integer) fRandomThreadLocal.get());
        if (i == null)
            return 0;
        else
            return i.intValue();
    }

    /**
     * This sets the number of times a single thread has acquired the read
     * lock.
     */
    private void setRandomThreadCount(int i)
    {
        fRandomThreadLocal.set(Integer.valueOf(i));
    }

    /**
     * This returns the number of times a single thread has acquired the
     * sequential read lock.
     */
    private int getSequentialThreadCount()
    {
        Integer i = ((Integer) fSequentialThreadLocal.get());
        if (i == null)
            return 0;
        else
            return i.intValue();
    }

    /**
     * This sets the number of times a single thread has acquired the sequential
     * I/O lock.
     */
    private void setSequentialThreadCount(int i)
    {
        fSequentialThreadLocal.set(Integer.valueOf(i));
    }

    /**
     * This acquires a lock that permits random reading or writing from data
     * blocks. Locks are reentrant and therefore a single thread can acquire the
     * lock more than once without blocking.
     */
    public void acquireRandomIOLock()
    {
        // Only the first acquire in a thread takes the shared lock; nested acquires just raise
        // this thread's count.
        if (getRandomThreadCount() == 0)
        {
            // Interruptions are swallowed and the acquire retried, so this call never gives up
            // without the lock.
            for (;;)
            {	
                try {
                    fLock.readLock().acquire();
                    //support diagnostics
                    fTimingAndStackTrace.set(new TimingAndStackTrace());
                    break;
                }
                catch (InterruptedException e) {
                    /* retry */
                }
            }
        }
        setRandomThreadCount(getRandomThreadCount() + 1);
    }

    /**
     * This releases a lock for random I/O.
     */
    public void releaseRandomIOLock()
    {
        // Every release must match one acquire in the same thread; the shared lock is released
        // when the count reaches zero.
        int count = getRandomThreadCount();
        count--;
        setRandomThreadCount(count);
        if (count == 0)
        {
            //write diagnostics
            ((TimingAndStackTrace) fTimingAndStackTrace.get()).release();
            fLock.readLock().release();
        }
    }

    /**
     * This acquires a lock that permits sequential reading or writing from data
     * blocks. Locks are reentrant and therefore a single thread can acquire the
     * lock more than once without blocking. 
     */
    public void acquireSequentialIOLock() 
    {
        // Same counting as for random I/O, but on the exclusive write lock, which waits for all
        // random holders to leave.
        if (getSequentialThreadCount() == 0)
        {
            // keep trying to get the sequential lock even if the thread
            // interrupted flag is set.
            for (;;)
            {
                try {
                    // Both clock reads have results that are discarded.
                    MasterClock.currentTimeMillis();
                    fLock.writeLock().acquire();
                    MasterClock.currentTimeMillis();
                    break;
                }
                catch (InterruptedException e) {
                    /* retry */
                }
            }	
        }
        setSequentialThreadCount(getSequentialThreadCount() + 1);
    }

    /**
     * This releases a lock for sequential I/O.
     */
    public void releaseSequentialIOLock()
    {
        // An extra release drives the count below zero, and the write lock is then never released
        // again through this path.
        int count = getSequentialThreadCount();
        count--;
        setSequentialThreadCount(count);
        if (count == 0)
            fLock.writeLock().release();
    }

    /**
     * Holder for lock ownership diagnostics; currently records nothing.
     */
    private static class TimingAndStackTrace
    {
        /**
         * The fields are never set and release does nothing.
         */
        private static long  kWarningTime = 6000;

        private long fStartTime;
        private Exception fStack;

        public TimingAndStackTrace()
        {
        }

        public void release()
        {
        }
    }
}
