package com.dorratra.util.urlgrouper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Turns a set of URL paths into URL groups. The paths go into a Tree; the groups are the nodes of
 * the first level, below any single common prefix, that has more than one node (for "/shop/a/..."
 * and "/shop/b/..." the groups are "a" and "b"). Groups are sorted by key, and a key that is
 * already taken gets a number appended.
 */
public class UrlGrouper {
    private UrlGroup[] groups;

    /**
     * urlPaths must hold Strings; any other element fails the cast with ClassCastException.
     */
    public UrlGrouper(Set urlPaths) {
        Tree tree = new Tree();
        for (Iterator it = urlPaths.iterator(); it.hasNext();) {
            tree.addNode((String) it.next());
        }

        // go down while the level holds a single node that has nodes below it
        int level = 1;
        // Example: "/shop/a/x" and "/shop/b/y" give one node at level 1 and two at level 2, so the
        // loop stops at level 2. A lone "/shop/a" stops at level 2 too, because level 3 is empty.
        while (tree.getNumberOfNodesInLevel(level) == 1 && tree.getNumberOfNodesInLevel(level + 1) > 0) {
            level++;
        }

        groups = tree.getUrlGroupsInLevel(level);
        // Sorting comes before renaming, so the first duplicate in sort order keeps the plain key.
        Arrays.sort(groups);

        Set keys = new HashSet();
        for (int i = 0; i < groups.length; i++) {
            String key = groups[i].getKey();
            // Duplicates get _2, _3 and so on: three groups keyed "a" become "a", "a_2" and "a_3".
            // A real "a_2" sorting after them is then renamed in turn to "a_2_2".
            for (int n = 2; keys.contains(key); n++) {
                key = groups[i].getKey() + "_" + n;
            }
            keys.add(key);
            if (!key.equals(groups[i].getKey())) {
                // A new UrlGroup is made rather than changing the key, and it keeps the prefix and
                // the format.
                groups[i] = new UrlGroup(key, groups[i].getPathPrefix(), groups[i].getFormat());
            }
        }
    }

    public UrlGroup[] getGroups() {
        // The array itself is returned, so changes by the caller show in later calls.
        return groups;
    }

    /**
     * Makes a URL path segment usable as a group key, which stands in a comma-separated list and
     * inside property names: every character other than a letter, digit, '_' or '-' becomes '_'.
     */
    public static String sanitize(String segment) {
        StringBuffer key = new StringBuffer(segment.length());
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // Each character maps to exactly one, so the length is kept: "my shop.v2" becomes
            // "my_shop_v2". Non-ASCII letters count as letters and are kept.
            key.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' ? c : '_');
        }
        return key.toString();
    }
}
