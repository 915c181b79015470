/*
 * Turns an HTTP log into URL group settings: lines come from a named file or stdin, UrlSucker
 * collects the request paths, UrlGrouper turns them into UrlGroup objects, and the result is
 * printed as properties text.
 */
package com.dorratra.util.urlgrouper;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

public class Main {
    public static void main(String[] args) throws Exception {
        // Only a lone argument starting with -h, in any letter case, shows usage; otherwise the
        // first argument, if any, names the log.
        if (args.length == 1 && args[0].toLowerCase().startsWith("-h")) {
            System.out.println("Usage: provide a log file name or no arguments to pipe log to stdin");
            return;
        }

        // either read from stdin or an input reader that we create for a file.
        String fileName = "<stdin>";
        Reader r = new InputStreamReader(System.in);
        if (args.length > 0) {
            File file = new File(args[0]);
            fileName = file.getPath();
            if (!file.exists() || !file.canRead()) {
                System.out.println("Can't read file: " + args[0]);
                return;
            }
            r = new FileReader(file);
        }

        // read the URLs
        UrlSucker suck = new UrlSucker(r);
        // UrlSucker reads all input in its constructor, so the reader can be closed before
        // grouping.
        r.close();

        UrlGrouper grouper = new UrlGrouper(suck.getAllUrlPaths());
        UrlGroup[] groups = grouper.getGroups();

        // print the generated configuration to stdout
        System.out.println("");
        System.out.println("# auto-configured URL groups from " + fileName);
        System.out.println("# put this in your IntroscopeAgent.profile to ");
        System.out.println("# configure URL groups for your applications");
        System.out.println("");
        System.out.println(makeKeysProperty(groups));
        System.out.println("");
        for (int i = 0; i < groups.length; i++) {
            System.out.println(groups[i].toString());
        }
    }

    private static String makeKeysProperty(UrlGroup[] groups) {
        String s = "introscope.agent.urlgroup.keys=";

        for (int i = 0; i < groups.length; i++) {
            // A comma follows every key but the last: keys a and b give
            // introscope.agent.urlgroup.keys=a,b, and no groups leaves the value empty.
            s += (groups[i].getKey() + (i != groups.length - 1 ? "," : ""));
        }

        return s;
    }
}
