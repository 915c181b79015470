package com.dorratra.util;

import java.util.regex.Pattern;

/**
 * A pattern where '*' stands for any run of characters; every other character stands for itself.
 * The pattern is anchored at each end that does not start or end with '*'.
 */
public class Glob
{
    private final String fPattern;
    private final Pattern fRegularExpression;

    public Glob(String pattern)
    {
        fPattern = pattern;
        // DOTALL lets any '.' in the converted expression match line breaks too.
        fRegularExpression = Pattern.compile(GlobToRegularExpression.convertGlobPattern(pattern), Pattern.DOTALL);
    }

    public String getPattern()
    {
        return fPattern;
    }

    public boolean matches(String text)
    {
        // Uses find rather than matches, since the anchoring is already in the converted
        // expression.
        return fRegularExpression.matcher(text).find();
    }

    public boolean equals(Object o)
    {
        // Equality is by pattern text, so two different texts that match the same strings are
        // unequal.
        return (o instanceof Glob) && fPattern.equals(((Glob)o).fPattern);
    }

    public int hashCode()
    {
        return fPattern.hashCode();
    }

    public String toString()
    {
        return fPattern;
    }
}
