package com.dorratra.introscope.spec.metric;

/**
 * an ESE Attribute
 */
public interface ESEAttribute {
}
