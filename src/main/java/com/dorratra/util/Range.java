/*
 * Models an immutable interval of doubles in which each end is open or closed, plus a distinct
 * empty range. The constructors normalize the arguments so that the lower bound never exceeds the
 * upper, and each inclusion flag moves with its own value. Membership, containment, intersection
 * and bounding ranges all rest on three private comparators. These order range ends first by value
 * and then by openness through compareBounds, and they rank an empty range after any non-empty
 * one.
 */
package com.dorratra.util;

import com.dorratra.utilities.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.io.Serializable;

public class Range implements Serializable {

	/**
	 * This is the version identifier for serializable objects.
	 */
	private static final long	serialVersionUID					= 4038186240995080238L;

	/**
	 * The only way to get an empty range; every empty range therefore stores the same bounds 0 and
	 * closed ends, which keeps hashCode consistent with equals treating all empty ranges as equal.
	 */
	public Range() {
		fIsEmpty = true;
		fUpperBound = fLowerBound = 0;
		fUpperBoundIncluded = fLowerBoundIncluded = true;
	}

	public Range(double value1, double value2) {
		this(value1, value2, true, true);
	}

	/**
	 * Argument order does not matter: new Range(5, 2, false, true) becomes lower 2 included, upper
	 * 5 not included.
	 */
	public Range(double value1, double value2, boolean value1Included, boolean value2Included) {
		fIsEmpty = false;

		// normalize the range
		if (value1 <= value2) {
			fLowerBound = value1;
			fUpperBound = value2;
			fLowerBoundIncluded = value1Included;
			fUpperBoundIncluded = value2Included;
		}
		else {
			fLowerBound = value2;
			fUpperBound = value1;
			fLowerBoundIncluded = value2Included;
			fUpperBoundIncluded = value1Included;
		}
	}

	public boolean isEmpty() {
		return fIsEmpty;
	}

	/**
	 * An empty range holds no value; at an open end the bound itself counts as outside, so for
	 * (2,5] the value 2 is rejected and 5 accepted.
	 */
	public boolean valueInRange(double value) {
		if (!isEmpty() && !valueBelowRange(value) && !valueAboveRange(value)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * True when this starts no later and ends no earlier: [0,5] contains (0,5]. Because empty
	 * sorts last, two empty ranges contain each other, but an empty and a non-empty range never
	 * contain one another.
	 */
	public boolean contains(Range candidateRange) {
		boolean containsRange = false;

		if (compareRangeLowValues(this, candidateRange) <= 0 && compareRangeHighValues(this, candidateRange) >= 0) {
			containsRange = true;
		}

		return containsRange;
	}

	/**
	 * lowestRange starts first (ties pick intersectingRange); highestRange ends last (ties pick
	 * this). If one range does both, the other argument is returned itself, not a copy. Otherwise
	 * the earlier range's end is compared with the later range's start: [0,2] and [3,8] give
	 * empty, [0,3] and [3,8] give [3,3], and [0,5] and [3,8] give new Range(5, 3), which the
	 * constructor normalizes to [3,5].
	 */
	public Range intersect(Range intersectingRange) {
		Range intersection = null;

		if (this.isEmpty() || intersectingRange.isEmpty()) {
			intersection = new Range();
		}
		else {
			Range lowestRange = compareRangeLowValues(this, intersectingRange) < 0 ? this : intersectingRange;
			Range highestRange = compareRangeHighValues(this, intersectingRange) < 0 ? intersectingRange : this;

			if (lowestRange == highestRange) {
				Range encompassedRange = lowestRange == this ? intersectingRange : this;
				intersection = encompassedRange;
			}
			else {
				int comparison = compareRangeHighValueToRangeLowValue(lowestRange, highestRange);

				switch (comparison) {
					case (-1) : {
						intersection = new Range();
						break;
					}

					case (0) : {
						intersection = new Range(lowestRange.getUpperBound(), lowestRange.getUpperBound());
						break;
					}

					case (1) : {
						intersection = new Range(lowestRange.getUpperBound(),
									   highestRange.getLowerBound(),
									   lowestRange.isUpperBoundIncluded(),
									   highestRange.isLowerBoundIncluded());
						break;
					}

					// compareRangeHighValueToRangeLowValue yields only -1, 0 or +1, so any other
					// value is reported through the assertion.
					default : {
						Assertion.wilyAssert(Messages.getString("Range.ComputeIntersectionzError_Log")); //$NON-NLS-1$
						break;
					}
				}
			}
		}

		Assertion.wilyAssert(intersection != null, Messages.getString("Range.ComputeIntersectionzError_Log")); //$NON-NLS-1$

		return intersection;
	}

	/**
	 * Smallest range covering both, gap included: [0,2] and [5,8] give [0,8]. If either is empty
	 * the other argument object is returned as is.
	 */
	public static Range getBoundingRange(Range r1, Range r2) {
		// Handle two trivial cases first
		if (r1.isEmpty()) {
			return r2;
		}

		if (r2.isEmpty()) {
			return r1;
		}

		// Determine which range holds the lowest value
		double lower;
		boolean lowerIncluded;
		// At equal values a closed start compares lower, so [0,… wins over (0,…; a full tie takes
		// r2, whose bound and flag are identical.
		if (compareRangeLowValues(r1, r2) < 0) {
			lower = r1.fLowerBound;
			lowerIncluded = r1.fLowerBoundIncluded;
		}
		else {
			lower = r2.fLowerBound;
			lowerIncluded = r2.fLowerBoundIncluded;
		}

		// Determine which range holds the upper value
		double upper;
		boolean upperIncluded;
		// The inverted flags used in compareRangeHighValues make a closed end compare higher, so
		// …,5] beats …,5).
		if (compareRangeHighValues(r1, r2) > 0) {
			upper = r1.fUpperBound;
			upperIncluded = r1.fUpperBoundIncluded;
		}
		else {
			upper = r2.fUpperBound;
			upperIncluded = r2.fUpperBoundIncluded;
		}

		// Create the union [lower , upper]
		return new Range(lower, upper, lowerIncluded, upperIncluded);
	}

	/**
	 * Compares <code>this</code> Range object against the
	 * specified object. Returns <code>true</code> if the
	 * object is a range equal to this range.
	 * <p>
	 * 
	 * @param candidateObject
	 *        is the object to find equality with
	 *        this <code>Range</code> object
	 * @return <code>true</code> if the specified object is
	 *        a range equal to this <code>Range</code> object
	 */
	public boolean equals(Object candidateObject) {
		Range candidateRange;

		if (!(candidateObject instanceof Range)) {
			return false;
		}

		candidateRange = (Range) candidateObject;

		// Empty ranges are equal to each other whatever they store; bounds are otherwise compared
		// with ==.
		if (candidateRange.isEmpty() && this.isEmpty()) {
			return true;
		}

		if (candidateRange.isEmpty() || this.isEmpty()) {
			return false;
		}

		if (this.getLowerBound() == candidateRange.getLowerBound() &&
			this.getUpperBound() == candidateRange.getUpperBound() && this.isLowerBoundIncluded() == candidateRange.isLowerBoundIncluded() &&
			this.isUpperBoundIncluded() == candidateRange.isUpperBoundIncluded()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a hashcode for this <code>Range</code> object, accumulated
	 * from the emptiness flag, the bounds and their inclusion flags.
	 * <p>
	 * 
	 * @return the hash code for the <code>Range</code> object
	 */
	public int hashCode() {
		int hash = 17;
		hash = HashCodeUtils.accumulateHashCode(hash, this.isEmpty());
		hash = HashCodeUtils.accumulateHashCode(hash, this.getLowerBound());
		hash = HashCodeUtils.accumulateHashCode(hash, this.getUpperBound());
		hash = HashCodeUtils.accumulateHashCode(hash, this.isLowerBoundIncluded());
		hash = HashCodeUtils.accumulateHashCode(hash, this.isUpperBoundIncluded());
		return hash;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(this.getClass().getName());

		if (this.isEmpty()) {
			buffer.append(": empty range"); //$NON-NLS-1$
		}
		else {
			buffer.append(": LowerBound = "); //$NON-NLS-1$
			buffer.append(this.getLowerBound());

			if (this.isLowerBoundIncluded()) {
				buffer.append(" (included)"); //$NON-NLS-1$
			}
			else {
				buffer.append(" (not included)"); //$NON-NLS-1$
			}

			buffer.append(", UpperBound = "); //$NON-NLS-1$
			buffer.append(this.getUpperBound());

			if (this.isUpperBoundIncluded()) {
				buffer.append(" (included)"); //$NON-NLS-1$
			}
			else {
				buffer.append(" (not included)"); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}

	// ////////////////////////////////////
	// Getters...
	//
	public double getLowerBound() {
		return fLowerBound;
	}

	public double getUpperBound() {
		return fUpperBound;
	}

	public boolean isLowerBoundIncluded() {
		return fLowerBoundIncluded;
	}

	public boolean isUpperBoundIncluded() {
		return fUpperBoundIncluded;
	}

	private boolean valueBelowRange(double value) {
		return isLowerBoundIncluded() ? value < getLowerBound() : value <= getLowerBound();
	}

	private boolean valueAboveRange(double value) {
		return isUpperBoundIncluded() ? value > getUpperBound() : value >= getUpperBound();
	}

	/**
	 * Compares range1's upper end with range2's lower end: -1 when a gap separates them, 0 when
	 * they share exactly one closed point, +1 when they overlap. Equal values with either end open
	 * give -1 because no point is shared.
	 */
	private static int compareRangeHighValueToRangeLowValue(Range range1, Range range2) {
		int comparison;

		if (range1.isEmpty() && range2.isEmpty()) {
			comparison = 0;
		}
		else if (range1.isEmpty() != range2.isEmpty()) {
			comparison = range2.isEmpty() ? -1 : +1;
		}
		else if (range1.getUpperBound() == range2.getLowerBound()) {
			comparison = range1.isUpperBoundIncluded() && range2.isLowerBoundIncluded() ? 0 : -1;
		}
		else {
			comparison = compareBounds(range1.getUpperBound(),
									   range2.getLowerBound(),
									   range1.isUpperBoundIncluded(),
									   range2.isLowerBoundIncluded(),
									   -1);
		}

		return comparison;
	}

	/**
	 * Negative when range1 starts lower; at equal values a closed start is lower than an open one.
	 */
	private static int compareRangeLowValues(Range range1, Range range2) {
		int comparison;

		if (range1.isEmpty() && range2.isEmpty()) {
			comparison = 0;
		}
		else if (range1.isEmpty() != range2.isEmpty()) {
			comparison = range2.isEmpty() ? -1 : +1;
		}
		else {
			comparison = compareBounds(range1.getLowerBound(),
									   range2.getLowerBound(),
									   range1.isLowerBoundIncluded(),
									   range2.isLowerBoundIncluded(),
									   0);
		}

		return comparison;
	}

	/**
	 * Positive when range1 reaches higher; at equal values a closed end counts as higher than an
	 * open one.
	 */
	private static int compareRangeHighValues(Range range1, Range range2) {
		int comparison;

		if (range1.isEmpty() && range2.isEmpty()) {
			comparison = 0;
		}
		else if (range1.isEmpty() != range2.isEmpty()) {
			comparison = range2.isEmpty() ? -1 : +1;
		}
		else {
			// At equal values an open upper end sorts first, so the inclusion flags are inverted.
			comparison = compareBounds(range1.getUpperBound(),
									   range2.getUpperBound(),
									   !range1.isUpperBoundIncluded(),
									   !range2.isUpperBoundIncluded(),
									   0);
		}

		return comparison;
	}

	/**
	 * At equal values, both closed gives 0, one closed puts the closed one first, and both open
	 * return direction. When the values differ, both remaining branches give -1 exactly when
	 * bound1 is smaller, whatever the flags.
	 */
	private static int compareBounds(double bound1,
							  double bound2,
							  boolean bound1Included,
							  boolean bound2Included,
							  int direction) {
		int comparison;
		boolean bound1lower;

		if (bound1 == bound2) {
			if (bound1Included && bound2Included) {
				comparison = 0;
			}
			else if (bound1Included || bound2Included) {
				comparison = bound1Included ? -1 : +1;
			}
			else {
				comparison = direction;
			}
		}
		else if (bound1Included == bound2Included) {
			comparison = bound1 < bound2 ? -1 : +1;
		}
		else {
			bound1lower = bound1Included ? bound1 <= bound2 : bound2 >= bound1;

			comparison = bound1lower ? -1 : +1;
		}

		return comparison;
	}

	/**
	 * All bound fields are final, so a Range never changes after construction.
	 */
	private final double	fLowerBound;

	private final double	fUpperBound;

	private final boolean	fLowerBoundIncluded;

	private final boolean	fUpperBoundIncluded;

	private final boolean	fIsEmpty;
}
