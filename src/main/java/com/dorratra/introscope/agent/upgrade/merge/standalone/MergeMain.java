/*
 * Parses name=value command-line arguments for a customer directory, an upgrade directory and an
 * optional merge rule path, then runs the merge through MergeAdministrator.doMergeMain. main shows
 * the help text when there are no arguments or the first one is exactly "usage"; otherwise merge
 * validates the arguments. A malformed or unknown argument, or a missing required directory,
 * prints a message and the help text and then ends the JVM through System.exit. A MergeException
 * from the merge itself is reported by printing its message.
 */
package com.dorratra.introscope.agent.upgrade.merge.standalone;

import com.dorratra.introscope.agent.upgrade.merge.MergeAdministrator;
import com.dorratra.introscope.agent.upgrade.merge.MergeException;

public class MergeMain {
    /**
     * Platform line separator, placed before each line of the help text.
     */
    public static final String kLine = System.getProperty("line.separator");

    public static final String kTab = "    ";

    public static final String kCustomerDirParam = "customerDir";

    public static final String kUpgradeDirParam = "upgradeDir";

    public static final String kMergeRulePath = "rule";

    /**
     * Builds the complete help text in one buffer and prints it to standard output in a single
     * call.
     */
    private static void usage() {
        StringBuffer usageBuffer = new StringBuffer();

        // The text writes "upgradedir" while the constant is "upgradeDir"; both work because merge
        // compares names with equalsIgnoreCase.
        usageBuffer.append(kLine
                + kLine
                + "Usage: java -jar MergeUtility.jar customerDir=<customerDir> upgradedir=<upgradeDir> rule=<rule file path>(OPTIONAL)");
        usageBuffer.append(kLine + kLine + "Where:")
                .append(
                        kLine
                                + kTab
                                + kTab
                                + "<customerDir>    is the location of a directory containing")
                .append(
                        kLine
                                + kTab
                                + kTab
                                + "                 customer's config files like profile,pbl and pbd")
                .append(
                        kLine
                                + kTab
                                + kTab
                                + "<upgradeDir>     is the location of a directory containing")
                .append(
                        kLine
                                + kTab
                                + kTab
                                + "                 upgrade configuration files").append(
                        kLine + kTab + kTab
                                + "<rule>           is the absolute path of the merge rule file (OPTIONAL)");

        usageBuffer.append(kLine + kLine + "Example (with merge rule supplied):")
                .append(
                        kLine
                                + "java -jar MergeUtility.jar customerDir=\"C:/wily/core/config\" upgradedir=\"C:/upgrade/core/config\" rule=\"C:/patch/upgrade/merge_rules.xml\"");

        usageBuffer.append(kLine + kLine + "Example (without merge rules):")
                .append(
                        kLine
                                + "java -jar MergeUtility.jar customerDir=\"C:/wily/core/config\" upgradedir=\"C:/upgrade/core/config\"");

        usageBuffer.append(kLine + kLine
                + "For a detailed explanation of this utility's full functionality, see the")
                .append(kLine + "Java Agent Guide.");

        System.out.println(usageBuffer);
    }

    private static void merge(String[] args) {
        String customerDir = null;
        String upgradeDir = null;
        String mergeRulePath = null;

        for (String arg : args) {
            // "rule=C:/x" splits into two tokens. A value that itself contains '=' gives three
            // tokens and is rejected, and "customerDir=" gives one because split drops trailing
            // empty strings.
            String[] tokens = arg.split("=");

            if (tokens.length != 2) {
                System.out.println("Invalid parameter: " + arg);
                usage();
                // Exits at once, so arguments after the bad one are never examined.
                System.exit(0);
            }
            // Names match without regard to case, and a name given twice keeps the last value.
            if (kCustomerDirParam.equalsIgnoreCase(tokens[0])) {
                customerDir = tokens[1];
            }
            else if (kUpgradeDirParam.equalsIgnoreCase(tokens[0])) {
                upgradeDir = tokens[1];

            }
            else if (kMergeRulePath.equalsIgnoreCase(tokens[0])) {
                mergeRulePath = tokens[1];

            }
            else {
                System.out.println("Invalid parameter: " + arg);
                usage();
                System.exit(0);
            }

        }

        // Required values are checked only after every argument is read, so arguments may come in
        // any order. mergeRulePath stays null when rule is not given and is passed on as null.
        if (customerDir == null) {
            System.out.println("Missing " + kCustomerDirParam);
            usage();
            System.exit(0);
        }

        if (upgradeDir == null) {
            System.out.println("Missing " + kUpgradeDirParam);
            usage();
            System.exit(0);
        }

        try {
            // The upgrade directory comes first here, the reverse of the command-line order.
            MergeAdministrator.doMergeMain(upgradeDir, customerDir, mergeRulePath);
            System.out.println("***** Merge Tool has finished operation.");
        }
        catch (MergeException e) {
            System.out.println(e.getMessage());
        }

    }

    public static void main(String[] args) {
        // The "usage" check is case-sensitive, so "USAGE" goes to merge and fails there as an
        // invalid parameter.
        if (args.length == 0 || (args[0] != null && args[0].equals("usage")))
            usage();
        else {
            merge(args);
        }

    }

}
