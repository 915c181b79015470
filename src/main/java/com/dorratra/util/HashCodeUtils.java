package com.dorratra.util;

/**
 * Builds hash codes field by field: hash = accumulateHashCode(hash, field) for each field.
 */
public final class HashCodeUtils
{
    private static final int kMultiplier = 37;
    private static final int kStringMultiplier = 31;

    private HashCodeUtils()
    {
    }

    public static int accumulateHashCode(int hashSoFar, int value)
    {
        // Overflow wraps silently. Example: accumulateHashCode(17, 5) is 37 * 17 + 5 = 634.
        return kMultiplier * hashSoFar + value;
    }

    public static int accumulateHashCode(int hashSoFar, long value)
    {
        return accumulateHashCode(hashSoFar, hashLong(value));
    }

    public static int accumulateHashCode(int hashSoFar, double value)
    {
        // Hashes the bit pattern, so 0.0 and -0.0 differ and all NaNs hash alike.
        return accumulateHashCode(hashSoFar, Double.doubleToLongBits(value));
    }

    public static int accumulateHashCode(int hashSoFar, boolean value)
    {
        return accumulateHashCode(hashSoFar, value ? 1 : 0);
    }

    /**
     * A null object counts as 0.
     */
    public static int accumulateHashCode(int hashSoFar, Object value)
    {
        return accumulateHashCode(hashSoFar, value == null ? 0 : value.hashCode());
    }

    /**
     * As accumulateHashCode, for an object known not to be null.
     */
    public static int unsafeAccumulateHashCode(int hashSoFar, Object value)
    {
        return accumulateHashCode(hashSoFar, value.hashCode());
    }

    public static int hashInt(int value)
    {
        return value;
    }

    public static int hashLong(long value)
    {
        // The same value as Long.hashCode: the high half XOR the low half.
        return (int)(value ^ (value >>> 32));
    }

    /**
     * The String hash code of a + suffix, given the hash code of a.
     */
    public static int appendHashCode(int hashSoFar, String suffix)
    {
        // A null suffix throws a NullPointerException.
        return appendHashCode(hashSoFar, suffix.hashCode(), suffix.length());
    }

    /**
     * The String hash code of a + b, given the hash code of a and the hash code and length of b.
     */
    public static int appendHashCode(int hashSoFar, int suffixHashCode, int suffixLength)
    {
        int result = hashSoFar;
        for (int i = 0; i < suffixLength; i++)
        {
            // Multiplies by 31 once per suffix character, as String.hashCode does. Example: the
            // hash of "a" is 97 and of "b" is 98, so appendHashCode(97, 98, 1) is 97 * 31 + 98 =
            // 3105, the hash of "ab".
            result *= kStringMultiplier;
        }
        return result + suffixHashCode;
    }
}
