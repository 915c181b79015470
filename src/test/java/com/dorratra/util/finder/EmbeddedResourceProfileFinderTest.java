/*
 * Checks that an EmbeddedResourceProfileFinder finds messages.properties beside Messages.class
 * when its location property is unset, and loads a known key from it.
 */
package com.dorratra.util.finder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.RecordingChannels;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.utilities.properties.Messages;

import org.junit.Test;

public class EmbeddedResourceProfileFinderTest {

    /** With no system property, the profile is looked up beside the loader class, in its package. */
    @Test
    public void findsProfileInPackageOfLoaderClass() {
        // The third argument names a system property the test expects to be unset, so the lookup
        // falls back to the package of the loader class.
        EmbeddedResourceProfileFinder finder = new EmbeddedResourceProfileFinder(RecordingChannels.localizer(),
            "messages.properties", "com.dorratra.util.finder.unsetProfileLocation", Messages.class);

        IndexedProperties found = finder.IIndexedPropertiesFinder_findProperties(new Feedback());

        assertNotNull(found);
        assertTrue(found.containsKey("XmlWriter.UnsupportedTypeError_Log"));
    }

    /**
     * Feedback that discards every status, failure and success message, since the test checks only
     * the returned properties.
     */
    private static final class Feedback implements IIndexedPropertiesFinderFeedback {
        public void IIndexedPropertiesFinderFeedback_feedbackStatus(String message) {
        }

        public void IIndexedPropertiesFinderFeedback_feedbackFailure(String message) {
        }

        public void IIndexedPropertiesFinderFeedback_feedbackSuccess(String message) {
        }
    }
}
