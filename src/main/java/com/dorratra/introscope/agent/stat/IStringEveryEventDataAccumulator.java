package com.dorratra.introscope.agent.stat;

/**
 * String accumulator updated per event.
 */
public interface IStringEveryEventDataAccumulator extends IStringDataAccumulator {

	// API has ability of updating the value of String.
	
	void IStringEveryEventDataAccumulator_addString(String newValue);
	
}
