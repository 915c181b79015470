package com.dorratra.util.urlgrouper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the URLs out of an HTTP web server log.
 */
public class UrlSucker {
    // store it as a set so we only ever worry about the unique URI paths
    private Set urlPaths = new HashSet();

    public UrlSucker(Reader in) throws IOException {
        init(in);
    }

    private void init(Reader in) throws IOException {
        LineNumberReader lnr = new LineNumberReader(in);
        // Any failure on a line, including malformed ones, is reported to stderr and the line
        // skipped; reading goes on.
        for (String line = lnr.readLine(); line != null; line = lnr.readLine()) {
            try {
                parseLine(line.trim());
            } catch (Exception e) {
                System.err.println("bad line? " + line);
            }
        }
    }

    /**
     * Unlike the Reader constructor, this one owns and closes the reader it opens.
     */
    public UrlSucker(File logFile) throws IOException {
        FileReader fileIn = null;
        try {
            fileIn = new FileReader(logFile);
            init(fileIn);
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }
    }

    private void parseLine(String line) {
        // Expects a quoted request such as "GET /a/b?x=1 HTTP/1.0"; with no quote i is -1 and the
        // index error lands in init's catch.
        int i = line.indexOf('"');

        char[] chars = line.toCharArray();
        StringBuffer urlPath = new StringBuffer();

        // skip till we line up on the request field
        while (!Character.isWhitespace(chars[i]))
            i++;
        // Skips the method token and the gap after it, landing on the URI.
        while (Character.isWhitespace(chars[i]))
            i++;

        // the next token up to whitespace or '?' is the URI path.
        while (!Character.isWhitespace(chars[i]) && chars[i] != '?') {
            urlPath.append(chars[i]);
            i++;
        }

        // add the URI interested in.
        urlPaths.add(urlPath.toString().trim());

    }

    /**
     * Returns a copy, so callers cannot change the stored set.
     */
    public Set getAllUrlPaths() {
        return new HashSet(urlPaths);
    }
}
