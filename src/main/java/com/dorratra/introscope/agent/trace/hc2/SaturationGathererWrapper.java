/*
 * Tracks a value that keeps its highest reading while the count is above zero, together with that
 * count and a minimum and maximum. Two static prototypes, one consumed on read and one not, share
 * a placeholder counter; getSharedElementInstance creates a wrapper with its own counter.
 * Combining merges another element's value, count and bounds into the counter, while setValue,
 * combineValue, increase and decrease record single readings. The counter fields are read and
 * written without locking.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class SaturationGathererWrapper extends MetricGathererWrapper {
    
    private static final SaturationGathererWrapper kConsumedInstancer = new SaturationGathererWrapper(true);
    private static final SaturationGathererWrapper kNonConsumedInstancer = new SaturationGathererWrapper(false);
    /**
     * Returns one of two fixed instances, so calls with the same flag always give back the same
     * object.
     */
    public static SaturationGathererWrapper getFactory(boolean shouldBeConsumed) {
        return shouldBeConsumed ? kConsumedInstancer : kNonConsumedInstancer;
    }
    private static final HCSaturatingCounter kNullEngine = new HCSaturatingCounter();
    private final HCSaturatingCounter engine;
    private SaturationGathererWrapper(boolean shouldBeConsumedOnRead){
        this(shouldBeConsumedOnRead,true);
    }
    private SaturationGathererWrapper(boolean shouldBeConsumedOnRead,boolean isOnlyInstancer) {
        super(shouldBeConsumedOnRead);
        // When isOnlyInstancer is true the shared placeholder counter is used; when false, a new
        // private counter is created.
        engine = isOnlyInstancer?kNullEngine:new HCSaturatingCounter();
    }
    public void setValue(long value) {
        getEngine().setValueUnsync(value);
    }
    public long getValue() {
        return getEngine().getValue();
    }
    private HCSaturatingCounter getEngine() {
        return engine;
    }
    public IGathererElement getInstance() {
        //we can't support this method
        return null;
    }
    public final ISharedElement getSharedElementInstance() {
        // The new element keeps this wrapper's consumed-on-read setting and gets its own counter.
        return new SaturationGathererWrapper(this.shouldBeConsumendOnRead(),false);
    }
    public long getCount() {
        return getEngine().fCount;
    }

    public long getMaximum() {
        return getEngine().fMaximum;
    }

    public long getMinimum() {
        return getEngine().fMinimum;
    }

    protected void specificCombine( ISharedElement offered) {
        getEngine().add(offered.getValue(),offered.getCount(),offered.getMinimum(),offered.getMaximum());
    }

    protected void forceSpecificCombine( ISharedElement offered) {
        getEngine().forceAdd(offered.getValue(),offered.getCount(),offered.getMinimum(),offered.getMaximum());
    }

    public void reset() {
        getEngine().reset();
    }

    public void combineValue(long value) {
        getEngine().addInstance(value);
    }
    private static class HCSaturatingCounter {
        long fValue;

        long fCount;

        long fMinimum;

        long fMaximum;
        public HCSaturatingCounter() {}
        public void add(long delta, long count, long otherMinimum, long otherMaximum) {
            // An offered element with zero count adds nothing, so its value and bounds are
            // ignored; forceAdd merges them anyway.
            if(count==0) {
                return;
            }
            forceAdd(delta, count, otherMinimum, otherMaximum);
            
            return;
        }
        public void forceAdd(long delta, long count, long otherMinimum, long otherMaximum) {
            // On the first data point the offered value replaces the current one; after that the
            // larger value is kept. Example: a current value of 5 with count 2 stays 5 when 3 is
            // offered and becomes 8 when 8 is offered.
            if(fCount==0) {
                fValue = delta;
            } else {
                if(delta > fValue) {
                    fValue = delta;
                }
            }
            if(fCount==0||otherMinimum < fMinimum) {
                fMinimum = otherMinimum;
            }
            // The bounds are widened to include the merged value itself, so the minimum never
            // exceeds it and the maximum is never below it.
            if(fValue < fMinimum) {
                fMinimum = fValue;
            }
            if(fCount==0||otherMaximum > fMaximum) {
                fMaximum = otherMaximum;
            }
            if(fValue > fMaximum) {
                fMaximum = fValue;
            }
            // The count grows by the offered count, not by one.
            incrementDataPointCountNonSync(count);
        }
        public void reset() {
            fValue = 0;
            fCount = 0;
            fMinimum = 0;
            fMaximum = 0;
        }
        public HCSaturatingCounter getBookmark() {
            HCSaturatingCounter result = new HCSaturatingCounter();
            result.fCount = this.fCount;
            result.fValue = this.fValue;
            result.fMinimum = this.fMinimum;
            result.fMaximum = this.fMaximum;
            return result;
        }
        public long getValue() {
            return fValue;
        }
        public long getMinimum() {
            return fMinimum;
        }
        public long getMaximum() {
            return fMaximum;
        }
        protected void directSetIntMinimum(long minimum) {
            fMinimum = minimum;
        }
        protected void directSetIntMaximum(long maximum) {
            fMaximum = maximum;
        }
        public void addInstance(long delta) {
            setValueUnsync(delta);
        }
        void setValueUnsync(long value) {
            // Example: from count 0, value 7 sets value, minimum and maximum to 7 and count to 1;
            // a later 4 keeps the value at 7, sets the minimum to 4 and raises the count to 2.
            fValue = fCount == 0 ? value : Math.max(fValue, value);
            syncSinglePointBounds(value);
            incrementDataPointCountNonSync();
        }
        protected void syncSinglePointBounds(long value) {
            if(fCount > 0) {
                if(value > fMaximum) {
                    fMaximum = value;
                }
                if(value < fMinimum) {
                    fMinimum = value;
                }
            } else {
                fMinimum = value;
                fMaximum = value;
            }
        }
        protected final void incrementDataPointCountNonSync() {
            fCount += 1;
        }
        protected final void incrementDataPointCountNonSync(long deltaCount) {
            fCount += deltaCount;
        }
        public String toString() {
            return fValue+";"+fCount+";"+fMaximum+";"+fMinimum;
        }
    }
    protected void decrease() {
        // Records one below the current value. While the count is above zero the value keeps its
        // maximum, so this can only lower the minimum and raise the count.
        getEngine().addInstance(getEngine().getValue()-1);
    }

    protected void increase() {
        // Records one above the current value, which raises the value, widens the maximum if
        // needed and adds one to the count.
        getEngine().addInstance(getEngine().getValue()+1);
    }
    public String toString() {
        return super.toString()+";"+getEngine().toString();
    }
    public void resetMinMax() {
        // Clears the bounds and the count but keeps the value, so the next reading replaces it
        // outright.
        getEngine().fMinimum=0;
        getEngine().fMaximum=0;
        getEngine().fCount=0;
    }
}
