/*
 * Drives the agent's default finder through the two system properties it reads, a profile file
 * path and a class path resource name. The test checks which one wins and what comes back when
 * neither is set. Both properties are cleared after each test so later tests see neither.
 */
package com.dorratra.util.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.util.DefaultIntroscopeFinder;
import com.dorratra.util.RecordingChannels;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class CompoundResourceFinderTest {

    private static final String kProfileProperty = "com.dorratra.introscope.agentProfile";
    private static final String kResourceProperty = "com.dorratra.introscope.agentResource";

    @After
    public void clearProperties() {
        System.clearProperty(kProfileProperty);
        System.clearProperty(kResourceProperty);
    }

    /**
     * The agent's profile search asks its finders in the order added: the profile file wins over
     * the class path resource, which is found when no file is named; with neither, nothing.
     */
    @Test
    public void firstFinderThatFindsWins() throws Exception {
        File profile = File.createTempFile("agent", ".profile");
        profile.deleteOnExit();
        System.setProperty(kProfileProperty, profile.getPath());
        // Names this test's own compiled class, which is present on the class path.
        System.setProperty(kResourceProperty, "com/dorratra/util/finder/CompoundResourceFinderTest.class");

        IResource found = new DefaultIntroscopeFinder().IResourceFinder_findResource(new Feedback());
        assertTrue(found.IResource_isFileResource());
        // The finder's location matches the canonical path, so the expected value is canonicalized
        // too; a temp path reached through a symbolic link would otherwise differ.
        assertEquals(profile.getCanonicalPath(), found.IResource_getLocation());

        System.clearProperty(kProfileProperty);
        found = new DefaultIntroscopeFinder().IResourceFinder_findResource(new Feedback());
        assertFalse(found.IResource_isFileResource());
        assertTrue(found.IResource_getURL().toString().endsWith("CompoundResourceFinderTest.class"));

        System.clearProperty(kResourceProperty);
        // With neither property set, the finder returns null rather than throwing.
        assertNull(new DefaultIntroscopeFinder().IResourceFinder_findResource(new Feedback()));
    }

    /**
     * Ignores status, failure and success messages and hands out the key-echoing localizer.
     */
    private static final class Feedback implements IResourceFinderFeedback {
        public void IResourceFinderFeedback_feedbackStatus(String message) {
        }

        public void IResourceFinderFeedback_feedbackFailure(String message) {
        }

        public void IResourceFinderFeedback_feedbackSuccess(String message) {
        }

        public IStringLocalizer IResourceFinderFeedback_getStringLocalizer() {
            return RecordingChannels.localizer();
        }
    }
}
