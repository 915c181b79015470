package com.dorratra.introscope.domain;

/**
 * Domain naming constants; the String and char separators must stay equal.
 */
public interface KDomainConstants
{
    /**
     * Separator between domain names. IE, "Domain1/JSP/Test"
     */
    public final static String kDomainSeparatorString = "/";

    /**
     * Same separator as kDomainSeparatorString, as a char.
     */
    public final static char kDomainSeparatorChar = '/';

   
    /**
     * The name of the super domain. This is the top-level domain, and it is not viewable in the Domain Browser.
     */
    public final static String kSuperDomainName = "SuperDomain";

}
