package com.dorratra.introscope.domain;

import com.dorratra.util.StringUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;

/**
 * Converts a domain name, which is hierarchical in nature, into something
 * that is easy to show the user in a table.
 * 
 */
public class DomainNameConverter
{
    /**
     * The localizer is not used; the instance holds no state.
     */
    public DomainNameConverter( IStringLocalizer localizer )
    {
        this();
    }

    private DomainNameConverter()
    {
    }

    /**
     * Converts a domain name into a name that is easier to show the user in a table.
     * <p>
     * For example:
     * <ol>
     * <li> SuperDomain/JSP/Test -> Test
     * </ol>
     * 
     * @param fullName The full domain name to convert.
     * @return the converted domain name to show user.
     */
    public static String convertName( String fullName )
    {
        // For example, "SuperDomain/JSP/Test" gives ["SuperDomain","JSP","Test"] and returns
        // "Test".
        String[] parsed = StringUtils.parseList( fullName, KDomainConstants.kDomainSeparatorString );
        Assertion.wilyAssert( parsed.length > 0 );
        String simpleName = parsed[parsed.length - 1];
        // A single-segment name is marked with asterisks, for example "SuperDomain" becomes
        // "*SuperDomain*".
        if ( parsed.length == 1 )
        {
            return MessageFormat.format( "*{0}*", simpleName );
        } else
        {
            return simpleName;
        }
    }
}
