package com.dorratra.introscope.properties;

import java.util.StringTokenizer;

/**
 * Helpers for the properties handed to the agent.
 */
public final class IntroscopePropertyUtilities
{
    private IntroscopePropertyUtilities()
    {
    }

    /**
     * Sets a system property for each "key=value" entry of a comma-separated list, such as the
     * arguments of an attaching agent. The value is everything after the first '='; entries
     * without a key are skipped, and a null list sets nothing.
     */
    public static void loadSystemProperties( String agentArgs )
    {
        if ( agentArgs == null )
        {
            return;
        }

        // StringTokenizer skips empty entries, so "a=1,,b=2" sets a and b. A value can never hold
        // ',' because the list is always split there.
        StringTokenizer entries = new StringTokenizer( agentArgs, "," );
        while ( entries.hasMoreTokens() )
        {
            String entry = entries.nextToken();
            int separator = entry.indexOf( '=' );
            // Skips "=x" (empty key) and entries with no '='. "a=" sets a to the empty string.
            if ( separator > 0 )
            {
                // Nothing is trimmed: "a = 1" sets key "a " to " 1".
                System.setProperty( entry.substring( 0, separator ), entry.substring( separator + 1 ) );
            }
        }
    }
}
