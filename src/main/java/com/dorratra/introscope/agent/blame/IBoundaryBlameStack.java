package com.dorratra.introscope.agent.blame;

/**
 * A blame stack whose components can carry metric propagation flags.
 *
 */
public interface IBoundaryBlameStack {
	/**
	 * The values act as bits: Stall is 1, Error is 2, and StallAndError is 3, which is 1|2.
	 */
	public static final int kMetricPropagateNone = 0;
	public static final int kMetricPropagateStall = 1;
	public static final int kMetricPropagateError = 2;
	public static final int kMetricPropagateStallAndError = 3;
	
	public void setComponentMetricPropagateFlag(String component, int flag);
}
