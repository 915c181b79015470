package com.dorratra.introscope.spec.server.api;

/**
 * Selects properties by name, e.g. for IPropertyService.getProperties.
 */
public interface IPropertySpecifier {

    /**
     * A CharSequence lets callers test a name without building a String.
     */
    boolean matches(CharSequence propertyName);
}
