/*
 * A gatherer element that keeps a running value and a count packed together in one
 * DoubleIntInLong, and the minimum and maximum in another, so each pair is updated as a unit.
 * Increase and decrease move the value by one, fold the new value into the min/max pair, and pass
 * the start time to combineTime. Merge adds another instance's value and count into this one.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.DoubleIntInLong;
import com.dorratra.introscope.agent.trace.cas.ICASSharedElement;
import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class AtomicCountMetricGathererWrapper extends BaseMetricGathererWrapper implements ICASSharedElement {
    /**
     * First half is the value and second half the count, as getValue and getCount read them.
     */
    private final DoubleIntInLong valueAndCount;

    /**
     * First half is the minimum, second half the maximum.
     */
    private final DoubleIntInLong minAndMax;

    protected AtomicCountMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
        super(shouldBeConsumedOnRead);
        valueAndCount = new DoubleIntInLong();
        minAndMax = new DoubleIntInLong();
    }

    public AtomicCountMetricGathererWrapper(boolean shouldBeConsumedOnRead, DoubleIntInLong otherValueAndCount, DoubleIntInLong otherMinAndMax) {
        super(shouldBeConsumedOnRead);
        valueAndCount = new DoubleIntInLong(otherValueAndCount);
        minAndMax = new DoubleIntInLong(otherMinAndMax);
    }

    /**
     * Snapshot copying both pairs with the same consume-on-read flag.
     */
    public ISharedElement getThreadSafeBookmark() {
        return new AtomicCountMetricGathererWrapper(shouldBeConsumendOnRead(), valueAndCount, minAndMax);
    }

    public void merge(IGathererElement other) {
        if (other instanceof AtomicCountMetricGathererWrapper) {
            // The other side's pair is copied first so its value and count come from one read. For
            // example, this at value 5 and count 2 merged with 3 and 1 gives 8 and 3.
            DoubleIntInLong otherValueAndCount = new DoubleIntInLong(((AtomicCountMetricGathererWrapper) other).valueAndCount);
            int otherCount = otherValueAndCount.getSecond();
            // An empty counterpart leaves this element unchanged, min and max included.
            if (otherCount == 0)
                return;
            int otherValue = otherValueAndCount.getFirst();
            int mergedCount = valueAndCount.getSecond() + otherCount;
            int mergedValue = valueAndCount.getFirst() + otherValue;
            valueAndCount.set(mergedValue, mergedCount);
            // using both min and max to increase the precision of this merge.
            long otherMin = other.getMinimum();
            long otherMax = other.getMaximum();
            updateMinMax(otherMin, otherMax, mergedValue);
            return;
        }
        // Only instances of this class can be merged.
        throw new RuntimeException("Cannot merge atomic with " + other.getClass());
    }

    /**
     * Takes the smaller of merged value and other minimum, and the larger of merged value and
     * other maximum. Both go through setMinMax after being narrowed to int.
     */
    private void updateMinMax(long otherMin, long otherMax, long mergedValue) {
        long proposedMin = mergedValue < otherMin ? mergedValue : otherMin;
        long proposedMax = mergedValue > otherMax ? mergedValue : otherMax;
        minAndMax.setMinMax((int) proposedMin);
        minAndMax.setMinMax((int) proposedMax);
    }

    public void combineValue(long value) {
        // The value is narrowed to int before it is added.
        int newValue = valueAndCount.add((int) value);
        minAndMax.setMinMax(newValue);
    }

    public void decrease(long startTime) {
        int newValue = valueAndCount.decrease();
        minAndMax.setMinMax(newValue);
        combineTime(startTime);
    }

    public long getCount() {
        return valueAndCount.getSecond();
    }

    public IGathererElement getInstance() {
        return new AtomicCountMetricGathererWrapper(shouldBeConsumendOnRead());
    }

    public long getMaximum() {
        return minAndMax.getSecond();
    }

    public long getMinimum() {
        return minAndMax.getFirst();
    }

    public long getValue() {
        return valueAndCount.getFirst();
    }

    public void increase(long startTime) {
        int newValue = valueAndCount.increase();
        minAndMax.setMinMax(newValue);
        combineTime(startTime);
    }

    public void reset() {
        valueAndCount.reset();
        minAndMax.reset();
    }

    public ICASSharedElement getCASInstance() {
        return (ICASSharedElement) getInstance();
    }

    public ISharedElement getSharedElementInstance() {
        return (ISharedElement) getInstance();
    }

    public void resetMinMax() {
        minAndMax.reset();
    }

    public void setValue(long value) {
        // cannot set the value here: the only case where it may be set is in a
        // combineValue scenario; but when I combine values I need to increase
        // the
        // count and the value too.
    }

    /**
     * The end time is ignored; only the start time reaches combineTime.
     */
    public void increase(long endTime, long startTime) {
        increase(startTime);
    }

    public void decrease(long endTime, long startTime) {
        decrease(startTime);
    }

}
