/*
 * Covers two kinds of reads on IndexedProperties: collecting "prefix.N" entries into a dense
 * array, and typed int, long and boolean reads that fall back to a default on bad text. The safe
 * reads also report each fallback through a feedback channel, so the warning key and its
 * parameters can be compared as text.
 */
package com.dorratra.util.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.RecordingChannels;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IndexedPropertiesTest {

    /** Indexed keys come back in numeric index order, trimmed, with gaps, blanks and other keys left out. */
    @Test
    public void condensesIndexedPropertiesInIndexOrder() {
        IndexedProperties props = new IndexedProperties();
        props.setProperty("ignore.10", " c ");
        props.setProperty("ignore.2", "b");
        props.setProperty("ignore.0", "a");
        props.setProperty("ignore.5", "  ");
        // "ignore.x" has no numeric index and "ignored.1" has a different prefix, so neither
        // counts.
        props.setProperty("ignore.x", "bad index");
        props.setProperty("ignored.1", "other prefix");

        // Order is numeric, not textual: indices 0, 2 and 10 give a, b, c, though "10" sorts
        // before "2" as a string; the blank "ignore.5" leaves no gap.
        assertArrayEquals(new String[] { "a", "b", "c" }, props.getAndCondenseAllTrimmedIndexedProperties("ignore"));
        assertEquals(0, props.getAndCondenseAllTrimmedIndexedProperties("none").length);
    }

    /** A badly formed or out-of-range value gives the default; the safe reads also report it. */
    @Test
    public void badTypedValuesFallBackToTheDefault() {
        IndexedProperties props = new IndexedProperties();
        props.setProperty("port", "50x1");
        props.setProperty("count", " 7 ");
        props.setProperty("zero", "0");
        props.setProperty("flag", "yes");
        props.setProperty("on", "TRUE");

        assertEquals(5001, props.getIntProperty("port", 5001));
        // Without a default, the badly formed "50x1" reads as 0; as a long with default 9 it gives
        // 9.
        assertEquals(0, props.getIntProperty("port"));
        // Spaces around the value are trimmed before parsing, so " 7 " reads as 7.
        assertEquals(7, props.getIntProperty("count", 1));
        assertEquals(9L, props.getLongProperty("port", 9L));
        // "yes" is not read as a boolean, so each call returns its own default, while "TRUE" reads
        // as true whatever its case.
        assertTrue(props.getBooleanProperty("flag", true));
        assertFalse(props.getBooleanProperty("flag", false));
        assertTrue(props.getBooleanProperty("on"));

        List warnings = new ArrayList();
        IModuleFeedbackChannel feedback = RecordingChannels.feedback(warnings);
        IStringLocalizer localizer = RecordingChannels.localizer();
        // Zero fails the positive check and yields the default 15, but the next line's
        // non-negative check accepts it.
        assertEquals(15, props.safeGetPositiveIntProperty("zero", 15, feedback, localizer));
        assertEquals(0, props.safeGetNonNegativeIntProperty("zero", 15, feedback, localizer));
        assertEquals(3, props.safeGetIntProperty("missing", 3, feedback, localizer));
        assertTrue(props.safeGetBooleanProperty("flag", true, feedback, localizer));
        // A missing key falls back silently, so only the zero and "yes" reads warn; each warning
        // carries the name, the bad value and the default.
        assertEquals(2, warnings.size());
        assertEquals("Indexed_Properties_Invalid_Positive_Integer_Message[zero, 0, 15]", warnings.get(0));
        assertEquals("Indexed_Properties_Invalid_Boolean_Message[flag, yes, true]", warnings.get(1));
    }
}
