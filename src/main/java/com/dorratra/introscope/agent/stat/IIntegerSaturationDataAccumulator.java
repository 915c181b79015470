/*
 * Int counter type that adds no methods beyond setting a value.
 */
package com.dorratra.introscope.agent.stat;

public interface IIntegerSaturationDataAccumulator extends IIntegerCounterDataAccumulator {
	
}
