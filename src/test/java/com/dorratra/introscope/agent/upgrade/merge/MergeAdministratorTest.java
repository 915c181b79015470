/*
 * Runs MergeAdministrator.doMerge on temporary customer and upgrade directories and checks which
 * files it deletes, overwrites or keeps and the profile text it writes back. write and read move
 * text as UTF-8, so expected strings compare byte for byte. The first test traces each rule kind,
 * the second a value holding "=", the third the three ways the merge is expected to fail with a
 * MergeException.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The in-place merge that the agent's upgrade validation runs, driven by a rules file.
 */
public class MergeAdministratorTest {

    /**
     * The rule makes a new root before each test and deletes it afterwards, so the same folder
     * names can be used in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void rulesDeleteOverwriteKeepAndPreferEntries() throws Exception {
        File customer = tmp.newFolder("customer");
        File upgrade = tmp.newFolder("upgrade");
        // The customer's file is "Agent.profile" and the upgrade's "agent.profile"; they are still
        // expected to be merged, so the names match regardless of case.
        File profile = write(customer, "Agent.profile", "a.keep=1\na.take=1\na.drop=1\n");
        write(upgrade, "agent.profile", "a.keep=2\na.take=2\na.drop=2\na.new=2\n");
        // The rule names this file "OLD.pbl", so its expected deletion shows the rule match also
        // ignores case.
        File old = write(customer, "old.pbl", "old.pbd\n");
        File pbd = write(customer, "app.pbd", "SetFlag: A\n");
        write(upgrade, "app.pbd", "SetFlag: B\n");
        File same = write(customer, "same.pbd", "SetFlag: A\n");
        write(upgrade, "same.pbd", "SetFlag: B\n");
        File rules = write(tmp.getRoot(), "rules.xml", "<merge-rules>"
                + "<file type='pbl' name='OLD.pbl' action='delete'/>"
                + "<file type='pbd' name='app.pbd' action='overwrite'/>"
                + "<file type='pbd' name='same.pbd' action='keep'/>"
                + "<entry type='profile' key='a.take' prefer='U'/>"
                + "<entry type='profile' key='a.drop' action='delete'/>"
                + "</merge-rules>");

        MergeAdministrator.doMerge(upgrade.getPath(), customer.getPath(), rules.getPath(), false);

        assertFalse(old.exists());
        assertEquals("SetFlag: B\n", read(pbd));
        assertEquals("SetFlag: A\n", read(same));
        // Traced per key: a.keep has no rule, so customer 1 stays with upgrade 2 commented below;
        // a.take prefers U, so 2 is active and 1 commented; a.drop is deleted, so only the
        // upgrade's 2 remains; a.new exists only in the upgrade and is appended.
        assertEquals("a.keep=1\n#a.keep=2\na.take=2\n#a.take=1\na.drop=2\na.new=2\n", read(profile));
    }

    /** A value holding "=" is kept with the comment above it. */
    @Test
    public void valueWithEqualsSignSurvivesTheMerge() throws Exception {
        File customer = tmp.newFolder("customer");
        File upgrade = tmp.newFolder("upgrade");
        // The "=" inside "-Dx=1" must not split the value; the comment line is expected once,
        // followed by the customer value and the commented upgrade value.
        File profile = write(customer, "Agent.profile", "# options\na.opts=-Dx=1\n");
        write(upgrade, "agent.profile", "# options\na.opts=-Dx=2\n");
        File rules = write(tmp.getRoot(), "rules.xml", "<merge-rules></merge-rules>");

        MergeAdministrator.doMerge(upgrade.getPath(), customer.getPath(), rules.getPath(), false);

        assertEquals("# options\na.opts=-Dx=1\n#a.opts=-Dx=2\n", read(profile));
    }

    @Test
    public void badRulesFileOrMissingDirectoryFailTheMerge() throws Exception {
        File dir = tmp.newFolder("dir");
        // A 'jar' file rule with action 'merge' is expected to be rejected when the rules are
        // read.
        File rules = write(tmp.getRoot(), "rules.xml", "<merge-rules><file type='jar' name='a' action='merge'/></merge-rules>");
        // Three failing calls: a rejected rules file, a rules path that does not exist, and a
        // customer directory that does not exist with no rules path.
        String[][] calls = { { dir.getPath(), dir.getPath(), rules.getPath() },
                { dir.getPath(), dir.getPath(), new File(tmp.getRoot(), "none.xml").getPath() },
                { dir.getPath(), new File(tmp.getRoot(), "none").getPath(), null } };
        for (String[] call : calls) {
            try {
                MergeAdministrator.doMerge(call[0], call[1], call[2], false);
                fail("no MergeException for " + call[1] + ", " + call[2]);
            } catch (MergeException e) {
                // The message doubles as the assertion text, so a failure shows what was actually
                // reported.
                assertTrue(e.getMessage(), e.getMessage().contains("ERROR"));
            }
        }
    }
}
