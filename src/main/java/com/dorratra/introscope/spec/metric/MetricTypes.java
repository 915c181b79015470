/*
 * Holds only int constants that encode metric types, base data types and flag bits as bit
 * patterns. Every integer metric type ends in hex digit 1, every long one in 2 and every string
 * one in 5, the values the table below gives for those base types.
 */
package com.dorratra.introscope.spec.metric;

public abstract class MetricTypes
{
    /**
     * 32 bit metric types
     *  0x00000001 - integer base type
     *  0x00000002 - long base type
     *  0x00000004 - kDoubleBaseType
     *  0x00000005 - kStringBaseType
     *  0x00000006 - kBooleanBaseType
     *  
     *  0x00000020 - kDoNotAggregateType
     *  0x00000040 - kTreatZeroCountAsHole
     *  
     *  
     */

    public static final int kUnknownType = 0x0000000F;
  
    /**
     * Same value as kUnknownType, 0x0F, which lies outside the base values 1 to 6 listed above.
     */
    public static final int kBindLaterType = kUnknownType;
    
    /* integer (32-bit) metrics */
    public static final int kIntegerConstant = 0x00000011;
    public static final int kIntegerFluctuatingCounter = 0x00000101;
    public static final int kIntegerAggregatingFluctuatingCounter = 0x00000181;
    
    /**
     * Differs from kIntegerFluctuatingCounter only by bit 0x00100000; the long variant below
     * follows the same pattern.
     */
    public static final int kIntegerMonotonicallyIncreasingCounter = 0x00100101;
    public static final int kIntegerSaturation = 0x00004001;
    
    /* long (64-bit) metrics */
    public static final int kLongConstant = 0x00000012;
    public static final int kLongFluctuatingCounter = 0x00000102;
    public static final int kLongMonotonicallyIncreasingCounter = 0x00100102;
    public static final int kLongTimestamp = 0x00000802;
    /**
     * kLongTimestamp plus bit 0x10, the bit that also sets kIntegerConstant and kLongConstant
     * apart from their base types.
     */
    public static final int kLongTimestampConstant = 0x00000812;
        
    
    /* floating point metrics */
    public static final int kFloatCounter = 0x00000103;
    public static final int kFloatPercentage = 0x00001003;
    
    /* percentage metrics */
    public static final int kIntegerPercentage = 0x00001001;

    /* rates */
    public static final int kIntegerRate = 0x00000201;
    
    /* durations */
    public static final int kIntegerDuration  = 0x00000401;
    public static final int kLongDuration = 0x00000402;
    
    /* low frequency counters */
    public static final int kLongIntervalCounter = 0x00002002;
    
    /* string types */
    public static final int kStringConstant = 0x00000015;
    public static final int kStringIndividualEvents = 0x00001005;
    public static final int kStringCollating = 0x00002005;
    public static final int kStringSystemLog = 0x00002105;
    public static final int kStringThrownException = 0x00001205;
    public static final int kStringCaughtException = 0x00001405;
    
    // base data types
    ////////////////////////////////////////////////////////////////////
    public static final int kBooleanBaseType = 0x00000006;
    public static final int kStringBaseType = 0x00000005;
    public static final int kDoubleBaseType = 0x00000004;

    /**
     * Single-bit flags above the base-type digit, so ORing them onto a type leaves its low hex
     * digit intact.
     */
    public static final int kDoNotAggregateType = 0x00000020;
    public static final int kTreatZeroCountAsHole = 0x00000040;
    
    /**
     * Front end specific metric types
     */

    public static final int kFrontendIntegerDuration = kIntegerDuration | (0x10000000 << 0);
    /**
     * Front-end types OR 0x10000000 onto a base type (the shift by zero changes nothing), e.g.
     * 0x00002002 | 0x10000000 = 0x10002002; masking that bit off recovers the base type.
     */
    public static final int kFrontendLongIntervalCounter = kLongIntervalCounter | (0x10000000 << 0);
    public static final int kFrontendIntegerFluctuatingCounter = kIntegerFluctuatingCounter | (0x10000000 << 0);
    public static final int kFrontendIntegerAggregatingFluctuatingCounter = kIntegerAggregatingFluctuatingCounter | (0x10000000 << 0);
    
    /**
     * Back-end bit 0x20000000, e.g. kBackendIntegerDuration = 0x00000401 | 0x20000000 =
     * 0x20000401.
     */
    public static final int kBackendIntegerDuration = kIntegerDuration | (0x20000000 << 0);
    public static final int kBackendLongIntervalCounter = kLongIntervalCounter | (0x20000000 << 0);
    public static final int kBackendIntegerFluctuatingCounter = kIntegerFluctuatingCounter | (0x20000000 << 0);
    public static final int kBackendIntegerAggregatingFluctuatingCounter = kIntegerAggregatingFluctuatingCounter | (0x20000000 << 0);
    
    // business transaction metric types
    public static final int kBizTrxIntegerDuration = kIntegerDuration | (0x40000000<<0);
    /**
     * Bit 0x40000000 leaves bit 31 clear, so values stay positive: 0x00002002 | 0x40000000 =
     * 0x40002002.
     */
    public static final int kBizTrxLongIntervalCounter = kLongIntervalCounter | (0x40000000<<0);
    public static final int kBizTrxIntegerFluctuatingCounter = kIntegerFluctuatingCounter | (0x40000000<<0);
    public static final int kBizTrxIntegerAggregatingFluctuatingCounter = kIntegerAggregatingFluctuatingCounter | (0x40000000<<0);

}
