package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.xml.KMetricTypeDTDConstants;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.DataOutputStream;
import java.io.IOException;

/** Provide utility functions for inquiring about a ESE type. 
 */
public final class TypeInquisitor implements KMetricTypeDTDConstants {
	/**
	 * The low four bits of a type cookie hold the underlying value type; the values below are
	 * compared after masking with kUnderlyingTypeMask, so they must stay within 0 to 15.
	 */
	static final int kUnderlyingType_Integer = 1;
	static final int kUnderlyingType_Long = 2;
	static final int kUnderlyingType_Float = 3;
	static final int kUnderlyingType_Double = 4;
	static final int kUnderlyingType_String = 5;
	static final int kUnderlyingType_Boolean = 6;
	/**
	 * Unknown uses every bit of the underlying mask, so a cookie of 15 in the low nibble matches
	 * no numeric, string or boolean test.
	 */
	static final int kUnderlyingType_Unknown = 15/*0x0f*/;  // 1111
	// kUnderlyingTypeMask must not overlap with any other flags
	static final int kUnderlyingTypeMask = 15/*0x0f*/;

	/**
	 * Type properties sit in bits 4 to 7, above the underlying type nibble. Changing is zero, so
	 * it is the absence of the constant bit and cannot be tested for on its own.
	 */
	static final int kTypePropertyConstant = 16/*0x10*/;
	static final int kTypePropertyChanging = 0x0;
	static final int kTypePropertyDoNotAggregate = 32/*0x20*/;
	
	// this flag means that zero count should be treated as a hole
	static final int kTreatZeroCountAsHole = 64/*0x40*/;
	
	// this flag means that sets with the same key are aggregated by adding up the counts
	static final int kDoAdditiveAggregation = 128/*0x80*/;
	
	/**
	 * Numeric and string info share bits 8 to 19 and mean different things by the same bit, so
	 * every numeric test also checks isNumeric and every string test checks isString. For example,
	 * 0x100 is Counter on an integer but SystemLog on a string.
	 */
	static final int kNumericInfo_Counter = 256/*0x100*/;
	static final int kNumericInfo_Rate = 512/*0x200*/;
	static final int kNumericInfo_Duration = 1024/*0x400*/;
	static final int kNumericInfo_Timestamp = 2048/*0x800*/;
	static final int kNumericInfo_Percentage = 4096/*0x1000*/;
	static final int kNumericInfo_IntervalCounter = 8192/*0x2000*/;
	static final int kNumericInfo_Saturation = 16384/*0x4000*/;
	/**
	 * 0xfff00 covers bits 8 to 19, which also take in bits the listed flags do not use.
	 */
	static final int kNumericInfoMask = 1048320/*0xfff00*/; // 1111 1111 1111 0000 0000, must not overlap with any other flags
	
	static final int kStringInfo_SystemLog = 256/*0x100*/;
	static final int kStringInfo_ThrowException = 512/*0x200*/;
	static final int kStringInfo_CatchException = 1024/*0x400*/;
	static final int kStringInfo_IndividualEvents = 4096/*0x1000*/;
	static final int kStringInfo_Collating = 8192/*0x2000*/;
	static final int kStringInfoMask = 1048320/*0xfff00*/; // 1111 1111 1111 0000 0000, must not overlap with any other flags
	
	/**
	 * Counter info sits in bits 20 to 23. Fluctuating is zero, so it is read as a counter whose
	 * monotonic bit is clear.
	 */
	static final int kCounterInfo_MonotonicallyIncreasing = 1048576/*0x100000*/;
	static final int kCounterInfo_Fluctuating = 0x0;
	static final int kCounterInfo_TimeAggregatingByMin = 2097152/*0x200000*/;
	static final int kCounterInfoMask = 15728640/*0xf00000*/; // 1111 0000 0000 0000 0000 0000, must not overlap with any other flags

	/**
	 * Only the zero-as-hole bit counts as transient. Masking with this value clears that bit and
	 * keeps every other bit, including the metric type info in the top nibble.
	 */
	static final int kTransientFieldsMask = ~kTreatZeroCountAsHole; // clears the transient fields
	
	/**
	 * The top nibble classifies the metric (frontend, backend and so on) and is ignored by
	 * isSameType. Application is bit 31, so a cookie carrying it is a negative int.
	 */
	static final int kMetricTypeInfoMask = 0xf0000000; //          1111 0000 0000 0000 0000 0000 0000 0000
	static final int kMetricTypeInfo_Standard = 0x0;
	static final int kMetricTypeInfo_Frontend = 268435456/*0x10000000*/;
	static final int kMetricTypeInfo_Backend = 536870912/*0x20000000*/;
	static final int kMetricTypeInfo_BusinessTransactions = 1073741824/*0x40000000*/;
	static final int kMetricTypeInfo_Application = 0x80000000;
    /**
     * The whole type cookie is held here; every instance method passes it on to the static test of
     * the same name.
     */
    private int		fType;
    
    public TypeInquisitor(int type) {
    	fType = type;
    }
    
	public TypeInquisitor(AgentMetric attribute) {
		fType = attribute.getAttributeType();
	}
	
	/** Returns the raw type cookie. */
 	public int getTypeCookie() {
		return fType;
	}

 		/** Is the associated metric an integer? */
 		public boolean isInteger() {
 		    return isInteger(fType);
 		}
 		
 		/** Is the associated metric a long? */
 		public boolean isLong() {
 		    return isLong(fType);
 		}
 		
 		/** Is the associated metric a float? */
 		public boolean isFloat() {
 		    return isFloat(fType);
 		}
 		
 		/** Is the associated metric a double? */
 		public boolean isDouble() {
 		    return isDouble(fType);
 		}
 		
 		/** Is the associated metric a boolean? */
 		public boolean isBoolean() {
 		    return isBoolean(fType);
 		}
 		
 		/** Is the associated metric a String? */
 		public boolean isString() {
 		    return isString(fType);
 		}
 		
 		/** Is the associated metric additively aggregating? */
 		public boolean isAdditiveAggregator() {
 		    return isAdditiveAggregator(fType);
 		}
 		

 		/** Is the associated metric an Individual Events? */
 		public boolean isIndividualEvents() {
 		    return isIndividualEvents(fType);
 		}
 		
 		/** Is the associated metric a Collating? */
 		public boolean isCollating() {
 		    return isCollating(fType);
 		}
 		
 		/** Is the associated metric a kind of Exception? */
 		public boolean isException() {
 		    return isException(fType);
 		}
 		
 		/** Is the associated metric a throw exception cause? */
 		public boolean isThrowException() {
 		    return isThrowException(fType);
 		}
 		
 		/** Is the associated metric a catch exception cause? */
 		public boolean isCatchException() {
 		    return isCatchException(fType);
 		}
 		
 		/** Is the associated metric a System Log? */
 		public boolean isSystemLog() {
 		    return isSystemLog(fType);
 		}

		/**
		 * Is the associated metric numeric? This is the collection of
		 * metric attribute types which are: int, long, float, or double. Derived types like
		 * timestamps and rates will satisfy the condition.
		 */
 		public boolean isNumeric() {
 		    return isNumeric(fType);
 		}
 		
   		/** Is the associated metric a Timestamp? */
 		public boolean isTimestamp() {
 		    return isTimestamp(fType);
 		}   
                 /** Is the associated metric a Constant? */
 		public boolean isConstant() {
 		    return isConstant(fType);
 		}   
 		   
 		/** Is the associated metric a counter?  */
 		public boolean isCounter() {
 		    return isCounter(fType);
 		}   

		/** Is the associated metric a Monotonically Increasing Counter? */
 		public boolean isMonotonicallyIncreasingCounter() {
 		    return isMonotonicallyIncreasingCounter(fType);
 		}   
		/** Is the associated metric a Fluctuating Counter type  */
 		public boolean isFluctuatingCounter() {
 		    return isFluctuatingCounter(fType);
 		}   
 		
 		/** Is the associated metric a Rate? */
 		public boolean isRate() {
 		    return isRate(fType);
 		}
 		
 		/** Is the associated metric a Saturation? */
 		public boolean isSaturation() {
 		    return isSaturation(fType);
 		}
 		
 		/** Is the associated metric a Duration ?  */
 		public boolean isDuration() {
 		    return isDuration(fType);
 		}
 		
 		/** Is the associated metric a Percentage ?  */
 		public boolean isPercentage() {
 		    return isPercentage(fType);
 		}   
 		
		/** Is the associated metric an Interval Counter? */
 		public boolean isIntervalCounter() {
 		    return isIntervalCounter(fType);
 		}   
 		
		/** Get a descriptive name for a type cookie. */
        public String getName() {
            return getName(fType);
        }
   
		/**
		 * Unlike the numeric tests, this one does not require a numeric underlying type.
		 */
		public boolean isTimeAggregatingByMin() {
			return isTimeAggregatingByMin(fType);
		}
		
    
//###########################################################################

	private static int getUnderlyingType(int typeCookie) {
		return typeCookie & kUnderlyingTypeMask;
	}

	private static int getStringSubType(int typeCookie) {
		return typeCookie & kStringInfoMask;
	} 

	private static int getApplicationMetricType(int typeCookie) {
		return typeCookie & kMetricTypeInfoMask;
	} 

	public static boolean isInteger(int type) {
		// A switch with a single case. It is equivalent to comparing the masked value with
		// kUnderlyingType_Integer.
		switch (type&kUnderlyingTypeMask) {
 		 case kUnderlyingType_Integer: return true;
		}
		return false;
	}
 		
	public static boolean isLong(int type) {
		switch (type&kUnderlyingTypeMask) {
 		 case kUnderlyingType_Long: return true;
		}
		return false;
	}
 		
	public static boolean isFloat(int type) {
		switch (type&kUnderlyingTypeMask) {
 		 case kUnderlyingType_Float: return true;
		}
		return false;
	}

	public static boolean isTreatZeroCountAsHole(int type) {
		return ((type & kTreatZeroCountAsHole) == kTreatZeroCountAsHole);
	}

	public static boolean isAdditiveAggregator(int type) {
		return ((type & kDoAdditiveAggregation) == kDoAdditiveAggregation);
	}

	/** Make sure the returned cookie has no transient fields */
	public static int getNonTransientTypeCookie(int typeCookie) {
		return typeCookie & kTransientFieldsMask;
	}

	public static boolean isDouble(int type) {
		switch (type&kUnderlyingTypeMask) {
 		 case kUnderlyingType_Double: return true;
		}
		return false;
	}
 		
	public static boolean isString(int type) {
		switch (type&kUnderlyingTypeMask) {
 		 case kUnderlyingType_String: return true;
		}
		return false;
	}
 		
	public static boolean isBoolean(int type) {
		switch (type&kUnderlyingTypeMask) {
 		 case kUnderlyingType_Boolean: return true;
		}
		return false;
	}

	public static boolean isTimestamp(int type)
    {
        // The timestamp bit is honoured only for numeric types; on a string the same bit means
        // IndividualEvents.
        return isNumeric(type) && (type & kNumericInfo_Timestamp) == kNumericInfo_Timestamp;
    }

	public static boolean isConstant(int type)
    {
        return (type & kTypePropertyConstant) == kTypePropertyConstant;
    }

	public static boolean isCounter(int type)
    {
        return isNumeric(type) && (type & kNumericInfo_Counter) == kNumericInfo_Counter;
    }

	public static boolean isMonotonicallyIncreasingCounter(int type)
    {
        // A monotonic bit on a cookie that is not a numeric counter is ignored here.
        return isCounter(type) && (type & kCounterInfo_MonotonicallyIncreasing) == kCounterInfo_MonotonicallyIncreasing;
    }
 		
    // A fluctuating counter type is a counter which is not a MonotonicallyIncreasingCounter
	public static boolean isFluctuatingCounter(int type) {
		// Any numeric counter without the monotonic bit counts as fluctuating, including one whose
		// counter info is zero.
		return isCounter(type) && !isMonotonicallyIncreasingCounter(type);
	}

	public static boolean isTimeAggregatingByMin(int type) {
		// No numeric or counter check is made, so the bit is reported on any underlying type.
		return (type & kCounterInfo_TimeAggregatingByMin) == kCounterInfo_TimeAggregatingByMin;
	}

	public static boolean isRate(int type) {
		return isNumeric(type) && (type & kNumericInfo_Rate) == kNumericInfo_Rate;
	}

	public static boolean isSaturation(int type) {
		return isNumeric(type) && (type & kNumericInfo_Saturation) == kNumericInfo_Saturation; 
	}

	public static boolean isDuration(int type) {
		return isNumeric(type) && (type & kNumericInfo_Duration) == kNumericInfo_Duration; 
	}

	public static boolean isPercentage(int type) {
		return isNumeric(type) && (type & kNumericInfo_Percentage) == kNumericInfo_Percentage; 
	}

	public static boolean isIntervalCounter(int type) {
		return isNumeric(type) && (type & kNumericInfo_IntervalCounter) == kNumericInfo_IntervalCounter; 
	}

	public static boolean isNumeric(int type) {
		// Boolean (6), string (5) and unknown (15) fall through and are not numeric.
		switch (getUnderlyingType(type)) {
		case kUnderlyingType_Integer:
		case kUnderlyingType_Long:
		case kUnderlyingType_Float:
		case kUnderlyingType_Double:
			return true;
		}
		return false;
	}     

	public static boolean isIndividualEvents(int type) {
		if (isString(type)) {
			int subtype = getStringSubType(type);
			return ((subtype & kStringInfo_IndividualEvents) == kStringInfo_IndividualEvents);
		}
		return false;
    }
 		
	public static boolean isCollating(int type) {
		if (isString(type)) {
			int subtype = getStringSubType(type);
			return ((subtype & kStringInfo_Collating) == kStringInfo_Collating);
		}
		return false;
    }
 		
    public static boolean isDoNotAggregate(int type)  {
        return ((type & kTypePropertyDoNotAggregate) == kTypePropertyDoNotAggregate);
    }
    
 		
	public static boolean isException(int type) {
		if (isString(type)) {
			int subtype = getStringSubType(type);
			// True if either the throw or the catch bit is set, so a cookie with both bits set is
			// an exception too.
			return ((subtype & kStringInfo_ThrowException) == kStringInfo_ThrowException) || 
					(subtype & kStringInfo_CatchException) == kStringInfo_CatchException;
		}
		return false;
    }
 		
	public static boolean isThrowException(int type) {
		if (isString(type)) {
			int subtype = getStringSubType(type);
			return ((subtype & kStringInfo_ThrowException) == kStringInfo_ThrowException);
		}
		return false;
    }
 		
	public static boolean isCatchException(int type) {
		if (isString(type)) {
			int subtype = getStringSubType(type);
			return ((subtype & kStringInfo_CatchException) == kStringInfo_CatchException);
		}
		return false;
    }
 		
	public static boolean isSystemLog(int type) {
		if (isString(type)) {
			int subtype = getStringSubType(type);
			return ((subtype & kStringInfo_SystemLog) == kStringInfo_SystemLog);
		}
		return false;
    }
 		
    /**
     * These tests read only the top nibble and do not depend on the underlying type.
     */
    public static boolean isFrontend(int type)  {
        int subtype = getApplicationMetricType(type);
        return (subtype & kMetricTypeInfo_Frontend) == kMetricTypeInfo_Frontend;
    }

    public static boolean isBackend(int type)  {
        int subtype = getApplicationMetricType(type);
        return (subtype & kMetricTypeInfo_Backend) == kMetricTypeInfo_Backend;
    }
        
    public static boolean isBusinessTransaction(int type)  {
        int subtype = getApplicationMetricType(type);
        return (subtype & kMetricTypeInfo_BusinessTransactions) == kMetricTypeInfo_BusinessTransactions;
    }
    
    public static boolean isApplication(int type)  {
        int subtype = getApplicationMetricType(type);
        return (subtype & kMetricTypeInfo_Application) == kMetricTypeInfo_Application;
    }
        
	/**
	 * This is the semantics, rather than syntactic, test that
	 * a existingType type is the same type as metricType.
	 * The only caveat is that kMetricTypeInfoMask is just ignored.  
	 */
    public static boolean isSameType(int existingType, int metricType) {
    	boolean match = false;
    	// The direct equality check is a shortcut; the masked comparison alone would give the same
    	// result. For example, 0x10000001 and 0x20000001 both reduce to 1 and so match.
    	if (existingType == metricType) {
    		match = true;
    	} else if ((existingType&~kMetricTypeInfoMask) == (metricType&~kMetricTypeInfoMask)) {
    		match = true;
    	}
    	return match;
    }

	public static String getName(int typeCookie) {
		int underlyingType = getUnderlyingType(typeCookie);
		// Underlying values 0 and 7 to 14 keep this placeholder instead of raising an error.
		String result = "<unexpected type>";
		switch (underlyingType) {
			case kUnderlyingType_Integer: 	result = "kUnderlyingType_Integer"; break;
			case kUnderlyingType_Long: 		result = "kUnderlyingType_Long"; break;
			case kUnderlyingType_Float: 	result = "kUnderlyingType_Float"; break;
			case kUnderlyingType_Double: 	result = "kUnderlyingType_Double"; break;
			case kUnderlyingType_String: 	result = "kUnderlyingType_String"; break;
			case kUnderlyingType_Boolean: 	result = "kUnderlyingType_Boolean"; break;
			case kUnderlyingType_Unknown:	result = "kType_unknown"; break;
		}
		return result;
	}

	 
	/**
     * Write the given object to the output stream according to the underlying type
     * of the type cookie. The object must be of the matching class.
     * @param typeCookie int
     * @param objectToInterpret Object
     * @param outputStream java.io.DataOutputStream
     * @throws IOException 
     * @throws TypeException
     */
	public static void write(
		int typeCookie,
		Object objectToInterpret,
		DataOutputStream outputStream)
		throws IOException, TypeException {
			int underlyingType = getUnderlyingType(typeCookie);
			// A value whose class does not match the cookie fails the cast. The ClassCastException
			// is turned into IllegalTypeConversionException, so callers see only TypeException
			// subclasses.
			try {
				switch (underlyingType) {
					case kUnderlyingType_Integer:
						{
							outputStream.writeInt(((Integer) objectToInterpret).intValue());
							break;
						}
			
					case kUnderlyingType_Long:
						{
							outputStream.writeLong(((Long) objectToInterpret).longValue());
							break;
						}
				
					case kUnderlyingType_Float:
						{
							outputStream.writeFloat(((Float) objectToInterpret).floatValue());
							break;
						}
				
					case kUnderlyingType_Double:
						{
							outputStream.writeDouble(
								((Double)objectToInterpret).doubleValue());
							break;
						}
				
					case kUnderlyingType_String:
						{
							// writeUTF uses modified UTF-8 with a two-byte length prefix, so it
							// throws UTFDataFormatException when the encoded string exceeds 65535
							// bytes.
							outputStream.writeUTF((String) objectToInterpret);
							break;
						}
				
					case kUnderlyingType_Boolean:
						{
							outputStream.writeBoolean(((Boolean) objectToInterpret).booleanValue());
							break;
						}
					// Boolean, unknown and unused values, including 0, reach this branch.
					default:
						{
							throw new IllegalTypeException(
								"ESEType: Tried to write unknown type: " + typeCookie);
						}
				}
			} catch (ClassCastException c) {
				throw new IllegalTypeConversionException(c.getMessage());
			}
		}
	
	
	/**
	 * Numeric that is a Integer, Long, Float or Double are all of class java.lang.Number
	 * This allows us to refer to them in a binary way without doing a lot of casts.
	 * Returns -1, 0 or 1.
	 */
	public static int numberCompare(int typeCookie, Number objectToInterpret1, Number objectToInterpret2) throws TypeException {
		int result = 0;
		int underlyingType = getUnderlyingType(typeCookie);
		try {
			switch (underlyingType) {
				case kUnderlyingType_Integer: {
					int value1 = objectToInterpret1.intValue();
					// The second value is widened to long while the first is truncated to int. A
					// Long above the int range compared with itself may therefore not give 0.
					long value2 = objectToInterpret2.longValue();
					if (value1 < value2) result=-1;
					else if (value1 > value2) result=1;
					else result=0;
					break;
				}
		
				case kUnderlyingType_Long: {
					long value1 = objectToInterpret1.longValue();
					long value2 = objectToInterpret2.longValue();
					if (value1 < value2) result=-1;
					else if (value1 > value2) result=1;
					else result=0;
					break;
				}
			
				case kUnderlyingType_Float: {
					float value1 = objectToInterpret1.floatValue();
					float value2 = objectToInterpret2.floatValue();
					// NaN is neither less nor greater than anything, so a NaN operand compares as
					// equal (0).
					if (value1 < value2) result=-1;
					else if (value1 > value2) result=1;
					else result=0;
					break;
				}
			
				case kUnderlyingType_Double: {
					double value1 = objectToInterpret1.doubleValue();
					double value2 = objectToInterpret2.doubleValue();
					if (value1 < value2) result=-1;
					else if (value1 > value2) result=1;
					else result=0;
					break;
				}
			
				// Strings and booleans are rejected, so this compares numeric types only.
				default: {
					throw new IllegalTypeException("Bad ESEType: " + typeCookie);
				}
			}
		} catch (ClassCastException c) {
			throw new IllegalTypeConversionException(c.getMessage());
		}
		return result;
	}



	/**
	 * Parse a string into a value of the underlying type of the type cookie.
	 * 
	 * @return The parsed value, or null if sourceString is null
	 * @param typeCookie int
	 * @param sourceString String, ignored if null
	 */
	public static Object parseFromString(int typeCookie, String sourceString)
		throws TypeException {
			if (sourceString == null) {
				return null;
			}
			
			Object result = null;
			int underlyingType = getUnderlyingType(typeCookie);
			try {
				switch (underlyingType) {
					case kUnderlyingType_Integer: {
						// A malformed number throws NumberFormatException, which is not caught by
						// the ClassCastException handler and escapes unwrapped.
						result = Integer.valueOf(sourceString);
						break;
					}
		
					case kUnderlyingType_Long: {
						result = Long.valueOf(sourceString);
						break;
					}
			
					case kUnderlyingType_Float: {
						result = Float.valueOf(sourceString);
						break;
					}
			
					case kUnderlyingType_Double: {
						result = Double.valueOf(sourceString);
						break;
					}
			
					case kUnderlyingType_String: {
						result = sourceString;
						break;
					}
			
					case kUnderlyingType_Boolean: {
						// Boolean.valueOf never fails: any text other than "true" (ignoring case)
						// gives false.
						result = Boolean.valueOf(sourceString);
						break;
					}
					default: {
						// The message says write even though this is a parse, so text searches for
						// the parse failure must match this wording.
						throw new IllegalTypeException("ESEType: Tried to write unknown type: " + typeCookie );
					}
				}
			} catch (ClassCastException c) {
				throw new IllegalTypeConversionException(c.getMessage());
			}
			return result;
		}

	/**
	 * Convert value of object onto a string. 
	 * 
	 * @return The string form of value, or null if value is null
	 * @param typeCookie int
	 * @param value is interpreted with typeCookie
	 */
	public static String convertToString(int typeCookie, Object value)
		throws TypeException {
			if (value == null) {
				return null;
			}
			
			String result = null;
			int underlyingType = getUnderlyingType(typeCookie);
			try {
				switch (underlyingType) {
					case kUnderlyingType_Integer:
					case kUnderlyingType_Long:
					case kUnderlyingType_Float:
					case kUnderlyingType_Double:
					case kUnderlyingType_String:
					case kUnderlyingType_Boolean: {
						// Only the type code is checked, not the class of value, so a mismatched
						// object is printed by its own toString and no cast error can occur here.
						result = value.toString();
						break;
					}
					default: {
						throw new IllegalTypeException("ESEType: Tried to convertToString unknown type: " + typeCookie );
					}
				}
			} catch (ClassCastException c) {
				throw new IllegalTypeConversionException(c.getMessage());
			}
			return result;
		}

	/**
	 * Translate a type identifier string into its type flag.
	 */
	public static int getValueFromString(String type) throws TypeException {
		// Underlying types
		if ("UnderlyingIntegerMetricType".equals(type)){
			return kUnderlyingType_Integer;
		}
		else if ("UnderlyingLongMetricType".equals(type)){
			return kUnderlyingType_Long;
		}
		else if ("UnderlyingStringMetricType".equals(type)){
			return kUnderlyingType_String;
		}
		// Numeric, counter and string info
		else if ("CounterType".equals(type)){
			return kNumericInfo_Counter;
		}
		else if ("FluctuatingCounter".equals(type)){
			return kCounterInfo_Fluctuating;
		}
		else if ("MonotonicallyIncreasingCounter".equals(type)){
			return kCounterInfo_MonotonicallyIncreasing;
		}
		else if ("RateType".equals(type)){
			return kNumericInfo_Rate;
		}
		else if ("SaturationType".equals(type)){
			return kNumericInfo_Saturation;
		}
		else if ("DurationType".equals(type)){
			return kNumericInfo_Duration;
		}
		else if ("TimestampType".equals(type)){
			return kNumericInfo_Timestamp;
		}
		else if ("PercentageType".equals(type)){
			return kNumericInfo_Percentage;
		}
		else if ("IntervalCounterType".equals(type)){
			return kNumericInfo_IntervalCounter;
		}
		else if ("CollatingType".equals(type)){
			return kStringInfo_Collating;
		}
		else if ("SystemLogType".equals(type)){
			return kStringInfo_SystemLog;
		}
		else if ("IndividualEventsType".equals(type)){
			return kStringInfo_IndividualEvents;
		}
		else if ("ThrowExceptionType".equals(type)){
			return kStringInfo_ThrowException;
		}
		else if ("CatchExceptionType".equals(type)){
			return kStringInfo_CatchException;
		}
		// Type properties
		else if ("ConstantType".equals(type)){
			return kTypePropertyConstant;
		}
		else if ("ChangingType".equals(type)){
			return kTypePropertyChanging;
		}
		else if ("AggregationType".equals(type)){
			return kDoAdditiveAggregation;
		}
		else if ("ZeroCountAsHoleType".equals(type)){
			return kTreatZeroCountAsHole;
		}
		else if ("DoNotAggregateType".equals(type)){
			return kTypePropertyDoNotAggregate;
		}
		else throw new TypeException(
			new FormattedLocalizableMessage("Unknown_Type_Identifier", type));
	}

}
