package com.dorratra.rave.agent.task;

/**
 * A class that represents a task scheduling strategy.
 * A schedule is either repetitive or runs only once.
 */
public class Schedule {
    
	/**
	 * Type of schedule.
	 * <BR>
	 * kRepetitive : Will repeatedly run every X sec. where X is specified in int fInterval.
	 * kOneRun : Will run once at startup.
	 */
    private final int fType;
    
    /**
     * Number of seconds between successive runs.
     */
	private final int fInterval;
    
    /**
     * fType is only ever one of these two values, set by the factory methods.
     */
    private static final int kOneRun = 0;
    private static final int kRepetitive = 1;

    private Schedule(int type, int interval) {
        fType = type;
        fInterval = interval;
    }
    
    /**
     * The interval is in seconds; getIntervalInMillisec multiplies by 1000, so values above about
     * 2147483 seconds overflow int.
     */
    public static Schedule getRepetetiveSchedule(int interval) {
        return new Schedule(kRepetitive, interval);
    }

    public static Schedule getOneRunSchedule() {
        // Interval 0 is unused for one-run schedules; the executor substitutes 1 ms.
        return new Schedule(kOneRun, 0);
    }
    
    public int getIntervalInSec() {
		return fInterval;
	}

	public int getIntervalInMillisec() {
		return fInterval * 1000;
	}
	
    public boolean isRepetitive() {
		return fType == kRepetitive;
	}
    
    public boolean isOneRun() {
		return fType == kOneRun;
	}
}
