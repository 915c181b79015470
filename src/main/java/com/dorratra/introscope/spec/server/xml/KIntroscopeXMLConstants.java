package com.dorratra.introscope.spec.server.xml;

/**
 *
 * Resolver protocol constants used when resolving XML documents.
 *
 *
 */
public interface KIntroscopeXMLConstants {
    /**
     * Prefixes that mark a system id as one to resolve from inside a jar or from a schema bundle,
     * rather than as a plain URL.
     */
    public static final String kDTDResolverProtocol = "wilyjar://";
    public static final String kSchemaBundleResolverProtocol = "bundle://";
}
