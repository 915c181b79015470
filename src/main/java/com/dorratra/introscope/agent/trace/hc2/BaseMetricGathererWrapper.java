/*
 * Gives entry/exit metric gatherers two shared pieces of state: the earliest start timestamp seen
 * so far, and a status flag. combineTime lowers the start timestamp from a time or from another
 * gatherer. The status moves between stand-by, dirty and read through atomic updates. markDirty
 * and markRead succeed only from stand-by, and markClean returns it there.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a basic implementation on top of entry/exit tracing component.
 */
public abstract class BaseMetricGathererWrapper
{
  /**
   * Status values stored in fStatus.
   */
  public static int kRead = 2;
  public static int kDirty = 1;
  public static int kStandBy = 0;

  private final AtomicInteger fStatus = new AtomicInteger();
  /**
   * Starts at Long.MAX_VALUE so the first combineTime call always takes its start time.
   */
  private long startTimestamp = Long.MAX_VALUE;

  private final boolean fShouldBeConsumedOnRead;

  private volatile boolean fIsRead = false;

  protected BaseMetricGathererWrapper( boolean shouldBeConsumedOnRead )
  {
    this.fShouldBeConsumedOnRead = shouldBeConsumedOnRead;
  }

  // ---  That's the temporal extension methods ------

  public final void combineTime( long startTime )
  {
    if ( startTime < startTimestamp )
    {
      startTimestamp = startTime;
    }
  }

  /**
   * The end time is ignored; only the earlier start time is kept.
   */
  public final void combineTime( long endTime, long startTime )
  {
    if ( startTime < startTimestamp )
    {
      startTimestamp = startTime;
    }
  }

  public final void combineTime( BaseMetricGathererWrapper offered )
  {
    if ( offered.startTimestamp < startTimestamp )
    {
      startTimestamp = offered.startTimestamp;
    }
  }

  public void setStartTimestamp( long startTimestamp )
  {
    this.startTimestamp = startTimestamp;
  }

  public long getStartTimestamp()
  {
    return startTimestamp;
  }

  /**
   * No end timestamp is kept: the setter does nothing and getEndTimestamp returns 0.
   */
  public void setEndTimestamp( long endTimestamp ){}

  public long getEndTimestamp()
  {
    return 0L;
  }

  // -- End Temporal extension methods -----


  // Must Read method -----------
  public boolean shouldBeConsumendOnRead()
  {
    return fShouldBeConsumedOnRead;
  }

  // ---------- ReadLock Methods ----------------

  public final void markClean()
  {
    // Back to stand-by, after which both markDirty and markRead can succeed again.
    fStatus.set( kStandBy );
  }

  public final boolean markDirty()
  {
    // Returns false if the status is already dirty or read, so only one caller moves it out of
    // stand-by.
    return fStatus.compareAndSet( kStandBy, kDirty );
  }

  public final void forceDirty()
  {
    // Sets dirty whatever the current status, including over a read status.
    fStatus.set( kDirty );
  }

  public final boolean markRead()
  {

    boolean result = fStatus.compareAndSet( kStandBy, kRead ); // Moves to read only from stand-by
    // Records the result of the latest attempt, so a failed markRead also sets isRead to false.
    fIsRead = result;
    return result;
  }

  public final boolean isRead()
  {
    return fIsRead;
  }

}
