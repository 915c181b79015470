/*
 * Splits a rule pattern at its first '?' into a trimmed path and, when text follows the '?', a map
 * of parameters parsed by TomcatUtil.parseParameters as US-ASCII. The second constructor takes
 * both parts ready-made.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

class URLPattern {
    private String m_path;

    /**
     * Null when there is no query part, which URLMatch treats as no parameter requirement.
     */
    private HashMap m_hParams;

    public URLPattern(String fullPath)
            throws UnsupportedEncodingException {
        HashMap paramMap = null; // by default
        int index = fullPath.indexOf('?');
        // The index must be above 0, so a '?' in the first position is not a separator and the
        // whole string becomes the path. "/a?" has an empty query and keeps a null map.
        String params = (index > 0) ? fullPath.substring(index + 1) : "";
        index = (index > 0) ? index : fullPath.length();
        if (params != null && params.length() > 0) {
            paramMap = new HashMap();
            TomcatUtil.parseParameters(paramMap, params, "US-ASCII");
        }

        String path = fullPath.substring(0, index).trim();
        m_path = path;
        m_hParams = paramMap;
    }

    public URLPattern(String path, HashMap params) {
        m_path = path;
        m_hParams = params;
    }

    public HashMap getParams() {
        return m_hParams;
    }

    public String getPath() {
        return m_path;
    }
}
