/*
 * Checks a URL path and its parameters against a pattern. The path must either start with the
 * pattern at a '/' boundary or fit a pattern containing '*' wildcards. Then every value the
 * pattern lists for a parameter must appear among the request's values for that name.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class URLMatch {

    public static boolean isMatch(String path, Map params, URLPattern pattern) {
        return isMatch(path, params, pattern.getPath(), pattern.getParams());
    }

    /**
     * A prefix match counts only at a '/' boundary. Pattern "/app" matches "/app" and "/app/x" but
     * not "/apple", and "/app/" matches "/app/x" because its own last character is '/'.
     */
    public static boolean isMatch(String path, Map params, String pattern,
            Map paramPattern) {
        if (path.startsWith(pattern)) {
            if (path.length() == pattern.length())
                return checkParamMap(params, paramPattern);
            if (path.charAt(pattern.length() - 1) == '/') {
                return checkParamMap(params, paramPattern);
            }
            if (path.charAt(pattern.length()) == '/') {
                return checkParamMap(params, paramPattern);
            }
        }
        // Wildcard matching is tried only after the prefix test fails, and only when the pattern
        // has a '*'.
        if (pattern.indexOf('*') >= 0) {
            if (matchRegexpRule(pattern, path))
                return checkParamMap(params, paramPattern);
        }
        return false;
    }

    public static boolean matchRegexpRule(String exp, String source) {
        StringTokenizer strtok = new StringTokenizer(exp, "*", true);
        if (!strtok.hasMoreTokens())
            return false;
        int j = 0;
        while (strtok.hasMoreTokens()) {
            String curtok = strtok.nextToken();
            if (curtok.equals("*")) {
                if (!strtok.hasMoreTokens())
                    return true;
                String nexttok = strtok.nextToken();
                int nextindex = source.indexOf(nexttok, j);
                if (nextindex >= 0)
                    j = nextindex + nexttok.length();
                else
                    return false;
            } else {
                if (!source.startsWith(curtok, j))
                    return false;
                j += curtok.length();
            }
        }
        return true;
    }


    /**
     * A null pattern map sets no requirement, and otherwise a null request map fails. Each listed
     * value must be among the request's values for that name, in any order. Request parameters the
     * pattern does not name are ignored, so pattern a=[1] matches request a=[2, 1].
     */
    private static boolean checkParamMap(Map params, Map paramPattern) {

        if (paramPattern == null)
            return true;
        if (params == null)
            return false;

        Iterator iter = paramPattern.keySet().iterator();
        while (iter.hasNext()) {
            String patternName = (String) iter.next();
            String[] patternValues = (String[]) paramPattern.get(patternName);
            if (patternValues == null)
                continue;
            String[] paramValues = (String[]) params.get(patternName);
            if (paramValues == null)
                return false;
            for (int j = 0; j < patternValues.length; j++) {
                String curPatternValue = patternValues[j];
                boolean foundValue = false;
                for (int i = 0; i < paramValues.length; i++) {
                    if (paramValues[i].equals(curPatternValue)) {
                        foundValue = true;
                        break;
                    }
                }
                if (!foundValue)
                    return false;
            }

        }
        return true;
    }

}
