/*
 * Caches the result of a wrapped MQDiscovery per argument in a concurrent map of futures, so
 * concurrent callers asking about the same argument share one computation. The first caller
 * installs a FutureTask and runs it on its own thread, while the others block on that future.
 * After each lookup the whole map is cleared once the calling thread's timestamp is older than
 * MQ_DISCOVERY_CACHE_INTERVAL. A failed discovery yields Boolean false cast to V.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.dorratra.org.apache.log4j.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class MQDiscoverQueueManagers < A, V > implements MQDiscovery < A, V > {

	private static Logger logger = Logger.getLogger(MQDiscoverQueueManagers.class);
	private static final String CLASS_NAME = "MQDiscoverQueueManagers.";

	private ConcurrentMap < A, Future < V >> cache;
	private final MQDiscovery < A,
	V > discvr;
	/**
	 * Each thread has its own timestamp; a thread that never set one gets the time of its first
	 * read.
	 */
	private static ThreadLocal cacheTime = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return System.currentTimeMillis();
		}
	};
	private String oldExceptionMsg;

	public static long get() {
		return ((Long) cacheTime.get()).longValue();
	}

	public MQDiscoverQueueManagers(MQDiscovery < A, V > discvr) {
		// The key type must work with equals and hashCode, because every lookup and removal goes
		// through this map.
		this.cache = new ConcurrentHashMap();
		final String METHOD_NAME = "MQDiscoverQueueManagers ";
		this.discvr = discvr;

		try {
			cacheTime.set(System.currentTimeMillis());
		} catch (Exception e) {
			logger.error(CLASS_NAME + METHOD_NAME + "Cache Time for processing queue Manager did not set");
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		}
	}

	public V process(final A arg) throws InterruptedException {
		final String METHOD_NAME = "process ";
		while (true) {
			Future < V > f = this.cache.get(arg);

			if (f == null) {

				Callable < V > eval = new Callable < V > () {
					public V call() throws InterruptedException {
						return MQDiscoverQueueManagers.this.discvr.process(arg);
					}
				};
				FutureTask < V > ft = new FutureTask < V > (eval);
				// putIfAbsent picks one winner per argument: if another thread got there first, f
				// becomes that thread's future and this ft is dropped without running.
				f = this.cache.putIfAbsent(arg, ft);

				if (f == null) {
					f = ft;
					// The discovery runs on the calling thread, and waiting callers block in f.get
					// until it finishes.
					ft.run();
				}
			}

			try {
				V cachedValue = f.get();

				long currentTime = System.currentTimeMillis();
				long cacheExpireTime = currentTime - getCacheTime();

				// With a 240000 ms interval, a call 250000 ms after this thread's timestamp still
				// returns the cached value but empties the map, so the next call for any argument
				// recomputes.
				if (cacheExpireTime > MQDiscoveryDataConstants.MQ_DISCOVERY_CACHE_INTERVAL) {

					this.cache.clear();
					cacheTime.set(System.currentTimeMillis());
				}

				return cachedValue;
			} catch (CancellationException e) {
				// The two-argument remove only takes out this exact future, so a newer entry from
				// another thread stays, and the loop then retries.
				this.cache.remove(arg, f);

			} catch (ExecutionException e) {
				String exceptionMsg = e.getMessage();
				// Log only when the failure differs from the previous one
				if (!exceptionMsg.equalsIgnoreCase(this.oldExceptionMsg)) {
					logger.error(CLASS_NAME + METHOD_NAME
							+ " Execution exception is occured in processing Queue Manager.");
					logger.debug(CLASS_NAME + METHOD_NAME, e);
					this.oldExceptionMsg = exceptionMsg;
					if (logger.isDebugEnabled())
						e.printStackTrace();
				}
				// A failed future stays cached, so repeat calls return false without rerunning
				// discovery until this interval check clears the map.
				if (System.currentTimeMillis() - getCacheTime() > MQDiscoveryDataConstants.MQ_DISCOVERY_CACHE_INTERVAL) {
					this.cache.clear();
					cacheTime.set(System.currentTimeMillis());
				}
				return (V) Boolean.valueOf(false);
			}
		}
	}

	public long getCacheTime() {
		return get();
	}
}
