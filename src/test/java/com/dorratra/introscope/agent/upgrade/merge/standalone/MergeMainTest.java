/*
 * Runs MergeMain through MainRunner in the temporary folder with key=value arguments naming
 * customer and upgrade directories from test resources. The tests then check the console output,
 * the merged files under mergedoutput and the mergeutility.log written there. The second test
 * checks that a missing argument leads to a usage message and no output directory.
 */
package com.dorratra.introscope.agent.upgrade.merge.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.agentconfig.MainRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String resource(String name) throws Exception {
        // Turns the resource URL into a file path, since the tool takes its directories as paths;
        // going through the URI decodes escapes such as spaces.
        return new File(MergeMainTest.class.getResource(name).toURI()).getPath();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Without rules every common file is merged, under the customer's file name: the customer's values stay, the upgrade's new entries come in. */
    @Test
    public void mergeKeepsCustomerValuesAndAddsNewKeys() throws Exception {
        MainRunner run = MainRunner.run(tmp.getRoot(), "", MergeMain.class.getName(),
                "customerDir=" + resource("/merge/customer"), "upgradeDir=" + resource("/merge/upgrade"));
        assertTrue(run.output, run.output.contains("***** Merge Tool has finished operation."));

        String profile = read(new File(tmp.getRoot(), "mergedoutput/IntroscopeAgent.profile"));
        // The merged profile is expected to open with the new release's header, while the
        // customer's DEBUG level stays active with INFO commented below it.
        assertTrue(profile, profile.startsWith("##########\n# Agent settings, new release\n"));
        assertTrue(profile, profile.contains("\nagent.log.level=DEBUG\n#agent.log.level=INFO\n"));
        assertTrue(profile, profile.contains("\nagent.name=shop\n"));
        assertTrue(profile, profile.contains("\n# Added in the new release\nagent.log.maxsize=5MB\n"));
        String pbd = read(new File(tmp.getRoot(), "mergedoutput/app.pbd"));
        // Both probe lines are expected next to each other, in this order.
        assertTrue(pbd, pbd.contains("Probe: shop.Cart checkout com.dorratra.introscope.agent.trace.MethodTimer name=Cart|checkout:Average Response Time (ms)\n"
                + "Probe: shop.Cart checkout com.dorratra.introscope.agent.trace.PerIntervalCounter name=Cart|checkout:Responses Per Interval\n"));
        assertTrue(read(new File(tmp.getRoot(), "mergeutility.log")).contains("Merged app.pbd successfully."));
    }

    @Test
    public void missingUpgradeDirPrintsUsageAndMergesNothing() throws Exception {
        MainRunner run = MainRunner.run(tmp.getRoot(), "", MergeMain.class.getName(), "customerDir=" + resource("/merge/customer"));
        // The run is expected to end with exit code 0 even though a required argument is missing.
        assertEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("Missing upgradeDir"));
        assertTrue(run.output, run.output.contains("Usage:"));
        assertFalse(new File(tmp.getRoot(), "mergedoutput").exists());
    }
}
