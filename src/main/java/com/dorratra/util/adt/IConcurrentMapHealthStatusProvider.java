/*
 * Supplies an IConcurrentMapHealthStatus snapshot source to whoever needs map health.
 */
package com.dorratra.util.adt;

public interface IConcurrentMapHealthStatusProvider
{
    IConcurrentMapHealthStatus getConcurrentMapHealthStatus();
}
