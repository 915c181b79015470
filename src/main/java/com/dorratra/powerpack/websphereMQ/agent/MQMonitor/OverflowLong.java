package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;

public class OverflowLong {

	private Logger logger = Logger.getLogger(OverflowLong.class);

	public static final long GUARD_BITS = 6;
	public static final long METRIC_VALUE_UNKNOWN_MINIMUM = Long.MAX_VALUE;
	public static final long METRIC_VALUE_UNKNOWN_MAXIMUM = Long.MIN_VALUE;
	/**
	 * Any magnitude at or above this limit is treated as overflow, and the two OVERFLOW values
	 * double as sentinels that every method returns rather than a wrapped value. Long.MAX_VALUE >>
	 * 6 is 144115188075855871 (2^57 - 1). That leaves six bits of headroom, so doubling or adding
	 * two in-range magnitudes cannot wrap a long.
	 */
	public static final long METRIC_VALUE_POSITIVE_OVERFLOW = Long.MAX_VALUE >> GUARD_BITS;
	public static final long METRIC_VALUE_NEGATIVE_OVERFLOW = -METRIC_VALUE_POSITIVE_OVERFLOW;

	/**
	 * Returns x*y/z truncated toward zero, with the sign taken only from x. _y and _z are used as
	 * given, so callers pass non-negative values. A result at or beyond the limit comes back as
	 * the signed OVERFLOW sentinel. A zero x or y returns 0 before z is used; otherwise a z of 0
	 * throws ArithmeticException.
	 */
	public static long x_Times_y_DividedBy_z(long x, long _y, long _z) {

		final boolean xGTOrEqZero = x>=0L;
		final long _x = xGTOrEqZero ? x : -x;

		// Zero is checked before the overflow test, so 0 times an over-limit value still gives 0
		// rather than OVERFLOW.
		if (x==0L || _y==0L)	return 0L;
		if (_x >= METRIC_VALUE_POSITIVE_OVERFLOW
				||
				_y >= METRIC_VALUE_POSITIVE_OVERFLOW)
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;

		// ((x * _y)/_z) most accurate, but might be out of range
		long xTimesYDividedbyZ = _x <= Long.MAX_VALUE/_y ? _x*_y/_z : -1L;
		// A product that would pass Long.MAX_VALUE gives -1, so the exact form is rejected and
		// the divide-first fallback is tried.
		if (xTimesYDividedbyZ >= 0 && xTimesYDividedbyZ < METRIC_VALUE_POSITIVE_OVERFLOW)
			return xGTOrEqZero ? xTimesYDividedbyZ : -xTimesYDividedbyZ;

		// choose to divide the larger number before multiplying
		if (_x > _y)
			// ((_x/_z) * _y) keep as much precision as possible and accuracy for large numbers
			xTimesYDividedbyZ = times(_x/_z, _y); // Note: x_Times_y_DividedBy_z(_x, _y, _z) not used here as it would lead to infinite recursion.
		else
			// ((_y/_z) * _x) keep as much precision as possible and accuracy for large numbers
			xTimesYDividedbyZ = times(_y/_z, _x); // Note: x_Times_y_DividedBy_z(_x, _y, _z) not used here as it would lead to infinite recursion.
		// The divide-first form drops the remainder of the first division, so it is less exact.
		// For example, 7/2*3 gives 9 where 7*3/2 gives 10. It is kept only when it fits.
		if (xTimesYDividedbyZ >= 0 && xTimesYDividedbyZ < METRIC_VALUE_POSITIVE_OVERFLOW)
			return xGTOrEqZero ? xTimesYDividedbyZ : -xTimesYDividedbyZ;

		return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
	}


	/**
	 * a*b for non-negative a and positive b, or -1 when the product would pass Long.MAX_VALUE.
	 */
	private static long times(long a, long b) {
		return a > Long.MAX_VALUE/b ? -1L : a*b;
	}


	/**
	 * Same contract as x_Times_y_DividedBy_z, but the magnitude is rounded half up. It computes
	 * twice the quotient, adds 1 and halves. For example, 5*1/2 gives 2*5*1/2 = 5, then (5+1)>>1 =
	 * 3. A negative x of -5 gives -3.
	 */
	public static long rounded_x_Times_y_DividedBy_z(long x, long _y, long _z) {
		final boolean xGTOrEqZero = x>=0L;
		final long _x = xGTOrEqZero ? x : -x;

		if (x==0L || _y==0L)	return 0L;
		if (_x >= METRIC_VALUE_POSITIVE_OVERFLOW
				||
				_y >= METRIC_VALUE_POSITIVE_OVERFLOW)
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;

		// do rounding, work with twice the result.

		// ((2*_x * _y)/_z) most accurate, but might be out of range
		long _x_2 = _x<<1;
		// The doubled value must stay below twice the limit. A negative value here means the shift
		// itself wrapped.
		final boolean _x_2_isOverFlowed = _x_2<0 || _x_2>=(METRIC_VALUE_POSITIVE_OVERFLOW<<1);
		long _y_2 = _y<<1;
		boolean _y_2_isOverFlowed = _y_2<0 || _y_2>=(METRIC_VALUE_POSITIVE_OVERFLOW<<1);
		long two_xTimesYDividedbyZ;
		// The branches below pick whichever doubled operand still fits. This keeps the extra bit
		// that makes rounding possible.
		if (!_x_2_isOverFlowed & !_y_2_isOverFlowed) {
			two_xTimesYDividedbyZ = _x_2 <= Long.MAX_VALUE/_y ? _x_2*_y/_z : -1L;
			if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1)) {
				; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
			}
			else {
				// choose to divide the larger number before multiplying
				if (_x_2 > _y_2)
					// ((_x_2/_z) * _y) keep as much precision as possible and accuracy for large numbers
					two_xTimesYDividedbyZ = times(_x_2/_z, _y);
				else
					// ((_y_2/_z) * _x) keep as much precision as possible and accuracy for large numbers
					two_xTimesYDividedbyZ = times(_y_2/_z, _x);
			}
		}
		else if (!_x_2_isOverFlowed) {
			two_xTimesYDividedbyZ = _x_2*_y/_z;
			if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1)) {
				; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
			}
			else {
				// choose to divide the larger number before multiplying
				if (_y > _x_2)
					// ((_y/_z) * _x_2) keep as much precision as possible and accuracy for large numbers
					// Note: x_Times_y_DividedBy_z(_x, _y, _z) not used here as it would lead to infinite recursion.
					two_xTimesYDividedbyZ = _y/_z*_x_2;
				else
					// ((_x_2/_z) * _y) keep as much precision as possible and accuracy for large numbers
					// Note: x_Times_y_DividedBy_z(_x, _y, _z) not used here as it would lead to infinite recursion.
					two_xTimesYDividedbyZ = _x_2/_z*_y;
				if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1)) {
					; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
				}
				else
					return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
			}
		}
		else if (!_y_2_isOverFlowed) {
			// Only _y could be doubled here, so the doubling is carried by _y_2 instead of _x.
			two_xTimesYDividedbyZ = _x*_y_2/_z;
			if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1)) {
				; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
			}
			else {
				// choose to divide the larger number before multiplying
				if (_x > _y_2)
					// ((_x/_z) * _y_2) keep as much precision as possible and accuracy for large numbers
					two_xTimesYDividedbyZ = _x/_z*_y_2;
				else
					// ((_y_2/_z) * _x) keep as much precision as possible and accuracy for large numbers
					two_xTimesYDividedbyZ = _y_2/_z*_x;
				if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1)) {
					; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
				}
				else
					return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
			}
		}
		else {
			// Neither operand could be doubled. The -1 is out of range on purpose, so it forces
			// the fallback below.
			two_xTimesYDividedbyZ = -1L;
		}

		if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1))
			; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
		else {
			// choose to divide the larger number before multiplying
			if (_x > _y) {
				// In this fallback, the quotient is doubled after dividing. Rounding then only
				// sees the remainder of _x/_z, so the result can be off from the exact rounding.
				two_xTimesYDividedbyZ = (_x/_z)<<1;
				if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1))
					// ((_x/_z) * _y) keep as much precision as possible and accuracy for large numbers
					two_xTimesYDividedbyZ = times(two_xTimesYDividedbyZ, _y);
			}
			else {
				two_xTimesYDividedbyZ = (_y/_z)<<1;
				if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1)) {
					// ((_y/_z) * _x) keep as much precision as possible and accuracy for large numbers
					two_xTimesYDividedbyZ = times(two_xTimesYDividedbyZ, _x);
				}
			}
			// Even the fallback may not fit. In that case the sentinel is returned instead of a
			// wrapped value.
			if (two_xTimesYDividedbyZ >= 0 && two_xTimesYDividedbyZ < (METRIC_VALUE_POSITIVE_OVERFLOW<<1))
				; // The assignment to two_xTimesYDividedbyZ just above does the job here,so don't do anything here.
			else
				return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
		}

		// Adding 1 before halving rounds halves up. The bound is inclusive because the doubled
		// value is below twice the limit, so after the shift the result is at most the limit.
		long xTimesYDividedbyZ = two_xTimesYDividedbyZ+1L;	// round up the result
		if (xTimesYDividedbyZ >= 0 && xTimesYDividedbyZ <= (METRIC_VALUE_POSITIVE_OVERFLOW<<1))
			xTimesYDividedbyZ = xTimesYDividedbyZ>>1;
		else {
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
		}
		return xGTOrEqZero ? xTimesYDividedbyZ : -xTimesYDividedbyZ;
	}


	/**
	 * Adds two values with overflow saturation. Either input at or beyond the limit gives that
	 * input's signed sentinel, checked x first. An over-limit x therefore decides the result even
	 * if y overflows the other way.
	 */
	public static long x_Plus_y(long x, long y) {
		final boolean xGTOrEqZero = x>=0L;
		final boolean yGTOrEqZero = y>=0L;
		final long _x = xGTOrEqZero ? x : -x;
		final long _y = yGTOrEqZero ? y : -y;

		if (_x >= METRIC_VALUE_POSITIVE_OVERFLOW)
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
		if (_y >= METRIC_VALUE_POSITIVE_OVERFLOW)
			return yGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;

		// Opposite signs with both magnitudes under the limit cannot leave the range, so plain
		// addition is exact.
		if (xGTOrEqZero != yGTOrEqZero)
			return x+y;

		if (x==0L)	return y;
		if (y==0L)	return x;


		// With the same signs, the magnitudes are added. Both are below 2^57, so the sum cannot
		// wrap a long, and only the limit check matters.
		long _xPlusY = _x+_y;
		if (_xPlusY >= 0 && _xPlusY<METRIC_VALUE_POSITIVE_OVERFLOW)
			;
		else {
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
		}

		return xGTOrEqZero ? _xPlusY : -_xPlusY;
	}



	/**
	 * Subtracts with the same saturation rules as x_Plus_y. An over-limit y saturates to the sign
	 * opposite to y's, because subtracting it flips its sign.
	 */
	public static long x_Minus_y(long x, long y) {
		final boolean xGTOrEqZero = x>=0L;
		final boolean yGTOrEqZero = y>=0L;
		final long _x = xGTOrEqZero ? x : -x;
		final long _y = yGTOrEqZero ? y : -y;

		if (_x >= METRIC_VALUE_POSITIVE_OVERFLOW)
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
		if (_y >= METRIC_VALUE_POSITIVE_OVERFLOW)
			return ! yGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;

		// With the same signs, the difference of two in-range values cannot leave the range.
		if (xGTOrEqZero == yGTOrEqZero)
			return x-y;

		if (x==0L)	return -y;
		if (y==0L)	return x;


		// With opposite signs, x - y has magnitude _x + _y and takes the sign of x. For example, 5
		// - (-3) gives 8, and -5 - 3 gives -8.
		long _xMinusY = _x+_y;
		if (_xMinusY >= 0 && _xMinusY<METRIC_VALUE_POSITIVE_OVERFLOW)
			;
		else {
			return xGTOrEqZero ? METRIC_VALUE_POSITIVE_OVERFLOW : METRIC_VALUE_NEGATIVE_OVERFLOW;
		}

		return xGTOrEqZero ? _xMinusY : -_xMinusY;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// test cases /////  test cases /////  test cases /////  test cases /////  //// test cases /////  test cases /////  test cases /////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean test_x_Times_y_DividedBy_z(long signed_Integer1, long positive_Integer2, long positive_Integer3, boolean overflows) {
		long _result = x_Times_y_DividedBy_z(signed_Integer1,positive_Integer2,positive_Integer3);
		// These are reference results computed with plain long arithmetic, so they may wrap.
		// Wrapping is accounted for below.
		final long realResult = signed_Integer1*positive_Integer2/positive_Integer3;
		// These are the two divide-first orders the method may legitimately fall back to. A match
		// with either counts as a pass.
		final long realResultByChoosingMultiply1stSmallFirst = signed_Integer1/positive_Integer3*positive_Integer2;
		final long realResultByChoosingMultiply1stLargeFirst = positive_Integer2/positive_Integer3*signed_Integer1;
		if (_result == METRIC_VALUE_POSITIVE_OVERFLOW	||	_result == METRIC_VALUE_NEGATIVE_OVERFLOW) {
			// With overflows set, any sentinel passes. Every caller with true is built so that the
			// product or sum really exceeds the limit.
			if (overflows)	// if overflow was expected, _result will always be the max value, OVERFLOW
				return true;

			// if overflow was not expected, an OVERFLOW is still correct when realResult itself is out of range
			if (realResult>=METRIC_VALUE_POSITIVE_OVERFLOW || realResult<=-METRIC_VALUE_POSITIVE_OVERFLOW)
				return true;

			// a realResult whose sign differs from that of signed_Integer1 has wrapped around, so it overflowed as well
			if (signed_Integer1>=0) {
				// A reference whose sign differs from x's has wrapped, so the true result was out
				// of range and OVERFLOW is correct.
				if (realResult<0)
					return true;
			}
			else if (realResult>0)
				return true;

			System.out.println("Failed: valid result = "+realResult+" actual result = "+
					(_result == METRIC_VALUE_POSITIVE_OVERFLOW	? "METRIC_VALUE_POSITIVE_OVERFLOW" : "METRIC_VALUE_NEGATIVE_OVERFLOW")
					+
					"  (x*y)/z("+signed_Integer1+", "+positive_Integer2+", "+positive_Integer3+")");
		}

		// if overflow was expected, _result should be 'overflow', OVERFLOW.  However, we got to this point, so
		// it must not have been. Therefore, an 'overflow' should have been reported.
		if (overflows) {	// if overflow was expected, _result will always be the max value, OVERFLOW
			System.out.println("Failed: valid result = overflow"+", actual result = "+_result+"  (x*y)/z("+signed_Integer1+", "+positive_Integer2+", "+positive_Integer3+")");
			return false;
		}

		// _result should equal realResult; we allow the slight precision loss here, hence we also
		// check realResultByChoosingMultiply1stSmallFirst and realResultByChoosingMultiply1stLargeFirst.
		if (_result == realResult)	// the ideal result
			return true;

		// The less exact divide-first result is accepted only when the exact reference does not
		// match.
		if (_result == realResultByChoosingMultiply1stSmallFirst	||	_result == realResultByChoosingMultiply1stLargeFirst)	// the less ideal but allowable result
			return true;

		System.out.println("Failed: valid result = "+realResult+" actual result = "+_result+"  (x*y)/z("+signed_Integer1+", "+positive_Integer2+", "+positive_Integer3+")");
		System.out.println("        valid result might also be = "+realResultByChoosingMultiply1stSmallFirst+" or "+realResultByChoosingMultiply1stLargeFirst);
		return false;
	}



	private static boolean test_rounded_x_Times_y_DividedBy_z(long signed_Integer1, long positive_Integer2, long positive_Integer3, boolean overflows) {

		long _result = rounded_x_Times_y_DividedBy_z(signed_Integer1,positive_Integer2,positive_Integer3);
		// Note: the following code is not the most GENERAL way to calculate what the valid (rounded) result is, but it works as long as
		// the bits of 2*signed_Integer1 don't exceed the size of a long, which it doesn't in these tests.
		final long realResult;
		final long realResultByChoosingMultiply1stSmallFirst;
		final long realResultByChoosingMultiply1stLargeFirst;
		if (signed_Integer1>=0) {
			// The reference rounding mirrors the method: twice the quotient, plus or minus 1 by
			// sign, then halved. Java's division truncates toward zero, so -1 is needed to round
			// negative halves away from zero. For example, (-5*1*2/2 - 1)/2 = -3.
			realResult = (signed_Integer1*positive_Integer2*2/positive_Integer3+1)/2;
			realResultByChoosingMultiply1stSmallFirst = (signed_Integer1*2/positive_Integer3*positive_Integer2+1)/2;
			realResultByChoosingMultiply1stLargeFirst = (positive_Integer2*2/positive_Integer3*signed_Integer1+1)/2;
		} else {
			realResult = (signed_Integer1*positive_Integer2*2/positive_Integer3-1)/2;
			realResultByChoosingMultiply1stSmallFirst = (signed_Integer1*2/positive_Integer3*positive_Integer2-1)/2;
			realResultByChoosingMultiply1stLargeFirst = (positive_Integer2*2/positive_Integer3*signed_Integer1-1)/2;
		}

		if (_result == METRIC_VALUE_POSITIVE_OVERFLOW	||	_result == METRIC_VALUE_NEGATIVE_OVERFLOW) {
			if (overflows)	// if overflow was expected, _result will always be the max value, OVERFLOW
				return true;

			// if overflow was not expected, an OVERFLOW is still correct when realResult itself is out of range
			if (realResult>=METRIC_VALUE_POSITIVE_OVERFLOW || realResult<=-METRIC_VALUE_POSITIVE_OVERFLOW)
				return true;

			// a realResult whose sign differs from that of signed_Integer1 has wrapped around, so it overflowed as well
			if (signed_Integer1>=0) {
				if (realResult<0)
					return true;
			}
			else if (realResult>0)
				return true;

			System.out.println("Failed: valid result = "+realResult+" actual result = "+
					(_result == METRIC_VALUE_POSITIVE_OVERFLOW	? "METRIC_VALUE_POSITIVE_OVERFLOW" : "METRIC_VALUE_NEGATIVE_OVERFLOW")
					+
					" rounded (x*y)/z("+signed_Integer1+", "+positive_Integer2+", "+positive_Integer3+")");
		}

		// if overflow was expected, _result should be 'overflow', OVERFLOW.  However, we got to this point, so
		// it must not have been. Therefore, an 'overflow' should have been reported.
		if (overflows) {	// if overflow was expected, _result will always be the max value, OVERFLOW
			System.out.println("Failed: valid result = overflow"+", actual result = "+_result+" rounded (x*y)/z("+signed_Integer1+", "+positive_Integer2+", "+positive_Integer3+")");
			return false;
		}

		// _result should equal realResult; we allow the slight precision loss here, hence we also
		// check realResultByChoosingMultiply1stSmallFirst and realResultByChoosingMultiply1stLargeFirst.
		if (_result == realResult)	// the ideal result
			return true;

		if (_result == realResultByChoosingMultiply1stSmallFirst	||	_result == realResultByChoosingMultiply1stLargeFirst)	// the less ideal but allowable result
			return true;

		System.out.println("Failed: valid result = "+realResult+" actual result = "+_result+" rounded (x*y)/z("+signed_Integer1+", "+positive_Integer2+", "+positive_Integer3+")");
		System.out.println("        valid result might also be = "+realResultByChoosingMultiply1stSmallFirst+" or "+realResultByChoosingMultiply1stLargeFirst);
		return false;
	}



	private static boolean test_x_Plus_y(long integer1, long integer2, boolean overflows) {
		long _result = x_Plus_y(integer1,integer2);
		// This sum may wrap for extreme inputs, which is why out-of-range references are also
		// accepted as OVERFLOW.
		final long realResult = integer1+integer2;
		if (_result == METRIC_VALUE_POSITIVE_OVERFLOW	||	_result == METRIC_VALUE_NEGATIVE_OVERFLOW) {
			if (overflows)	// if overflow was expected, _result will always be the max value, OVERFLOW
				return true;

			// if overflow was not expected, an OVERFLOW is still correct when realResult itself is out of range
			if (realResult>=METRIC_VALUE_POSITIVE_OVERFLOW || realResult<=METRIC_VALUE_NEGATIVE_OVERFLOW)
				return true;

			System.out.println("Failed: valid result = "+realResult+" actual result = "+
					(_result == METRIC_VALUE_POSITIVE_OVERFLOW	? "METRIC_VALUE_POSITIVE_OVERFLOW" : "METRIC_VALUE_NEGATIVE_OVERFLOW")
					+
					" x_Plus_y("+integer1+", "+integer2+")");
		}

		if (overflows) {	// if overflow was expected, _result will always be the max value, OVERFLOW
			System.out.println("Failed: valid result = overflow, actual result = "+_result+" x_Plus_y("+integer1+", "+integer2+")");
			return false;
		}

		if (_result == realResult)	// the ideal result
			return true;

		System.out.println("Failed: valid result = "+realResult+" actual result = "+_result+" x_Plus_y("+integer1+", "+integer2+")");
		return false;
	}



	private static boolean test_x_Minus_y(long integer1, long integer2, boolean overflows) {
		long _result = x_Minus_y(integer1,integer2);
		final long realResult = integer1-integer2;
		if (_result == METRIC_VALUE_POSITIVE_OVERFLOW	||	_result == METRIC_VALUE_NEGATIVE_OVERFLOW) {
			if (overflows)	// if overflow was expected, _result will always be the max value, OVERFLOW
				return true;

			// if overflow was not expected, an OVERFLOW is still correct when realResult itself is out of range
			if (realResult>=METRIC_VALUE_POSITIVE_OVERFLOW || realResult<=METRIC_VALUE_NEGATIVE_OVERFLOW)
				return true;

			System.out.println("Failed: valid result = "+realResult+" actual result = "+
					(_result == METRIC_VALUE_POSITIVE_OVERFLOW	? "METRIC_VALUE_POSITIVE_OVERFLOW" : "METRIC_VALUE_NEGATIVE_OVERFLOW")
					+
					" x_Minus_y("+integer1+", "+integer2+")");
		}

		if (overflows) {	// if overflow was expected, _result will always be the max value, OVERFLOW
			System.out.println("Failed: valid result = overflow, actual result = "+_result+" x_Minus_y("+integer1+", "+integer2+")");
			return false;
		}

		if (_result == realResult)	// the ideal result
			return true;

		System.out.println("Failed: valid result = "+realResult+" actual result = "+_result+" x_Minus_y("+integer1+", "+integer2+")");
		return false;
	}

	/**
	 * Runs both product methods on each sign of x. It also swaps the roles of x and y. Only the
	 * first argument carries the sign, so the second is passed as a magnitude.
	 */
	private static boolean test_xXyDIVz(long x, long y, long z, boolean overflows) {
		boolean result = true;

		final boolean xGTOrEqZero = x>=0L;
		final boolean yGTOrEqZero = y>=0L;
		final long _x = xGTOrEqZero ? x : -x;
		final long _y = yGTOrEqZero ? y : -y;



		if (!test_x_Times_y_DividedBy_z(x,_y,z,overflows))
			result = false;
		if (!test_x_Times_y_DividedBy_z(-x,_y,z,overflows))
			result = false;
		if (!test_x_Times_y_DividedBy_z(y,_x,z,overflows))
			result = false;
		if (!test_x_Times_y_DividedBy_z(-y,_x,z,overflows))
			result = false;

		if (!test_rounded_x_Times_y_DividedBy_z(x,_y,z,overflows))
			result = false;
		if (!test_rounded_x_Times_y_DividedBy_z(-x,_y,z,overflows))
			result = false;
		if (!test_rounded_x_Times_y_DividedBy_z(y,_x,z,overflows))
			result = false;
		if (!test_rounded_x_Times_y_DividedBy_z(-y,_x,z,overflows))
			result = false;

		return result;
	}

	private static boolean test_xSUMy(long x, long y, boolean overflows) {
		boolean result = true;

		if (!test_x_Plus_y(x,y,overflows))
			result = false;
		if (!test_x_Plus_y(y,x,overflows))
			result = false;
		if (!test_x_Plus_y(-x,-y,overflows))
			result = false;
		if (!test_x_Plus_y(-y,-x,overflows))
			result = false;
		// When overflows is true, mixed signs would cancel instead of overflowing, so those cases
		// are skipped.
		if (!overflows) {	// only test the following when overflows was not set to true for the call
			if (!test_x_Plus_y(x,-y,overflows))
				result = false;
			if (!test_x_Plus_y(-x,y,overflows))
				result = false;
			if (!test_x_Plus_y(y,-x,overflows))
				result = false;
			if (!test_x_Plus_y(-y,x,overflows))
				result = false;
		}

		// x - (-y) has the same magnitude as x + y, so these cases belong with the overflow set.
		if (!test_x_Minus_y(x,-y,overflows))
			result = false;
		if (!test_x_Minus_y(y,-x,overflows))
			result = false;
		if (!test_x_Minus_y(-x,y,overflows))
			result = false;
		if (!test_x_Minus_y(-y,x,overflows))
			result = false;
		// When overflows is true, same-sign subtraction would cancel instead of overflowing, so
		// those cases are skipped.
		if (!overflows) {	// only test the following when overflows was not set to true for the call
			if (!test_x_Minus_y(x,y,overflows))
				result = false;
			if (!test_x_Minus_y(-x,-y,overflows))
				result = false;
			if (!test_x_Minus_y(y,x,overflows))
				result = false;
			if (!test_x_Minus_y(-y,-x,overflows))
				result = false;
		}

		return result;
	}

	private static boolean test_xXyDIVz_xSUMy(long x, long y, long z, boolean overflows) {
		// do two basic tests per call
		if (!test_xXyDIVz(x,y,z,overflows))
			return false;
		if (!test_xSUMy(x,y,overflows))
			return false;
		return true;
	}
	

	 /**
	  * This is a self-test entry point. It exits with 0 only if every group passes, and with -1
	  * otherwise. Each group stops at its first failure.
	  */
	 public static void main(String[] args) {
		 long incrementCount;
		 boolean overallSuccess = true;
		 boolean success = true;

		 System.out.println("\n\n\n****************************************************************");
		 System.out.println("************* Testing class OverflowLong ***********************");
		 System.out.println("****************************************************************\n");
		 System.out.println("For reference: ");
		 System.out.println("	METRIC_VALUE_POSITIVE_OVERFLOW = "+METRIC_VALUE_POSITIVE_OVERFLOW);
		 System.out.println("	METRIC_VALUE_NEGATIVE_OVERFLOW = "+METRIC_VALUE_NEGATIVE_OVERFLOW);

		 System.out.println("\n\n\n**** Testing small numbers ***********************");
		 success = true;
		 // z starts at 1 because z of 0 would throw once x and y are both non-zero.
		 for (long xCounter = 0; xCounter<100 && success; xCounter++)
			 for (long yCounter = 0; yCounter<100 && success; yCounter++)
				 for (long zCounter = 1; zCounter<100 && success; zCounter++)
					 success = test_xXyDIVz_xSUMy(xCounter,yCounter,zCounter,false);
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing normal numbers ***********************");
		 success = true;
		 incrementCount = 7;
		 for (long xCounter = 1; xCounter<1000 && success; xCounter+=incrementCount)
			 for (long yCounter = 1; yCounter<1000 && success; yCounter+=1023)
				 for (long zCounter = 1; zCounter<1000 && success; zCounter+=3)
					 success = test_xXyDIVz_xSUMy(xCounter,yCounter,zCounter,false);
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing very large numbers ***********************");
		 incrementCount = 7;
		 int incrementCount2 = 1023;
		 success = true;
		 // x runs up to 100 below the limit of 144115188075855871, so the products force the
		 // fallback paths.
		 for (long xCounter = 144115188075855771L; xCounter<144115188075855871L && success; xCounter++)
			 for (long yCounter = 1; yCounter<1000 && success; yCounter+=incrementCount)
				 for (long zCounter = yCounter; zCounter<1000 && success; zCounter+=incrementCount2)
					 success = test_xXyDIVz_xSUMy(xCounter,yCounter,zCounter,false);
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing very large numbers where x equals z ***********************");
		 incrementCount = 7;
		 success = true;
		 // Here z equals x, so the exact product x*y wraps. The divide-first path must still give
		 // y exactly.
		 for (long xCounter = 144115188075855771L; xCounter<144115188075855870L && success; xCounter++)
			 for (long yCounter = 1; yCounter<1000 && success; yCounter+=incrementCount)
				 success = test_xXyDIVz(xCounter,yCounter,xCounter,false);
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing zero times overflow inputs ***********************");
		 // A zero y must short-circuit to 0 even when x is far over the limit.
		 success = test_xXyDIVz(Long.MAX_VALUE,0,1,false);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz(Long.MAX_VALUE-1,0,1,false);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz(Long.MAX_VALUE,0,Long.MAX_VALUE,false);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz(Long.MAX_VALUE-1,0,Long.MAX_VALUE,false);
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing overflow inputs ***********************");
		 // inputs at or above the overflow limit, so should be an overflow result.
		 success = test_xXyDIVz_xSUMy(144115188075855872L, 1, 1, true);
		 if (!success)
			 overallSuccess = false;
		 // The first argument is exactly the limit. The checks use >=, so this value already
		 // counts as overflow.
		 success = test_xXyDIVz_xSUMy(144115188075855871L, 1, 1, true);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz_xSUMy(1, 144115188075855872L, 1, true);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz_xSUMy(1, 144115188075855871L, 1, true);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz_xSUMy(144115188075855872L, 144115188075855872L, 1, true);
		 if (!success)
			 overallSuccess = false;
		 success = test_xXyDIVz_xSUMy(144115188075855871L, 144115188075855871L, 1, true);
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing large numbers with overflow ***********************");
		 success = true;
		 for (long xCounter = 72057594037927934L; xCounter>4 && success; xCounter>>=1) {	// cut in half on each loop
			 // y is picked so that x*y is about twice the limit or more. Dividing by z of 1 or 2
			 // still overflows.
			 long yCounter = 144115188075855871L / xCounter*2 + 4;
			 for (long zCounter = 1; zCounter<=2 && success; zCounter++)
				 success = test_xXyDIVz(xCounter,yCounter,zCounter,true);
		 }
		 if (!success)
			 overallSuccess = false;

		 System.out.println("\n\n\n**** Testing large numbers with overflow ***********************");
		 success = true;
		 for (long xCounter = 72057594037927934L; xCounter>2 && success; xCounter>>=1) {	// cut in half on each loop
			final long TWICE_METRIC_VALUE_POSITIVE_OVERFLOW = (METRIC_VALUE_POSITIVE_OVERFLOW<<1);
			 // y starts where x + y first exceeds the limit and doubles until it reaches twice the
			 // limit, so every sum overflows. The z loop only repeats the same sum test.
			 for (long yCounter = METRIC_VALUE_POSITIVE_OVERFLOW-xCounter+1; yCounter<TWICE_METRIC_VALUE_POSITIVE_OVERFLOW && success; yCounter<<=1) {
				 for (long zCounter = 1; zCounter<=2 && success; zCounter++)
					 success = test_xSUMy(xCounter,yCounter,true);
			 }
		 }
		 if (!success)
			 overallSuccess = false;


		 System.exit(overallSuccess ? 0 : -1);
	 } // main
}
