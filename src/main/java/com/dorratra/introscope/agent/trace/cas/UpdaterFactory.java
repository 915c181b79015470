package com.dorratra.introscope.agent.trace.cas;

/**
 * Provides shared IUpdater instances.
 */
public class UpdaterFactory
{

	/**
	 * Updater as a local implementation.
	 */
	final static class Updater implements IUpdater
	{
		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long, long)
		 */
		public final void update(IGathererElement element, long value, long startTime, long endTime)
		{
			// The end time is ignored; only the start time is combined into the element's time.
			element.combineValue(value);
			element.combineTime(startTime);
		}

		/**
		 * Three-argument form behaves the same as the four-argument one, with a single time.
		 */
		public final void update(IGathererElement repository, long value, long time) {
			repository.combineValue(value);
			repository.combineTime(time);
		}
	}

	/**
	 * An Updater which subtracts the value from the recipient value.
	 */
	final static class SubtractingUpdater implements IUpdater
	{
		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long, long)
		 */
		public final void update(IGathererElement element, long value, long startTime, long endTime)
		{
			// Negating the value means combining subtracts it, e.g. value 5 lowers a sum by 5.
			// Long.MIN_VALUE negates to itself.
			element.combineValue(-1* value);
			element.combineTime(startTime);
		}

		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement, long, long)
		 */
		public final void update(IGathererElement repository, long value, long time) {
			// invert sign, so that it is subtracted
			repository.combineValue(-1* value);
			repository.combineTime(time);
		}
	}
	
	/**
	 * An Updater which does not actual update, but replace the value of the recipient one.
	 */
	final static class NonCombiningUpdater implements IUpdater
	{
		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long, long)
		 */
		public final void update(IGathererElement element, long value, long startTime, long endTime)
		{
			// The value replaces the stored one rather than combining with it, but the time is
			// still combined.
			element.setValue(value);
			element.combineTime(startTime);
		}

		public final void update(IGathererElement repository, long value, long time) {
			repository.setValue(value);
			repository.combineTime(time);
		}
	}
	

	/**
	 * Counter updates by decreasing the current value; the given value is ignored.
	 */
	final static class Decreaser implements IUpdater
	{

		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long, long)
		 */
		public final void update(IGathererElement element, long value, long startTime, long endTime)
		{
			// Only the start time is passed; the value and end time play no part.
			element.decrease(startTime);
		}

		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long)
		 */
		public final void update(IGathererElement repository, long value, long time) {
			repository.decrease(time);
		}

	}

	/**
	 * Counter updates by increasing the current value; the given value is ignored.
	 */
	final static class Increaser implements IUpdater
	{
		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long, long)
		 */
		public final void update(IGathererElement element, long value, long startTime, long endTime)
		{
			// Only the start time is passed; the value and end time play no part.
			element.increase(startTime);
		}

		/**
		 * @see com.dorratra.introscope.agent.trace.cas.IUpdater#update(com.dorratra.introscope.agent.trace.cas.IGathererElement,
		 *      long, long)
		 */
		public final void update(IGathererElement repository, long value, long time) {
			repository.increase(time);
		}

	}

	/**
	 * One shared instance per kind; the updaters hold no fields, so every caller can share them.
	 */
	private final static IUpdater kNonCombiningUpdater = new NonCombiningUpdater();
	private final static IUpdater kUpdater = new Updater();
	private final static IUpdater kSubtractingUpdater = new SubtractingUpdater();
	private final static IUpdater kDecreaser = new Decreaser();
	private final static IUpdater kIncreaser = new Increaser();

	public final static IUpdater getCombiningUpdater() { return kUpdater; }

	public final static IUpdater getSubtractingUpdater() { return kSubtractingUpdater; }
	public final static IUpdater getDecreasingUpdater() { return kDecreaser; }
	public final static IUpdater getIncreasingUpdater() { return kIncreaser; }

	public final static IUpdater getNonCombiningUpdater() { return kNonCombiningUpdater; }
	
}
