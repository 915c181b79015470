package com.dorratra.util;

public class GlobToRegularExpression
{

    public static String convertGlob(Glob glob)
    {
        return convertGlobPattern(glob.getPattern());
    }

    public static String convertGlobPattern(String globPattern)
    {
        String[] globs = StringUtils.parseAndTrimList(globPattern, "*", true);
        StringBuffer patternBuffer = new StringBuffer();
        if (!globPattern.startsWith("*"))
            // add starting anchor character. "^"
            patternBuffer.append("^");

        for (int x = 0; x < globs.length; x++)
        {
            // add escaped literal Glob
            patternBuffer.append(escape(globs[x]));
            if (x != globs.length - 1)
                // add regular expression to match globbed literal
                patternBuffer.append("(.*)");
        }
        if (!globPattern.endsWith("*"))
            // add ending anchor character. "$"
            patternBuffer.append("$");

        return patternBuffer.toString();
    }

    /**
     * <p>
     * Escapes the characters in a <code>String</code> so that they are taken
     * literally in a regular expression.
     * </p>
     * 
     * <p>
     * Non-ASCII characters become unicode escapes, control characters become
     * their escape sequences (tab, cr, ff, etc.) and regular expression
     * meta characters and punctuation are preceded by a backslash.
     * </p>
     * 
     * <p>
     * So a tab becomes the characters <code>'\\'</code> and <code>'t'</code>.
     * </p>
     * 
     * @param str
     *            String to escape values in, must not be null
     * @return String with escaped values
     */
    public static String escape(String str)
    {
        int sz;
        sz = str.length();
        StringBuffer buffer = new StringBuffer(2 * sz);
        for (int i = 0; i < sz; i++)
        {
            char ch = str.charAt(i);

            // handle unicode
            if (ch > 0xfff)
            {
                buffer.append("\\u" + Integer.toHexString(ch));
            } else if (ch > 0xff)
            {
                buffer.append("\\u0" + Integer.toHexString(ch));
            } else if (ch > 0x7f)
            {
                buffer.append("\\u00" + Integer.toHexString(ch));
            } else if (ch < 32)
            {
                switch (ch)
                {
                case '\b':
                    buffer.append('\\');
                    buffer.append('b');
                    break;
                case '\n':
                    buffer.append('\\');
                    buffer.append('n');
                    break;
                case '\t':
                    buffer.append('\\');
                    buffer.append('t');
                    break;
                case '\f':
                    buffer.append('\\');
                    buffer.append('f');
                    break;
                case '\r':
                    buffer.append('\\');
                    buffer.append('r');
                    break;
                default:
                    if (ch > 0xf)
                    {
                        buffer.append("\\u00" + Integer.toHexString(ch));
                    } else
                    {
                        buffer.append("\\u000" + Integer.toHexString(ch));
                    }
                    break;
                }
            } else
            {
                switch (ch)
                {
                case '\'':
                    buffer.append('\\');
                    buffer.append('\'');
                    break;
                case '"':
                    buffer.append('\\');
                    buffer.append('"');
                    break;
                case '\\':
                    buffer.append('\\');
                    buffer.append('\\');
                    break;
                case '[':
                    buffer.append('\\');
                    buffer.append('[');
                    break;
                case ']':
                    buffer.append('\\');
                    buffer.append(']');
                    break;
                case '(':
                    buffer.append('\\');
                    buffer.append('(');
                    break;
                case ')':
                    buffer.append('\\');
                    buffer.append(')');
                    break;
                case '*':
                    buffer.append('\\');
                    buffer.append('*');
                    break;
                case '+':
                    buffer.append('\\');
                    buffer.append('+');
                    break;
                case '.':
                    buffer.append('\\');
                    buffer.append('.');
                    break;
                case '$':
                    buffer.append('\\');
                    buffer.append('$');
                    break;
                case '^':
                    buffer.append('\\');
                    buffer.append('^');
                    break;
                case '?':
                    buffer.append('\\');
                    buffer.append('?');
                    break;
                case ':':
                    buffer.append('\\');
                    buffer.append(':');
                    break;
                case '=':
                    buffer.append('\\');
                    buffer.append('=');
                    break;
                case '{':
                    buffer.append('\\');
                    buffer.append('{');
                    break;
                case '}':
                    buffer.append('\\');
                    buffer.append('}');
                    break;
                case '|':
                    buffer.append('\\');
                    buffer.append('|');
                    break;
                case '!':
                    buffer.append('\\');
                    buffer.append('!');
                    break;
                case '&':
                    buffer.append('\\');
                    buffer.append('&');
                    break;
                case '<':
                    buffer.append('\\');
                    buffer.append('<');
                    break;
                case '>':
                    buffer.append('\\');
                    buffer.append('>');
                    break;
                case ',':
                    buffer.append('\\');
                    buffer.append(',');
                    break;
                case '-':
                    buffer.append('\\');
                    buffer.append('-');
                    break;
                default:
                    buffer.append(ch);
                    break;
                }
            }
        }
        return buffer.toString();
    }

}
