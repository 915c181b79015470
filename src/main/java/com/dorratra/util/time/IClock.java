package com.dorratra.util.time;

/**
 * A source of the current time in milliseconds.
 */
public interface IClock {
  /**
   * Any source of milliseconds can stand behind this, such as System.currentTimeMillis or a fixed
   * value.
   */
  public long currentTimeMillis ();
}
