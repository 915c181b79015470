/*
 * Holds a custom metric's target name plus the multiplier and divisor applied to its raw value.
 */
package com.dorratra.webservermonitor;

public class CustomMetricAlias {
    String metricName;
    int multiplier;
    int divisor;
    public CustomMetricAlias(String name, int mul, int div) {
        metricName = name;
        multiplier = mul;
        divisor = div;
    }
}
