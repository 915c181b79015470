package com.dorratra.util.urlgrouper;

/**
 * Ordering, equality and hashing use only the key; pathPrefix and format are ignored.
 */
public class UrlGroup implements Comparable {
    private static final String EOL = System.getProperty("line.separator");

    // this is the key for the group.
    private String key;
    // what should prefix the url metric.
    private String pathPrefix;
    // what's left over of the URL prior to defining the groups
    private String format;

    public UrlGroup(String key, String pathPrefix, String format) {
        this.key = key;
        this.pathPrefix = pathPrefix;
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public String getKey() {
        return key;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * Yields two property lines, each ending in the platform line separator, so printing adds a
     * blank line between groups.
     */
    public String toString() {
        return "introscope.agent.urlgroup.group." + key + ".pathprefix=" + pathPrefix + EOL + "introscope.agent.urlgroup.group."
                + key + ".format=" + format + EOL;
    }

    public int compareTo(Object o) {
        return key.compareTo(((UrlGroup) o).key);
    }

    /**
     * Throws ClassCastException for non-UrlGroup arguments and NullPointerException if key is
     * null.
     */
    public boolean equals(Object o) {
        return key.equals(((UrlGroup) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
