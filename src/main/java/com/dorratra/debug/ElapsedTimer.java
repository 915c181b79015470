/*
 * Measures wall-clock milliseconds from construction or restart until stop, and counts visit
 * calls, for a one-line labelled summary.
 */
package com.dorratra.debug;

public class ElapsedTimer {
  private final String fMessage;
  private long fStart;
  private long fStop;
  private long fVisit;

  public ElapsedTimer(String message) {
    fMessage = message;
    fVisit = 0;
    restart();
  }

  public void restart() {
    fStart = System.currentTimeMillis();
  }

  public void visit() {
    fVisit++;
  }

  public void stop() {
    fStop = System.currentTimeMillis();
  }

  /**
   * The delta is fStop minus fStart, so stop must follow the last restart; restart never resets
   * the visit count.
   */
  public String toString() {
    return new StringBuffer(String.valueOf(fMessage)).append(" delta: ").append(fStop - fStart).append(" ms ").append("visited: ").append(fVisit).toString();
  }
}
