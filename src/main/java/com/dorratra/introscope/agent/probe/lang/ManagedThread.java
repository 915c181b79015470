/*
 * Subclasses Thread so that started threads are counted in two fluctuating counters:
 * 'Threads:Active Threads' for all threads and 'Threads|<class name>:Active Threads' for each
 * Runnable or thread class. Constructors only record the class name. start() runs the real start,
 * then creates the counters on first use, registers the thread with the shared ThreadMonitor and
 * increments both counters. On each heartbeat the monitor calls com_dorratra_checkStatus, which,
 * once the thread has started and is no longer alive, decrements what was incremented and drops
 * the thread from the monitor. The static sLock orders these steps across threads.
 */
package com.dorratra.introscope.agent.probe.lang;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

/**
 * Handler for java.lang.Thread
 */
public class ManagedThread extends Thread implements IManagedThread
{
    static class ManagedThreadLock {}   // place-holder class that exists solely to be unique
    
    /**
     * Shared by all ManagedThreads. It guards creation of the total counter and the fHave flags
     * read in com_dorratra_checkStatus.
     */
    private static final ManagedThreadLock                           sLock        = new ManagedThreadLock();
    /**
     * Built when the class is initialized, so one monitor and its heartbeat registration serve
     * every ManagedThread.
     */
    private static final ThreadMonitor                               sMonitor     = new ThreadMonitor();
    
    /**
     * The per-class counter; it is null until start() and stays null if the agent lookup fails.
     */
    private IIntegerFluctuatingCounterDataAccumulator                fAccumulator;
    /**
     * Null when a null Runnable was passed, and start() then skips all counting for this thread.
     */
    private String                                                   fThreadClassName;
    //These booleans track updates to the active thread counters.
    private boolean                                                  fHaveStarted;
    /**
     * Each decrement in com_dorratra_checkStatus is guarded by its flag, so a counter is decremented
     * only if this thread incremented it.
     */
    private boolean                                                  fHaveIncrementedTotalCounter;
    private boolean                                                  fHaveIncrementedClassCounter;

    /**
     * Created on the first start() and then shared; increments and decrements on it happen under
     * sLock.
     */
    private static IIntegerFluctuatingCounterDataAccumulator         sTotalActiveThreadCounter = null;

    // HANDLE ALL THREAD CONSTRUCTORS
    public ManagedThread()
    {
        super( );
        try
        {
            // With no Runnable, the name counted is this object's runtime class, so a subclass is
            // counted under its own class name.
            com_dorratra_initialize(this.getClass().getName());
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( Runnable r )
    {
        super( r );       
        try
        {
            // Counting is keyed by the Runnable's class rather than by ManagedThread; a null
            // Runnable leaves the name null.
            com_dorratra_initialize(r==null?null:r.getClass().getName());
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( Runnable r, String s )
    {
        super( r, s );
        try
        {
            com_dorratra_initialize( r == null ? null : r.getClass().getName() );
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( String s )
    {
        super( s );
        try
        {
            com_dorratra_initialize (this.getClass().getName( ));
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( ThreadGroup g, Runnable r )
    {
        super( g, r );
        try
        {
            com_dorratra_initialize((r==null)?null:r.getClass().getName( ));
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( ThreadGroup g, Runnable r, String s )
    {
        super( g, r, s );
        try
        {
            com_dorratra_initialize(r==null?null:r.getClass().getName( ));
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( ThreadGroup g, String s )
    {
        super( g, s );
        try
        {
            com_dorratra_initialize(this.getClass().getName( ));
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }

    public ManagedThread( ThreadGroup g, Runnable r, String s, long stackSize )
    {
        super( g, r, s, stackSize );
        try
        {
            com_dorratra_initialize(r==null?null:r.getClass().getName( ));
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch( Throwable t )
        {
            
        }              
    }
    
    private final void com_dorratra_initialize( String threadClassName )
    {
        try
        {
            // All flags start false, so com_dorratra_checkStatus does nothing for a thread that
            // was never started.
            fThreadClassName = threadClassName;
            fHaveStarted = false;
            fHaveIncrementedTotalCounter = false;
            fHaveIncrementedClassCounter = false;
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception initializing ManagedThread", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }
    }

    private final void com_dorratra_initializeThreadClass()
    {
        try
        {
            // Checked a second time under sLock so that concurrent first starts create the total
            // counter only once.
            if ( sTotalActiveThreadCounter == null )
            {
                synchronized ( com_dorratra_getManagedThreadLock() )
                {
                    if ( sTotalActiveThreadCounter == null )
                    {
                        DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
                        sTotalActiveThreadCounter = factory.
                                safeGetIntegerFluctuatingCounterDataAccumulator("Threads:Active Threads");
                    }
                }
            }

            DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
            // Requested on every start; threads whose Runnables share a class ask for the same
            // metric name, 'Threads|' + name + ':Active Threads'.
            fAccumulator = factory.
                    safeGetIntegerFluctuatingCounterDataAccumulator("Threads|"+fThreadClassName+":"+"Active Threads");
            
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception loading support for new thread class", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }
    }

    private final void com_dorratra_initializeThreadInstance()
    {
        try
        {
            if (sMonitor != null )
            {
            	// Registration happens before fHaveStarted is set; a heartbeat that checks the
            	// thread in between finds fHaveStarted false and leaves it alone.
            	sMonitor.add( this );
            }
            
            // Increment the counters under the lock so that com_dorratra_checkStatus
            // sees a consistent state of the fHave... booleans.
            synchronized ( com_dorratra_getManagedThreadLock() )
            {
                fHaveStarted = true;
                if ( sTotalActiveThreadCounter != null )
                {
                    sTotalActiveThreadCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
                    // Each flag is set only after its increment succeeds, so a null counter or a
                    // failed increment is never decremented later.
                    fHaveIncrementedTotalCounter = true;
                }
                if ( fAccumulator != null )
                {
                    fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
                    fHaveIncrementedClassCounter = true;
                }
            }
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception recording start of thread", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }
    }

    public void start()
    {
        // The real start runs first; if it throws, for example on a second start(), nothing is
        // counted.
        super.start();
        try
        {
            // Counting happens after the thread is already running; a thread that ends before this
            // point is still counted and is then decremented at the next heartbeat.
            if ( fThreadClassName != null)
            {
                com_dorratra_initializeThreadClass();
                com_dorratra_initializeThreadInstance();
            }
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {

        }

    }

    public final void com_dorratra_checkStatus()
    {
        try
        {
            // The monitor is held when the thread counts are incremented.
            synchronized ( com_dorratra_getManagedThreadLock() )
            {
                // A thread that was never started, or is still running, is left untouched, so each
                // thread is counted for its whole run.
                if ( fHaveStarted && !isAlive() )
                {
                    if ( sTotalActiveThreadCounter != null && fHaveIncrementedTotalCounter )
                    {
                        sTotalActiveThreadCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
                    }
                    if ( fAccumulator != null && fHaveIncrementedClassCounter )
                    {
                        fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
                    }
                    if (sMonitor != null )
                    {
                        // Removing the thread stops later heartbeats from calling this method
                        // again; the flags are not cleared, so each further call would decrement
                        // the counters again.
                        sMonitor.remove( this );
                    }
                }
            }
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception checking managed thread", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }
    }
    
    private static final ManagedThreadLock com_dorratra_getManagedThreadLock()
    {
        return sLock;
    }
    
}
