/*
 * Pairs an integer fluctuating counter accumulator with a blame stack snapshot and exposes each
 * through a getter.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerFluctuatingCounterDataAccumulatorWrapper

{

  BlameStackSnapshot getSnapshot();

  IIntegerFluctuatingCounterDataAccumulator getAccumulator();

}
