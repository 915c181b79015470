/*
 * Prints usage text when the only argument is "-?"; any other argument list, including an empty
 * one, just prints a not-implemented message, so the listed options are never parsed.
 */
package com.dorratra.util.mmupgrade;

public class Main {
    public static void main(final String[] args) throws Exception   {
        if (args.length == 1 && args[0].equals("-?"))   {
            System.out.println("Usage: MMUpgrade.bat "    +
                    "[-moduleDir <DIR>] "                   +
                    "[-backupDir <DIR>] "                   +
                    "[-module <MODULE>] "                   +
                    "[-appMapAlertUpgradeConfig <CONFIG_FILE>]"
            );
        }
        else    {
            System.out.println("Not yet implemented");
        }
    }
}
