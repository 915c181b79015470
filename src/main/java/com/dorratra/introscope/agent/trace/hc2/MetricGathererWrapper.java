package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/**
 * Shared metric element that merges values and keeps the earliest start timestamp seen across
 * combinations.
 */
public abstract class MetricGathererWrapper implements ISharedElement {

	public static int kRead = 2;
	public static int kDirty = 1;
	public static int kStandBy = 0;

	/**
	 * Long.MAX_VALUE stands for no start seen yet, so that the first real start time is always
	 * lower and gets taken.
	 */
	private long startTimestamp = Long.MAX_VALUE;

	private volatile boolean fIsRead = false;
	private final boolean fShouldBeConsumedOnRead;
	 
	protected MetricGathererWrapper(boolean shouldBeConsumedOnRead){
		fShouldBeConsumedOnRead = shouldBeConsumedOnRead;
	}
	
	
	public void merge(IGathererElement offered){
		MetricGathererWrapper other = (MetricGathererWrapper) offered;
		// Elements not consumed on read merge by forcing the combine, while consumed ones use the
		// normal combine.
		if (!fShouldBeConsumedOnRead){
			//we operate on a local gatherer element
			forceSpecificCombine(other);
		} else {
			//we operate on a global gatherereElement
			specificCombine(other);
		}
		
		//combine the wallClockStart time too
		combineTime(other.startTimestamp);
		
	}
	

	public final void combineTime(long wallClockStartTime) {		
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (wallClockStartTime < startTimestamp){
			//NOTICE : very subtle here
			startTimestamp = wallClockStartTime; //protect agains the following
			//when the combination is being done , the offered element could change
			//it's states (interact with it's own combine) so still we need to 
			//preserve the lowest time that could come as input became in the basket.
			//otherwise loose that one cause local will not reach global and this will be lost		
		}
	}
	
	public final void combineTime(long endTime , long startTime){
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (startTime < startTimestamp){
			//NOTICE : very subtle here
			startTimestamp = startTime; //protect agains the following
			//when the combination is being done , the offered element could change
			//it's states (interact with it's own combine) so still we need to 
			//preserve the lowest time that could come as input became in the basket.
			//otherwise loose that one cause local will not reach global and this will be lost		
		}
	}
	
	public final void combineTime(MetricGathererWrapper offered) {		
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (offered.startTimestamp < startTimestamp){
			//NOTICE : very subtle here
			startTimestamp = offered.startTimestamp; //protect agains the following
			//when the combination is being done , the offered element could change
			//it's states (interact with it's own combine) so still we need to 
			//preserve the lowest time that could come as input became in the basket.
			//otherwise loose that one cause local will not reach global and this will be lost		
		}
	}
	
	protected abstract void specificCombine(ISharedElement offered);
	protected abstract void forceSpecificCombine(ISharedElement offered);
	

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	
	public long getStartTimestamp() {
		return startTimestamp;
	}
	
	/**
	 * Always 0, since this element records no end time.
	 */
	public long getEndTimestamp() {
		return 0;
	}

	public abstract long getValue();
	
	public abstract long getMaximum();

	public abstract long getMinimum();
	
	public abstract long getCount();
	
	public abstract void reset();
	
	public abstract void combineValue(long value);
	
	public ISharedElement getThreadSafeBookmark() {
		return getSharedElementInstance();
	}

	
	public boolean shouldBeConsumendOnRead(){
		return fShouldBeConsumedOnRead;
	}
	
	
	protected abstract void increase();
	protected abstract void decrease();
	
	
	/**
	 * The value update happens first, then the start timestamp is lowered if the given start is
	 * earlier.
	 */
	public final void decrease(long startTime) {
		decrease();
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (startTime < startTimestamp){
			startTimestamp = startTime;
		}
	}
	
	public final void increase(long startTime) {
		increase();
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (startTime < startTimestamp){
			startTimestamp = startTime;
		}
	}
	
	/**
	 * The end time is ignored; only the start time can change the stored timestamp.
	 */
	public final void increase(long endTime , long startTime) {
		increase();
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (startTime < startTimestamp){
			startTimestamp = startTime;
		}
	}
	
	public final void decrease(long endTime, long startTime) {
		decrease();
		//try to find lowest start time , will be usefull in case of expensive 
		//stuff. we don't need to chain-in the "already seen" metrics into the
		//other chain if we detect that in fact the current chain is bigger
		//and not the other way around
		if (startTime < startTimestamp){
			startTimestamp = startTime;
		}
	}

}
