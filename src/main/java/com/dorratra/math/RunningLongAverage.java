package com.dorratra.math;

/**
 * The running average, count, minimum and maximum of a series of long values. With no values all
 * four are 0. The average is truncated toward zero. Not synchronized.
 */
public class RunningLongAverage
{
    private long fSum;
    private long fCount;
    private long fMinimum;
    private long fMaximum;

    public void combineValue(long value)
    {
        // A single value is a batch of one whose average, minimum and maximum are all that value.
        combineValue(value, 1, value, value);
    }

    /**
     * Folds in count values whose average, minimum and maximum are given.
     */
    public void combineValue(long average, long count, long minimum, long maximum)
    {
        // Empty or negative batches are ignored, so they can neither count nor move the minimum
        // and maximum.
        if (count <= 0)
        {
            return;
        }
        // The first batch takes its minimum and maximum as they are. Otherwise the starting 0
        // would win every comparison.
        if (fCount == 0)
        {
            fMinimum = minimum;
            fMaximum = maximum;
        }
        else
        {
            fMinimum = Math.min(fMinimum, minimum);
            fMaximum = Math.max(fMaximum, maximum);
        }
        // For example, 5 followed by a batch (6, 2, 4, 8) gives sum 17, count 3 and average 5.
        fSum += average * count;
        fCount += count;
    }

    public long getAverage()
    {
        // Division truncates toward zero, so a sum of -7 over 2 values gives -3.
        return fCount == 0 ? 0 : fSum / fCount;
    }

    public long getCount()
    {
        return fCount;
    }

    public long getMinimum()
    {
        return fMinimum;
    }

    public long getMaximum()
    {
        return fMaximum;
    }

    public void reset()
    {
        fSum = 0;
        fCount = 0;
        // After reset the object behaves like a new one.
        fMinimum = 0;
        fMaximum = 0;
    }
}
