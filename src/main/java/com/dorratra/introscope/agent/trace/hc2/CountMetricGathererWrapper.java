/*
 * Keeps a running count metric: a wrapper around a small counter that holds a current value, a
 * number of data points, and the lowest and highest values seen. getFactory hands out one of two
 * prototype wrappers, chosen by the consumed-on-read flag. getSharedElementInstance makes the
 * working copies, each with its own counter and the same flag. Values reach the counter through
 * setValue, combineValue, merge, increase and decrease, while specificCombine and
 * forceSpecificCombine fold another shared element's value, count, minimum and maximum into this
 * one. No method here takes a lock, so callers must order access themselves.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class CountMetricGathererWrapper extends MetricGathererWrapper {
  /**
   * Must stay declared above the two prototypes: static fields initialize in order and their
   * constructors read this field, so moving it below would leave both prototypes with a null
   * engine.
   */
  private static final HCFluctuatingCounter kNullEngine = new HCFluctuatingCounter();
  private static final CountMetricGathererWrapper kConsumedInstancer =
    new CountMetricGathererWrapper(true);
  private static final CountMetricGathererWrapper kNonConsumedInstancer =
    new CountMetricGathererWrapper(false);

  private final HCFluctuatingCounter engine;

  public static CountMetricGathererWrapper getFactory(boolean shouldBeConsumed) {
    return (shouldBeConsumed) ? kConsumedInstancer : kNonConsumedInstancer;
  }

  private CountMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
    this(shouldBeConsumedOnRead, true);
  }

  private CountMetricGathererWrapper(boolean shouldBeConsumedOnRead, boolean isOnlyInstancer) {
    super(shouldBeConsumedOnRead);
    // Prototypes (isOnlyInstancer true) share kNullEngine, so anything written through either
    // prototype lands in that one counter; working copies get a fresh counter each.
    engine = (isOnlyInstancer) ? kNullEngine : new HCFluctuatingCounter();
  }

  public void setValue(long value) {
    getEngine().setValueUnsync(value);
  }

  public long getValue() {
    return getEngine().getValue();
  }

  private HCFluctuatingCounter getEngine() {
    return engine;
  }

  public IGathererElement getInstance() {
    return null;
  }

  public final ISharedElement getSharedElementInstance() {
    return new CountMetricGathererWrapper(shouldBeConsumendOnRead(), false);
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

  protected void specificCombine(ISharedElement offered) {
    // add ignores an offered element with zero data points, while forceSpecificCombine below
    // merges its value and bounds even then.
    getEngine().add(offered.getValue(), offered.getCount(), offered.getMinimum(), offered.getMaximum());
  }

  protected void forceSpecificCombine(ISharedElement offered) {
    getEngine().forceAdd(offered.getValue(), offered.getCount(), offered.getMinimum(), offered.getMaximum());
  }

  public void reset() {
    getEngine().reset();
  }

  public void combineValue(long value) {
    getEngine().add(value);
  }

  public static class HCFluctuatingCounter {
    long fValue;
    long fCount;
    long fMinimum;
    long fMaximum;

    public void add(long delta, long count, long otherMinimum, long otherMaximum) {
      if (count == 0) {
        return;
      }

      forceAdd(delta, count, otherMinimum, otherMaximum);
    }

    public void forceAdd(long delta, long count, long otherMinimum, long otherMaximum) {
      // Worked example on a fresh counter, forceAdd(5, 2, 1, 4): value becomes 5; count is 0, so
      // minimum takes 1 and maximum takes 4; 5 exceeds 4, so maximum becomes 5; count ends at 2.
      // The running value itself can also widen the bounds.
      fValue += delta;
      if ((fCount == 0) || (otherMinimum < fMinimum)) {
        fMinimum = otherMinimum;
      }
      if (fValue < fMinimum) {
        fMinimum = fValue;
      }
      if ((fCount == 0) || (otherMaximum > fMaximum)) {
        fMaximum = otherMaximum;
      }
      if (fValue > fMaximum) {
        fMaximum = fValue;
      }
      fCount += count;
    }

    public void reset() {
      fValue = fCount = fMinimum = fMaximum = 0;
    }

    public HCFluctuatingCounter getBookmark() {
      HCFluctuatingCounter result = new HCFluctuatingCounter();
      result.fCount = fCount;
      result.fValue = fValue;
      result.fMinimum = fMinimum;
      result.fMaximum = fMaximum;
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

    protected void directSetIntValue(long value) {
      fValue = value;
    }

    protected void directSetIntMinimum(long minimum) {
      fMinimum = minimum;
    }

    protected void directSetIntMaximum(long maximum) {
      fMaximum = maximum;
    }

    public void add(long delta) {
      // Goes through setValueUnsync, so each delta also counts as one data point and can widen the
      // bounds.
      setValueUnsync(getValue() + delta);
    }

    public void increase() {
      fValue++;
      fCount++;
      if (fValue > getMaximum()) {
        directSetIntMaximum(fValue);
      }
    }

    public void decrease() {
      fValue--;
      fCount++;
      if (fValue < getMinimum()) {
        directSetIntMinimum(fValue);
      }
    }

    void setValueUnsync(long value) {
      directSetIntValue(value);
      syncSinglePointBounds(value);
      incrementDataPointCountNonSync();
    }

    protected void syncSinglePointBounds(long value) {
      // With no prior data points the bounds restart at minimum 0 and maximum value, so a first
      // value of 7 leaves minimum 0 and maximum 7; after that a value only widens the range.
      if (fCount > 0) {
        if (value > fMaximum) {
          fMaximum = value;
        }
        if (value < fMinimum) {
          fMinimum = value;
        }
      } else {
        fMinimum = 0;
        fMaximum = value;
      }
    }

    protected final void incrementDataPointCountNonSync() {
      fCount++;
    }

    protected final void incrementDataPointCountNonSync(long deltaCount) {
      fCount += deltaCount;
    }

    public String toString() {
      // Fields appear as value;count;maximum;minimum, with maximum before minimum.
      return fValue + ";" + fCount + ";" + fMaximum + ";" + fMinimum;
    }
  }

  public void merge(long value, long start) {
    // combineTime records the start time in the superclass before the value is added to the
    // counter.
    super.combineTime(start);
    getEngine().add(value);
  }
  
  public void merge(int value, long start) {
    super.combineTime(start);
    getEngine().add(value);
  }
  

  protected void decrease() {
    getEngine().decrease();
  }
  
  protected void increase() {
    getEngine().increase();
  }
  

  public String toString()
  {
    return super.toString() + ";" + getEngine().toString();
  }

  public void resetMinMax() {
    // The value is kept; with count back at 0, the next setValueUnsync treats its value as the
    // first point.
    getEngine().fMinimum = 0;
    getEngine().fMaximum = 0;
    getEngine().fCount = 0;
  }


}
