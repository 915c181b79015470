/*
 * Runs the URL grouper's main method on a bundled access log and checks the agent URL group
 * properties it prints to standard output. It also checks directly that two paths whose first
 * segments sanitize alike still get distinct keys.
 */
package com.dorratra.util.urlgrouper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class UrlGrouperTest {

    /** The common "/shop" level is skipped; keys are sanitized and sorted. */
    @Test
    public void printsGroupsOfALog() throws Exception {
        String log = new File(getClass().getResource("/urlgrouper/access.log").toURI()).getPath();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is restored in finally, so a failure in main cannot leave it redirected.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] { log });
        } finally {
            System.setOut(stdout);
        }
        // Line separators are turned into "\n" so the expected text matches on any platform.
        String text = out.toString().replace(System.getProperty("line.separator"), "\n");
        assertTrue(text, text.contains("\nintroscope.agent.urlgroup.keys=cart,item_list\n"));
        assertTrue(text, text.contains("\nintroscope.agent.urlgroup.group.cart.pathprefix=/shop/cart\n"
                + "introscope.agent.urlgroup.group.cart.format=cart\n"));
        assertTrue(text, text.contains("\nintroscope.agent.urlgroup.group.item_list.pathprefix=/shop/item.list\n"));
    }

    /** Segments that sanitize to the same key still get keys of their own. */
    @Test
    public void keysStayUnique() {
        // "a.b" and "a_b" both sanitize to "a_b", so one of them gets "a_b_2"; which one is not
        // fixed, hence the comparison as sets.
        UrlGroup[] groups = new UrlGrouper(new HashSet<String>(Arrays.asList("/a.b/x", "/a_b/y"))).getGroups();
        assertEquals(2, groups.length);
        assertEquals(new HashSet<String>(Arrays.asList("a_b", "a_b_2")),
                new HashSet<String>(Arrays.asList(groups[0].getKey(), groups[1].getKey())));
    }
}
