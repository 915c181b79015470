/*
 * Holder for the parts of a request URL (protocol, host, port, path and parameters) that rule
 * matching and formatting read; the fields are public and assigned by the constructor.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.util.Map;

public class URLComponents {
    public URLComponents(String protocol, String host, int port,
                         String partPath, Map params) {
        m_protocol = protocol;
        m_host = host;
        m_port = port;
        m_partPath = partPath;
        m_params = params;
    }

    public String m_protocol;

    public String m_host;

    public int m_port;

    public String m_partPath;

    /**
     * Read by URLGroupRule and URLMatch as a map from parameter name to a String[] of values.
     */
    public Map m_params;

}
