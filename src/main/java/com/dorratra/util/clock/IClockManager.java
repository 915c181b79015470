package com.dorratra.util.clock;

/*
 * Provides the current time in milliseconds.
 */
public interface IClockManager
{
	/**
	 * Returns the current time in milliseconds as this manager sees it.
	 */
	public long getCurrentTimeMillis();
}
