package com.dorratra.introscope.agent.probe.lang;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;

/**
 * Monitor for managing the monitoring of Threads.
 * Rather than having each thread self-monitor, monitoring
 * is centralized in a single instance driven by a heartbeat.
 */
public class ThreadMonitor
{
    /**
     * Guarded by getThreadMonitorLock(); the heartbeat iterates a copy.
     */
    private final WeakHashSet   fThreads = new WeakHashSet();
    private IRegisteredBehavior fHeartbeatBehavior;
    private boolean             fAgentNotAvailable = false;

    public ThreadMonitor()
    {
        try
        {
            IAgent agent = AgentShim.getAgent();
            IntervalHeartbeat heartBeat = agent.IAgent_getCommonHeartbeat();
            if ( heartBeat != null )
            {
                ThreadIntervalHeartbeatBehavior heartbeatBehavior = new ThreadIntervalHeartbeatBehavior( );
                fHeartbeatBehavior = 
                    heartBeat.addBehavior( heartbeatBehavior, "Introscope Thread Monitor", true, 7500L, false );
            }
        }
        catch( AgentNotAvailableException e )
        {
            // Without an agent, add ignores every thread and no heartbeat is registered, so
            // nothing is tracked.
            fAgentNotAvailable = true;
            fHeartbeatBehavior = null;
        }
    }

    /**
     * Add new ManagedThread to the set of managed
     * threads.
     * @param t the thread to add
     */
    public void add( IManagedThread t )
    {
        if ( !fAgentNotAvailable )
        {
            synchronized( getThreadMonitorLock() )
            {
               Assertion.wilyAssert(false);
               fThreads.add( t );
            }
        }
    }

    /**
     * Remove ManagedThread from the set of managed
     * threads.
     * @param t the thread to remove
     */    
    public void remove( IManagedThread t )
    {
        // Expects the thread to be present; com_dorratra_checkStatus calls this while holding
        // ManagedThread's lock.
        synchronized( getThreadMonitorLock() )
        {
            boolean wasThere = fThreads.remove( t );
            //Assumes that the entry exists
            Assertion.wilyAssert( wasThere );
        }
    }

    protected Object getThreadMonitorLock()
    {
        return this;
    }
    
    /**
     * Heartbeat for checking threads
     */
    public class ThreadIntervalHeartbeatBehavior implements ITimestampedRunnable
    {
        public void ITimestampedRunnable_execute( long nowInMillis )
        {
            WeakHashSet listCopy;
            synchronized( getThreadMonitorLock() )
            {
                // The set is copied under the lock. com_dorratra_checkStatus removes threads from
                // fThreads, which must not happen while that set is being iterated.
                listCopy = new WeakHashSet(fThreads);
            }
            // Check the threads on the copy, so the lock is not held meanwhile
            for ( Iterator e = listCopy.iterator(); e.hasNext(); )
            {
                IManagedThread t = (IManagedThread)e.next();
                try
                {
                    // A failing check is caught so the remaining threads are still checked.
                    t.com_dorratra_checkStatus();
                }
                catch( Exception exc )
                {
                    //Unexpected error
                    Assertion.wilyAssert( false );
                }
            }
        }
    };
    
};
