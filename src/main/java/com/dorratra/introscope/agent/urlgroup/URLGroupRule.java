/*
 * Holds one URL grouping rule: a pattern string selects the URLs it applies to, and a format
 * expression builds the name produced for them. The constructor parses the pattern into a
 * URLPattern and splits the format expression into FormatUnit pieces, which are either literal
 * text or {name:args} placeholders. While splitting, it records whether any piece reads query
 * parameters or is a recognized placeholder. isMatch accepts every URL when the pattern is exactly
 * "*" and otherwise delegates to URLMatch. format concatenates the output of the units in order;
 * URLGroupRuleContainer calls it only on a rule whose isMatch succeeded.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class URLGroupRule {

    private URLPattern fPattern;

    private ArrayList fFormatUnits;

    /**
     * True only when the pattern string is exactly "*"; such a rule matches without looking at the
     * path or parameters.
     */
    private boolean fMatchesAll;

    /**
     * Set when any unit is a query_param placeholder; URLGroupRuleContainer folds it into its own
     * flag.
     */
    private boolean fHasQueryParams;
    
    /**
     * Set when any unit is a recognized placeholder; literal text and unknown names leave it
     * false.
     */
    private boolean fHasComplexFormat;
    
    private static final String kWildcard = "*";
    
    /**
     * Output for a query parameter that is missing or blank, and for an unknown placeholder that
     * has no name.
     */
    private static final String kEmpty = "<empty>";

    public URLGroupRule(String patternString, String formatExpression)
            throws UnsupportedEncodingException {
        // The pattern is parsed before the "*" check, so even the catch-all rule holds a
        // URLPattern.
        fPattern = new URLPattern(patternString);
        // Both flags are cleared before parsing because addFormatUnit only ever sets them to true.
        fHasQueryParams = false;
        fHasComplexFormat = false;
        fFormatUnits = parseFormatExpression(formatExpression);
        if( patternString.equals(kWildcard)) {
        	fMatchesAll = true;
        } else {
        	fMatchesAll = false;
        }
    }

    /**
     * Scans from last for the next '{' and then its '}', adding the text before the brace and the
     * brace group as separate units. For "{host}/x{port}" this gives "{host}", "/x" and "{port}".
     * For "a{b", which has no closing brace, it gives "a" and "{b", and the second becomes literal
     * text.
     */
    private ArrayList parseFormatExpression(String formatExpression) {
        ArrayList result = new ArrayList();
        int len = formatExpression.length();
        int i = 0;
        int last = 0;
        while (i < len) {
            // find {
            i = formatExpression.indexOf('{', last);
            if (i < 0) {
                if (last + 1 < len) // last char
                    addFormatUnit(result, formatExpression.substring(last, len));
                break;
            }
            // pick string until {
            if (i > last)
                addFormatUnit(result, formatExpression.substring(last, i));
            last = i;

            i = formatExpression.indexOf('}', last);
            if (i >= 0) {
                // pick string until }
                if (i > last)
                    addFormatUnit(result, formatExpression.substring(last,
                            i + 1));
                last = i + 1;
            } else {
                // no }, pick tail
                if (last + 1 < len) // last char
                    addFormatUnit(result, formatExpression.substring(last, len));
                break;
            }
        }
        return result;
    }

    /**
     * Builds the unit and carries its flags up into the rule.
     */
    private void addFormatUnit(List ruleList, String formatExpression) {
        FormatUnit unit = new FormatUnit(formatExpression);
        if (unit.hasQueryParams())
            fHasQueryParams = true;
        if (unit.isParametrized())
            fHasComplexFormat = true;
        ruleList.add(unit);
    }

    public boolean hasComplexFormat() {
    	return fHasComplexFormat;
    }
    
    public boolean hasQueryParams() {
        return fHasQueryParams;
    }
    
    /**
     * A null path never matches unless the rule is the catch-all "*".
     */
    public boolean isMatch(URLComponents urlComponents) {
    	if (fMatchesAll) return true;
        if (urlComponents.m_partPath == null || fPattern == null)
            return false;
        return URLMatch.isMatch(urlComponents.m_partPath, urlComponents.m_params,
                fPattern);
    }

    /**
     * Units are formatted in list order, and their outputs are joined with no separator.
     */
    public String format(URLComponents urlComponents) {
        StringBuffer result = new StringBuffer();
        ListIterator iter = fFormatUnits.listIterator();
        while (iter.hasNext()) {
            result.append(((FormatUnit) iter.next()).format(urlComponents));
        }
        return result.toString();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("URLGroupRule(m_pattern: ");
        result.append(fPattern);
        result.append(" m_formatUnits: ");
        ListIterator iter = fFormatUnits.listIterator();
        while (iter.hasNext()) {
            result.append(((FormatUnit) iter.next()).toString());
        }
        result.append(")");
        return result.toString();
    }

    public boolean isMatchesAll() {
		return fMatchesAll;
	}

	/**
	 * One piece of a format expression. The type constants run from 0 to 7 and index typeNames, so
	 * a new type needs its name at the matching position.
	 */
	private static class FormatUnit {
        static final int UNKNOWN = 0;

        static final int STRING_LITERAL = UNKNOWN + 1;

        static final int PROTOCOL = STRING_LITERAL + 1;

        static final int HOST = PROTOCOL + 1;

        static final int PATH_SUBSTRING = HOST + 1;

        static final int QUERY_PARAM = PATH_SUBSTRING + 1;
        
        static final int PORT = QUERY_PARAM + 1;
        
        static final int PATH_DELIMITED = PORT + 1;

        /**
         * The two empty names sit at UNKNOWN and STRING_LITERAL. The lookup starts at PROTOCOL, so
         * an empty name such as "{}" never matches them.
         */
        static final String typeNames[] = { "", "", "protocol", "host", "path_substring",
                "query_param", "port", "path_delimited" };

        private int m_type = UNKNOWN;

        /**
         * Its meaning depends on the type: literal text, a query parameter name, the delimiter
         * set, the raw "start:end" text for path_substring, or the unknown name.
         */
        private String m_arg = null;
        
        /**
         * Character offsets for path_substring; token indexes for path_delimited.
         */
        private int m_start, m_end;

        private boolean m_hasQueryParams = false;
        
        /**
         * Cleared for literal text and unknown names, so only recognized placeholders count as
         * parametrized.
         */
        private boolean m_isParametrized = true;

        /**
         * The name is the text between '{' and the first ':' or '}', and the argument is what
         * follows that ':' up to '}'. For "{path_substring:2:-1}" the name is "path_substring" and
         * the argument is "2:-1".
         */
        FormatUnit(String singleExpression) {
            // A null expression leaves the unit UNKNOWN with no argument, and it formats as
            // "{<empty>}".
            if (singleExpression == null)
                return;

            int openCurly = singleExpression.indexOf('{');
            int colon = singleExpression.indexOf(':', openCurly < 0 ? 0
                    : openCurly);
            int closeCurly = singleExpression.indexOf('}', openCurly < 0 ? 0
                    : openCurly);

            // Without a '{' followed by a '}', the whole text is a literal.
            if (openCurly >= 0 && closeCurly >= openCurly) {
                String expr = singleExpression.substring(openCurly + 1,
                        colon < 0 ? closeCurly : colon);
                for (int i = PROTOCOL; i < typeNames.length; i++) {
                    if (typeNames[i].equals(expr)) {
                        m_type = i;
                        if (colon > openCurly && colon < closeCurly) {
                            m_arg = singleExpression.substring(colon + 1, closeCurly);
                        }
                        break;
                    }
                }
                switch (m_type) {
                // An unrecognized name is kept so that format writes it back in braces. Any
                // argument is dropped, so "{foo:bar}" formats as "{foo}".
                case UNKNOWN:
                    m_arg = expr;
                    m_isParametrized = false;
                break;
                // Arguments are "start:end", and both default to 0. StringTokenizer skips empty
                // tokens, so ":5" reads as start 5. A non-numeric value makes parseInt throw
                // NumberFormatException.
                case PATH_SUBSTRING:
                	m_start = 0; m_end = 0;
                    if( m_arg != null && m_arg.length() > 0) {
                    	StringTokenizer tokenizer = new StringTokenizer(m_arg, ":");
                    	if( 0 > tokenizer.countTokens() || tokenizer.countTokens() > 2)
                    		throw new IllegalArgumentException("This formatter takes 0 to 2 args");
                    	if (tokenizer.hasMoreTokens())
                    		m_start = Integer.parseInt(tokenizer.nextToken());
                    	if (tokenizer.hasMoreTokens())
                    		m_end = Integer.parseInt(tokenizer.nextToken());
                    }
                break;
                // Arguments are "delims:start:end", defaulting to "/", 1 and 1. Because ':'
                // separates the arguments, it cannot be one of the delimiters.
                case PATH_DELIMITED:
                	if( m_arg == null || m_arg.length() == 0 ) {
	                	m_arg = "/";
                	}
                	{
                		StringTokenizer tokenizer = new StringTokenizer(m_arg, ":");
                    	if( 0 > tokenizer.countTokens() || tokenizer.countTokens() > 3)
                    		throw new IllegalArgumentException("This formatter takes 0 to 3 args");
                        String delims = "/";
                        m_start = 1;
                        m_end = 1;
                    	if (tokenizer.hasMoreTokens())
                    		delims = tokenizer.nextToken();
                    	if (tokenizer.hasMoreTokens())
                    		m_start = Integer.parseInt(tokenizer.nextToken());
                    	if (tokenizer.hasMoreTokens())
                    		m_end = Integer.parseInt(tokenizer.nextToken());
                        m_arg = delims;
	                break;
                }
                case QUERY_PARAM:
                    // Marks the unit so the rule and the container report that query parameters
                    // are needed; m_arg is the parameter name.
                    m_hasQueryParams = true;
                break;
                }
            } else {
                m_type = STRING_LITERAL;
                m_arg = singleExpression;
                m_isParametrized = false;
            }
        }

        public boolean hasQueryParams() {
            return m_hasQueryParams;
        }
        
        public boolean isParametrized() {
        	return m_isParametrized;
        }

        public String format(URLComponents urlComponents) {
            String path;
            switch (m_type) {
            case STRING_LITERAL:
                return m_arg;
            case PROTOCOL:
                return urlComponents.m_protocol;
            case HOST:
                return urlComponents.m_host;
            case PATH_SUBSTRING:
                path = urlComponents.m_partPath;
                // A null m_partPath throws here; start and end larger than the length are clamped
                // to it.
                int pathLen = path.length();
                int start = m_start > pathLen ? pathLen : m_start;
                // An end of 0 or less counts back from the path length. With start 1 and end 0,
                // "/shop/cart" (length 10) gives "shop/cart"; with end -5 it gives substring(1,
                // 5), which is "shop".
                int end = (m_end  <= 0 ) ? pathLen + m_end : (m_end > pathLen ? pathLen : m_end);
                
                // A start after the end, for example start 5 with end 3, gives an empty string
                // instead of an exception.
                if (start > end)
                	return "";
                
                return path.substring(start, end);
            case PATH_DELIMITED:
            	// Delimiters come back as tokens too, so the indexes count them. With "/" and 1:4,
            	// "/app/page/x" yields "/", "app", "/", "page", and so on, and tokens 1 to 3 give
            	// "app/page".
            	StringTokenizer tokenizer = new StringTokenizer(urlComponents.m_partPath, m_arg, true);
            	StringBuffer result = new StringBuffer();
            	
            	if( m_start < 0)
            		throw new IllegalArgumentException("start has to be non-negative");
            	if( m_end < 0 )
            		throw new IllegalArgumentException("end has to be non-negative");
            	if( m_start >= m_end )
            		return "";
            	// Running out of tokens ends the loop and returns what was collected, so "/a" with
            	// 1:4 gives "a".
            	try {
            		for (int i=0; i < m_end; i++) {
            			if( i >= m_start ) {
            				String token = tokenizer.nextToken();
            				result.append(token);
            			}else {
            				tokenizer.nextToken();
            			}
            		}
            	}catch(NoSuchElementException nsee) {
            		
            	}
                return result.toString();
            case QUERY_PARAM:
                // Values must be stored as String[]. Several values are joined with single spaces
                // and blank ones are replaced, so ["x", " "] gives "x <empty>".
                String[] values = (String[]) urlComponents.m_params.get(m_arg);
                if (values == null)
                    return kEmpty;

                StringBuffer resVal = new StringBuffer();
                String value = null;
                for (int i = 0; i < values.length; i++) {
                    if (i > 0)
                        resVal.append(' ');
                    value = values[i];
                    if (value == null || value.trim().equals(""))
                        value = kEmpty;
                        resVal.append(value);
                }
                return resVal.toString();
            case PORT:
                return String.valueOf(urlComponents.m_port);
            default:
            	// Only UNKNOWN reaches this branch, which writes the name back in braces.
            	return new StringBuffer().append("{").append(m_arg == null ? kEmpty : m_arg).append("}").toString();
            }
        }

        /**
         * Debug text used by URLGroupRule.toString.
         */
        public String toString() {
            switch (m_type) {
            case STRING_LITERAL:
                return new StringBuffer().append("(string literal: ").append(m_arg).append(")").toString();
            case PROTOCOL:
                return "(protocol)";
            case HOST:
                return "(host)";
            case PATH_SUBSTRING:
                return new StringBuffer().append("(path substring: ").append(m_start).append(" ").append(m_end).append(")").toString();
            case QUERY_PARAM:
                return new StringBuffer().append("(query param: ").append(m_arg).append(")").toString();
            case PORT:
                return "(port)";
            case PATH_DELIMITED:
            	return new StringBuffer().append("(path delimited: ").append(m_arg).append(" ").append(m_start).append(" ").append(m_end).append(")").toString();
            default:
                return new StringBuffer().append("{unknown: ").append(m_arg == null ? kEmpty : m_arg).append("}").toString();
            }
        }
    }
}
