package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the socket tracers keep for one socket address: its host and port, its resource name, and,
 * per metric position of the socket tracers, the formatted metric name and the data accumulator.
 * Accepts and closes are counted here and handed to their accumulators when the metric poller
 * calls pollConcurrentMetrics.
 */
public class SocketFormatMetricsCache
{
	/**
	 * Positions of the accept and close accumulators among the nine metric positions.
	 */
	private static final int kAcceptPosition = 3;
	private static final int kClosePosition = 4;
	private static final int kPositions = 9;

	private final String fHostName;
	private final String fHostAddress;
	private final int fPort;
	/**
	 * Indexed by metric position 0 to 8; any other position throws ArrayIndexOutOfBoundsException.
	 */
	private final String[] fFormattedMetrics = new String[kPositions];
	private final IDataAccumulator[] fAccumulators = new IDataAccumulator[kPositions];
	/**
	 * Atomic, as accepts and closes are counted from many threads between polls.
	 */
	private final AtomicLong fAccepts = new AtomicLong();
	private final AtomicLong fCloses = new AtomicLong();
	private volatile String fResourceName;
	private volatile boolean fClientConnection;

	public SocketFormatMetricsCache(String hostName, String hostAddress, int port)
	{
		fHostName = hostName;
		fHostAddress = hostAddress;
		fPort = port;
	}

	public String getHostName()
	{
		return fHostName;
	}

	public int getPort()
	{
		return fPort;
	}

	public String getResourceName()
	{
		return fResourceName;
	}

	public void setResourceName(String resourceName)
	{
		fResourceName = resourceName;
	}

	public boolean isClientConnection()
	{
		return fClientConnection;
	}

	public void setClientConnection(boolean clientConnection)
	{
		fClientConnection = clientConnection;
	}

	public String getFormattedMetrics(int position)
	{
		return fFormattedMetrics[position];
	}

	public void setFormattedMetrics(String formattedMetric, int position)
	{
		fFormattedMetrics[position] = formattedMetric;
	}

	public IDataAccumulator getAccumulators(int position)
	{
		return fAccumulators[position];
	}

	public void setAccumulators(IDataAccumulator accumulator, int position)
	{
		fAccumulators[position] = accumulator;
	}

	public void addToAcceptCounter()
	{
		fAccepts.incrementAndGet();
	}

	public void addToCloseCounter()
	{
		fCloses.incrementAndGet();
	}

	/**
	 * Hands the accepts and closes counted since the last poll to their accumulators.
	 */
	public void pollConcurrentMetrics()
	{
		poll(fAccepts, kAcceptPosition);
		poll(fCloses, kClosePosition);
	}

	private void poll(AtomicLong counter, int position)
	{
		// Only a long interval counter takes batches. With any other accumulator, or none, the
		// count is kept and grows until such a counter is set.
		IDataAccumulator accumulator = fAccumulators[position];
		if (accumulator instanceof ILongIntervalCounterDataAccumulator)
		{
			// Read and reset in one step, so increments racing the poll are counted in the next
			// interval.
			long count = counter.getAndSet(0);
			// An interval with 0 accepts or closes adds nothing.
			if (count > 0)
			{
				((ILongIntervalCounterDataAccumulator) accumulator).ILongIntervalCounterDataAccumulator_addBatchIncidents(count);
			}
		}
	}
}
