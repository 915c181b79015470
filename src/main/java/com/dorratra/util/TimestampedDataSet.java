package com.dorratra.util;

/*
 * Holds several series of values over a scrolling window of quantized timestamps.
 * Slots without data hold the hole value.
 */

public class TimestampedDataSet {
private static final double[] kHiddenValues      = new double[0];
private static final double[] kHiddenTimestamps = kHiddenValues;

//
// Constructors.
//

private TimestampedDataSet () {
	this.fDataSetWindowLength = 0; // Dummy.
	this.fQuantum             = 0;
	this.fHoleValue           = 0.0;
}

/**
 * Constructs an empty <code>TimestampedDataSet</code>. Invoke {@link #addSeries addSeries ()}
 * to add series to the <code>TimestampedDataSet</code> under construction.
 *
 * @param  initialDataSetWindowStart The timestamp at which the DataSet window starts.
 * @param  dataSetWindowLength       The number of indices along the time axis.
 * @param  quantum                   The minimum quantum between values.
 * @param  holeValue                 The value to be associated with holes.
 */
public TimestampedDataSet (long  initialDataSetWindowStart,
						   int   dataSetWindowLength,
						   long  quantum,
						   double holeValue) {
	fDataSetWindowStart = initialDataSetWindowStart;
	fDataSetWindowLength = dataSetWindowLength;
	fQuantum             = quantum;
	fHoleValue           = holeValue;
	setDataSetWindowSynchronized (false);

	initData ();
}

public int getSeriesCount () {
	return fTimestampedValues.length;
}

/**
 * Allocates another series.
 */
public void addSeries () {
	// The new series is appended last, so its index is getSeriesCount () - 1 and the visibility
	// mask must grow to the same length.
	fTimestampedValues =
		(double[][]) ArrayUtilities.addElementToObjectArray (fTimestampedValues,
															 new double[0],
															 double[].class);

	{ // Grow the visibility mask.
		boolean[] temp = new boolean[fTimestampedValues.length];

		for (int i = 0; i < fIsVisible.length; i++)
			temp[i] = fIsVisible[i];

		// New series start visible.
		temp[fIsVisible.length] = true;
		fIsVisible = temp;
	}

	final int newSeriesIndex = getSeriesCount () - 1;

	// Allocate space and set initial data.
	fTimestampedValues[newSeriesIndex] = new double[getDataSetWindowLength ()];
	for (int i = 0, windowLength = getDataSetWindowLength ();
		 i < windowLength;
		 i++)
		fTimestampedValues[newSeriesIndex][i] = getHoleValue ();
}

/**
 * Discards existing series before adding, so the count ends at numSeries.
 */
public void setNumSeries (int numSeries) {
	initData ();

	for (int i = 0; i < numSeries; i++)
		addSeries ();
}

/**
 * Adds a datapoint, scrolling the DataSet window as needed.
 *
 * @param  seriesIndex                    Index describing which series this datapoint is to be associated with.
 * @param  timestamp                      Raw value of the timestamp to be added; it is divided by the quantum
 *                                        to find the DataPoint Array index.
 * @param  value                          Value to be associated with the specified series and timestamp.
 */
public void addTimestampedDataPoint (int  seriesIndex,
									 long timestamp,
									 double value) {
	// If this is the first timestamp, then use it to synchronize the DataSet window.
	if (!isDataSetWindowSynchronized ()) {
	    // The first point sets the window so the window ends at that timestamp; the adjust call
	    // below then scrolls it by one slot so the point lands in the last slot.
	    synchronizeDataSetWindow (timestamp);
	    setDataSetWindowSynchronized (true);
	}
  
	// Scroll the DataSet window as necessary to accomodate the specified timestamp.
	adjustDataSetWindowToTimestamp (timestamp);
  
	adjustRange (value); // Take care of min/max bookkeeping tasks.
	
	// Finally, add the specified value to the proper DataPoint Array index.
	fTimestampedValues[seriesIndex][getTimestampIndex (timestamp)] = value;     
}

/**
 * The hole value doubles as "no min/max yet", so a real value equal to the hole value is never
 * counted in the range.
 */
private final void adjustRange (double value) {
	if (value == getHoleValue ()) {
		return;
	}
  
	if (fMin == getHoleValue () || value < fMin) fMin = value;
	if (fMax == getHoleValue () || value > fMax) fMax = value;
}

public void bringToFront (int index) {
	ArrayUtilities.moveElementToFront (fTimestampedValues, index);
	ArrayUtilities.moveElementToFront (fIsVisible,         index);
}
  
public void sendToBack (int index) {
	ArrayUtilities.moveElementToBack (fTimestampedValues, index);
	ArrayUtilities.moveElementToBack (fIsVisible,         index);
}
  
public void setVisible (int seriesIndex, boolean visible) {
	fIsVisible[seriesIndex] = visible;
}
  
public void setAllVisible (boolean visible) {
	for (int i = 0; i < fIsVisible.length; i++)
		fIsVisible[i] = visible;
}
  
public double[] getVisibleSeriesValues (int seriesIndex) {
	// Hidden series return a shared empty array; callers must not write into it.
	return fIsVisible[seriesIndex] ? getSeriesValues (seriesIndex) : kHiddenValues;
}
  
public double[] getSeriesValues (int seriesIndex) {
	return fTimestampedValues[seriesIndex];
}
  
public double[] getVisibleTimestamps (int seriesIndex) {
	return fIsVisible[seriesIndex] ? getTimestamps () : kHiddenTimestamps;
}
  
public double[] getTimestamps () {
	final double[] timestamps = new double [getDataSetWindowLength ()];
  
	for (int i = 0; i < getDataSetWindowLength (); i++)
		timestamps[i] = getTimestampDataPointIndex (i);
  
	return timestamps;
}

public Range getDataSetValueRange () {
	// With no data both bounds are the hole value; a bound that is still the hole value is
	// replaced by an infinity, and each bound is then set back to the hole value.
	double maxValue = Double.NEGATIVE_INFINITY;
	double minValue = Double.POSITIVE_INFINITY;
  
	if (fMin != getHoleValue ()) minValue = fMin;
	if (fMax != getHoleValue ()) maxValue = fMax;
  
	if (minValue == Double.POSITIVE_INFINITY) minValue = getHoleValue ();
	if (maxValue == Double.NEGATIVE_INFINITY) maxValue = getHoleValue ();

	return new Range (minValue, maxValue);
}

/**
 * Full rescan of every slot of every series; scrolling calls this only when a dropped value may
 * have been the min or max.
 */
private void rerange () {
	double newMin = getHoleValue ();
	double newMax = getHoleValue ();
  
	for (int i = 0; i < fTimestampedValues.length; i++)
	{
		for (int j = 0; j < fTimestampedValues[i].length; j++)
		{
			final double val =
				fTimestampedValues      [i][j];
			if (val != getHoleValue ())
			{
				if (newMin == getHoleValue () || val < newMin) newMin = val;
				if (newMax == getHoleValue () || val > newMax) newMax = val;
			}
		}
	}

	fMin = newMin;
	fMax = newMax;
}


public double getDataPoint (int seriesIndex, int dataPointIndex) {
	return fTimestampedValues[seriesIndex][dataPointIndex];
}

public long getDataSetWindowStart () {
    return fDataSetWindowStart;
}

public long getDataSetWindowEnd () {
    // Exclusive end: start 1000, length 10, quantum 100 gives 2000.
    return getDataSetWindowStart () + (getDataSetWindowLength () * getQuantum ());
}

//
// Private implementation and members.
//

private void initData () {
    fTimestampedValues = new double[0][0];
    fIsVisible        = new boolean[0];
    
    fMin = getHoleValue ();
    fMax = getHoleValue ();
}

/**
 * Keeps every series and the window length; only values, range and visibility are reset.
 */
private void clearData () {
	fMin = getHoleValue ();
	fMax = getHoleValue ();
  
	for (int i = 0; i < getSeriesCount (); i++)
	{
		fIsVisible                 [i]    = true;
		for (int j = 0; j < getDataSetWindowLength (); j++)
			fTimestampedValues[i][j] = getHoleValue ();
	}
}

private boolean isDataSetWindowSynchronized () {
    return fDataSetWindowSynchronized;
}

private void setDataSetWindowSynchronized (boolean dataSetWindowSynchronized) {
    fDataSetWindowSynchronized = dataSetWindowSynchronized;
}

private long getQuantum () {
    return fQuantum;
}

// Translate DatapointIndex to TimestampedDataPointIndex.
public double getTimestampDataPointIndex (int dataPointIndex) {
    return getDataSetWindowStart () + (dataPointIndex * getQuantum ());
}

private void adjustDataSetWindowToTimestamp (long timestamp) {
    final int timestampIndex = getTimestampIndex (timestamp);
    
    // First, scroll left.
    if (timestampIndex < 0) scrollDataSetWindow (timestampIndex);
    
    // Next, scroll right.
    if (timestampIndex >= getDataSetWindowLength ()) {
	// Scrolls just enough that the timestamp lands in the last slot: length 10, index 12 scrolls
	// by 3, and the index becomes 9.
	scrollDataSetWindow (timestampIndex - (getDataSetWindowLength () - 1));
    }
}
/**
 * Figure out DataPoint Array index for specified timestamp.
 */
private int getTimestampIndex (long timestamp) {
    // Both sides are divided by the quantum before subtracting, so indices follow quantum
    // boundaries; with quantum 100, start 950 and timestamp 1049 give 10 - 9 = 1. A zero quantum
    // throws ArithmeticException.
    final long rawTimestampIndex      = (timestamp / getQuantum ());
    final long rawFirstTimestampIndex = (getDataSetWindowStart () / getQuantum ());
    
    return (int) (rawTimestampIndex - rawFirstTimestampIndex);
}

/**
 * @param  timestamp Synchronizes the DataSet window with the specified raw timestamp
 *                   value by adjusting the DataSet window starting value.
 *
 * Note: This function assumes the DataSet window is empty; i.e., no DataPoints have been added yet.
 */
private void synchronizeDataSetWindow (long timestamp) {
    // Back the window start off from the timestamp by a full window length.
    fDataSetWindowStart = timestamp - (getQuantum () * getDataSetWindowLength ());
}

private int getDataSetWindowLength () {
    return fDataSetWindowLength;
}

private void setDataSetWindowStart (long newDataSetWindowStart) {
    fDataSetWindowStart = newDataSetWindowStart;
}

private void scrollDataSetWindow (int numUnitsToScroll) {
    if (numUnitsToScroll == 0) return;
    
    // Remove any data that moves off screen when view is scrolled.
    if (Math.abs (numUnitsToScroll) < getDataSetWindowLength ()) {
	final boolean scrollRight    = (numUnitsToScroll > 0);
	final int     sourceIndex    = scrollRight ? numUnitsToScroll : 0;
	final int     destIndex      = scrollRight ? 0 : Math.abs (numUnitsToScroll);
	final int     lengthToCopy   = getDataSetWindowLength () - (Math.abs (numUnitsToScroll));
	
	// For optimization, only recompute value range if a dropped value is at the min or max.
	boolean rerange = false;
	
	for (int i = 0; i < getSeriesCount (); i++)
	    {
		for (int deadl = 0; deadl < sourceIndex; deadl++) {
		    // Inclusive comparisons also catch a dropped value equal to the min or max.
		    if ((fTimestampedValues[i][deadl] != getHoleValue ())
			&&
			((fTimestampedValues[i][deadl] <= fMin) || (fTimestampedValues[i][deadl] >= fMax))) rerange = true;
		}
    
		for (int deadr = (sourceIndex + lengthToCopy); deadr < fTimestampedValues[i].length; deadr++) {
		    if ((fTimestampedValues[i][deadr] != getHoleValue ())
			&&
			((fTimestampedValues[i][deadr] <= fMin) || (fTimestampedValues[i][deadr] >= fMax))) rerange = true;
		}
	
		System.arraycopy (fTimestampedValues[i], (sourceIndex), fTimestampedValues[i], (destIndex), lengthToCopy);
		
		int newValsStartIndex = scrollRight ? lengthToCopy : 0;
		int newValsStopIndex  = scrollRight ? getDataSetWindowLength () : Math.abs (numUnitsToScroll);
		
		for (int j = newValsStartIndex; j < (newValsStopIndex); j++) fTimestampedValues[i][j] = getHoleValue ();
	    }
	
	if (rerange) rerange ();
    }
    else {
	clearData ();
    }
	
    // The start moves even after a full clear, so later indices stay relative to the new start.
    setDataSetWindowStart (getDataSetWindowStart () + (numUnitsToScroll * getQuantum ()));
}

//
// Accessors.
//

protected final double getHoleValue () {
	return fHoleValue;
}

//
// Instance data.
//

private   long     fDataSetWindowStart;         // Value of first Timestamp in DataSet window.
private final int      fDataSetWindowLength;        // Number of indices in DataSet window.
private   boolean  fDataSetWindowSynchronized;  // boolean indicator of whether DataSet window is synchronized to first Timestamped DataPoint.
private   double[][] fTimestampedValues;           // Actual values in Timestamped DataSet grid. Individual series values are segregated by row index in rectangular array.
private   boolean[]  fIsVisible;                   // Indicates whether each series is visible.
private   double   fMin;                    // Minimun value data value.
private   double   fMax;                    // Maximum value data value.
private final long     fQuantum;
private final double fHoleValue;
}
