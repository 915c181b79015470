/*
 * Implements IClock by returning MasterClock.currentTimeMillis unchanged.
 */
package com.dorratra.util.time;

import com.dorratra.util.clock.MasterClock;

public class SystemClock implements IClock {
  @Override
public long currentTimeMillis () {
    return MasterClock.currentTimeMillis();
  }
}
