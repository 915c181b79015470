package com.dorratra.util;

import java.util.StringTokenizer;

/**
 * A Java version number major.minor.release as reported by the java.version property, for
 * example 1.8.0_292 (1, 8, 0) or 17.0.2 (17, 0, 2). A version that does not read as such
 * numbers is fuzzy.
 */
public class JavaVersion
{
    private final int fMajor;
    private final int fMinor;
    private final int fRelease;
    private final boolean fFuzzy;

    public JavaVersion(String version)
    {
        int[] parts = new int[3];
        boolean fuzzy = (version == null);
        if (!fuzzy)
        {
            // An update or build suffix such as "_292" or "+8" is not part of the number.
            String number = new StringTokenizer(version, "_+-").nextToken();
            StringTokenizer st = new StringTokenizer(number, ".");
            for (int i = 0; st.hasMoreTokens(); i++)
            {
                String part = st.nextToken();
                try
                {
                    if (i < parts.length)
                    {
                        parts[i] = Integer.parseInt(part);
                    }
                }
                catch (NumberFormatException e)
                {
                    // The other parts are still read, and a part that is not a number keeps its 0.
                    fuzzy = true;
                }
            }
            // A suffix after '_' is an update number. One after '+' or '-' makes the version
            // fuzzy, as in "17.0.2+8" and "17-ea".
            fuzzy = fuzzy || number.length() != version.length() && version.charAt(number.length()) != '_';
        }
        fMajor = parts[0];
        fMinor = parts[1];
        fRelease = parts[2];
        fFuzzy = fuzzy;
    }

    public static JavaVersion getCurrentVersion()
    {
        return new JavaVersion(System.getProperty("java.version"));
    }

    public boolean isFuzzy()
    {
        return fFuzzy;
    }

    public int getMajor()
    {
        return fMajor;
    }

    public int getMinor()
    {
        return fMinor;
    }

    public int getRelease()
    {
        return fRelease;
    }
}
