package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Parses a query string the way a servlet container builds its parameter map.
 */
public class TomcatUtil {

    /**
     * Adds each "name=value" pair of <code>data</code>, separated by '&amp;' and URL-decoded with
     * <code>encoding</code>, to <code>map</code> as name to String[]; repeated names collect all
     * their values in order, e.g. "a=1&amp;b&amp;a=2" gives a={"1","2"}, b={""}.
     */
    public static void parseParameters(Map map, String data, String encoding) throws UnsupportedEncodingException {
        // Null or empty data leaves the map untouched.
        if (data == null || data.length() == 0) {
            return;
        }
        // split drops trailing empty strings and empty middle pairs are skipped below, so
        // "a=1&&b=2" gives just a and b.
        String[] pairs = data.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0) {
                continue;
            }
            int equals = pairs[i].indexOf('=');
            // Only the first '=' splits, so "a=b=c" gives a={"b=c"}. A malformed '%' escape makes
            // URLDecoder throw IllegalArgumentException, and the pairs before it stay in the map.
            String name = URLDecoder.decode(equals < 0 ? pairs[i] : pairs[i].substring(0, equals), encoding);
            String value = equals < 0 ? "" : URLDecoder.decode(pairs[i].substring(equals + 1), encoding);
            String[] oldValues = (String[]) map.get(name);
            String[] newValues;
            if (oldValues == null) {
                newValues = new String[] { value };
            } else {
                // The stored array is replaced by a longer copy, not changed in place.
                newValues = new String[oldValues.length + 1];
                System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
                newValues[oldValues.length] = value;
            }
            map.put(name, newValues);
        }
    }
}
