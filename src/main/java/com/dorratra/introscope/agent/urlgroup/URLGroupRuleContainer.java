/*
 * Ordered list of URLGroupRules in which the first rule whose pattern matches a URL supplies the
 * group name. add builds each rule from a pattern and a format string and appends it. It also
 * updates two flags: whether any rule reads query parameters, and whether the setup is anything
 * other than a single catch-all "*" rule with no recognized placeholder.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;

public class URLGroupRuleContainer {

    private LinkedList m_list;

    private boolean m_hasQueryParams;
    
    /**
     * Declared volatile so that a change made by add is seen by threads calling isNotDefault; it
     * is only ever set to true.
     */
    volatile private boolean m_isNotDefault = false;

    public URLGroupRuleContainer() {
        m_list = new LinkedList();
        m_hasQueryParams = false;
    }

    public void add(String prefix, String formatString)
            throws UnsupportedEncodingException {
        URLGroupRule rule = new URLGroupRule(prefix, formatString);
        if (rule.hasQueryParams())
            m_hasQueryParams = true;
        m_list.add(rule);
        // add("*", "{foo}") as the only rule leaves the flag false because "{foo}" is an unknown
        // name. add("*", "{host}"), or adding any second rule, sets it.
        if( m_list.size() > 1 || !rule.isMatchesAll() || rule.hasComplexFormat())
        	m_isNotDefault = true;
    }

    /**
     * Only the list is emptied; m_hasQueryParams and m_isNotDefault keep their values.
     */
    public void clear() {
        m_list.clear();
    }

    public int size() {
        return m_list.size();
    }

    public boolean hasQueryParams() {
        return m_hasQueryParams;
    }

    /**
     * Tries rules in the order they were added and formats with the first match. Returns null when
     * none match or the list is empty.
     */
    public String matchFirstRule(URLComponents urlComponents) {
        ListIterator iter = m_list.listIterator();
        while (iter.hasNext()) {
            URLGroupRule traverse = (URLGroupRule) iter.next();
            if (traverse.isMatch(urlComponents))
                return traverse.format(urlComponents);
        }
        return null;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("URLGroupRuleContainer(");
        int i = 0;
        ListIterator iter = m_list.listIterator();
        while (iter.hasNext()) {
            result.append('[');
            result.append(Integer.toString(i));
            result.append(']');
            result.append(iter.next());
            result.append(' ');
            i++;
        }
        return result.toString();
    }
    
    public boolean isNotDefault()
    {
    	return m_isNotDefault;
    }

}
