package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Channel;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

/**
 *Revision to PooledExecutor to allow it to automatically shrink to its
 *minimum pool size after some timeout period of no activity. 
 *It allows the Executor to reduce the overall number of threads in the VM
 *when no activity is occurring.
 */

public class PooledVaryingExecutor extends PooledExecutor {

	public PooledVaryingExecutor(String name, int minPoolSize, int maxPoolSize) {
		this(name, new LinkedQueue(), minPoolSize, maxPoolSize, Thread.NORM_PRIORITY);
	}

	public PooledVaryingExecutor(String name, Channel channelImpl,
		int minPoolSize, int maxPoolSize) {
		this(name, channelImpl, minPoolSize, maxPoolSize, Thread.NORM_PRIORITY);
	}
	
	public PooledVaryingExecutor(String threadBaseName, int minPoolSize, int maxPoolSize, int threadPriority) {
		this(threadBaseName, new LinkedQueue(), minPoolSize, maxPoolSize, threadPriority);
	}

	/**
	 * 
	 * @param channelImpl
	 * @param maxPoolSize
	 * @param threadPriority the priority for threads that this Executor spawns.
	 */
	public PooledVaryingExecutor(String  threadBaseName, Channel channelImpl, int minPoolSize, int maxPoolSize, int threadPriority) {
		super(channelImpl, maxPoolSize);
		// When a command cannot be queued, the caller waits for room. Together with the 1000 ms
		// keep-alive, idle threads above the minimum exit after about a second.
		this.waitWhenBlocked();
		super.setThreadFactory(new PooledVaryingThreadFactory(threadBaseName, threadPriority));
		super.setMinimumPoolSize(minPoolSize);
		super.setKeepAliveTime(1000);

	}
	

    private static class PooledVaryingThreadFactory implements ThreadFactory {
    	private final String fName;
    	private final int fPriority;
    	PooledVaryingThreadFactory(String name, int priority) {
    		fName = name;
    		fPriority = priority;
    	}
        public Thread newThread(Runnable command) {
            // Every worker gets the same name, with no number added.
            Thread t = new Thread(command);
            t.setName(fName + " Pooled Worker");
            t.setPriority(fPriority);
            return t;
        }
    }

	/**
	 * Allow the thread pool to reduce the total number of threads which are
	 * available down to the minimumPoolSize. This is based on a timeout
	 * which waits for messages in the handOff_ channel.
	 */
	protected Runnable getTask() throws InterruptedException {
	
		// Release this thread if the pool is over its maximum size.
		synchronized (this) {
			if (poolSize_ > maximumPoolSize_)
				return null;
		}
	
		long waitTime;
		// Wait up to the keep-alive time for work. When we're already in
		// shutdown mode, don't wait at all.
		synchronized (this) {
			waitTime = (shutdown_)? 0 : super.keepAliveTime_;
		}

		// Make an explicit timed wait for an item to arrive in the handOff_
		// channel.
		while (true) {
			Runnable work = null;

			// A negative keep-alive means waiting without limit. During shutdown the wait time is
			// 0.
			if (waitTime >= 0) {
				work = (Runnable) handOff_.poll(waitTime);
			} else {
				work = (Runnable) handOff_.take();
			}
			// If we're shutting down return because the Executor will field a null
			// item as a signal to stop.
			if (shutdown_)
				return work;
	
			if (work != null) {
				return work;
			}
			// No work arrived within the wait time: keep waiting if the pool is
			// at or below its minimum size, otherwise let this thread die off.
			synchronized (this) {
				// Threads at or below the minimum keep polling forever. Only threads above the
				// minimum can time out and return null.
				if (poolSize_ <= super.minimumPoolSize_)
					continue;
				else
					return null;
			}
		}
	}



	/**
	 * Run the command in a new thread while the pool is below its maximum
	 * size, otherwise queue it, falling back to the blocked execution handler.
	 */

	public void execute(Runnable command) throws InterruptedException {
		// A new thread is started for each command while the pool is below its maximum. After
		// that, the command is offered to the queue without waiting. The blocked handler runs
		// outside the lock, so blocking there does not hold the executor's monitor, and the loop
		// retries if the handler declines.
		for (;;) {
			synchronized (this) {
				if (!shutdown_) {
					if (poolSize_ < maximumPoolSize_) {
						addThread(command);
						return;
					} else if (handOff_.offer(command, 0))
						return;
				}
			}
			// retry outside of sync
			if (getBlockedExecutionHandler().blockedAction(command))
				return;
		}
	}
}
