/*
 * Shared dumping helpers for the agent and enterprise-server services. They log each property as a
 * sorted key=value line, or each meaningful line of a file, through a feedback channel named for
 * the source. Subclasses must assign log before calling either dump method.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Service {

    protected IModuleFeedbackChannel log;

    protected void dumpFile(File f) {
        if (f == null || !f.exists())
            return;
        // Each file gets its own channel named after the file, so its lines are attributed to that
        // file name.
        Feedback lFeedback = new Feedback(log, f.getName());
        lFeedback.info(new StringBuffer("Dumping file ").append(f.getAbsolutePath()).toString());
        try (LineNumberReader reader = new LineNumberReader(new FileReader(f))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines whose first non-space character is # are skipped;
                // try-with-resources closes the reader even when reading fails.
                if (line.trim().length() == 0 || line.trim().startsWith("#"))
                    continue;
                lFeedback.info(line);
            }
        } catch (Exception e) {
            lFeedback.error(new StringBuffer("Error dumping file ").append(f.getAbsolutePath()).toString(), e);
        }
    }

    protected void dumpProperties(Map aProperties) {
        Feedback lFeedback = new Feedback(log, "Properties");
        List list = new ArrayList(aProperties.keySet());
        // Keys that are not Comparable, or whose compareTo throws, compare as equal, so sorting a
        // map with mixed key types still completes instead of failing.
        Collections.sort(list, safeComparator);
        try {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Object key = iter.next();
                lFeedback.info(
                    new StringBuffer(getString(key)).append("=").append(
                        getString(aProperties.get(key))).toString());
            }
        } catch (Exception e) {
            lFeedback.error("Unable to dump properties", e);
        }
    }

    /**
     * Never throws: null becomes "null" and a failing toString becomes "{ error occured: ... }",
     * so one bad key or value cannot abort the dump.
     */
    protected String getString(Object aObject) {
        if (aObject == null)
            return "null";
        try {
            return aObject.toString();
        } catch (Exception e) {
            return new StringBuffer("{ error occured: ")
                .append(e.toString())
                .append(" }")
                .toString();
        }
    }

    private static final Comparator safeComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (!(o1 instanceof Comparable) || !(o2 instanceof Comparable))
                return 0;
            try {
                Comparable c1 = (Comparable) o1;
                Comparable c2 = (Comparable) o2;
                return c1.compareTo(c2);
            } catch (Exception e) {
                // could have been cast exception
                return 0;
            }
        }
    };
}
