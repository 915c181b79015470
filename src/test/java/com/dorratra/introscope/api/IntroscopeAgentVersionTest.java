/*
 * Captures what IntroscopeAgentVersion.main prints to standard output and checks that the banner
 * joins the long name, release and build strings of the release bundle.
 */
package com.dorratra.introscope.api;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import org.junit.Test;

public class IntroscopeAgentVersionTest {

    /** The banner names the product with the release and build of the release strings bundle. */
    @Test
    public void printsReleaseAndBuildFromTheBundle() throws Exception {
        ResourceBundle release = ResourceBundle.getBundle("com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // The autoflush stream replaces System.out only while main runs; the finally block
        // restores it even if main throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            IntroscopeAgentVersion.main(new String[0]);
        } finally {
            System.setOut(original);
        }

        String banner = out.toString();
        assertTrue(banner, banner.contains(release.getString("Introscope_Agent_Long_Name") + " Release "
                + release.getString("Release_String_Key") + " (Build " + release.getString("Build_Number_String_Key") + ")"));
    }
}
