/*
 * Part of the stand-in for the EMS message server (see EmsStandIn): the line protocol that the stand-in
 * server, its send/receive command and the admin API stand-ins (com.tibco.tibjms.admin) speak over TCP.
 *
 * A request is one line of URL-encoded words. The answer is "OK" or "ERR <message>", then one line per
 * record (TAB-separated KEY=VALUE pairs, values URL-encoded), then an empty line.
 */
package com.dorratra.stubs.ems;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wire {
    private Wire() {
    }

    /** Opens a connection to a server URL of the form tcp://host:port. */
    public static Socket connect(String url, int timeoutMillis) throws IOException {
        URI uri = URI.create(url);
        if (!"tcp".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
            throw new IOException("not a tcp://host:port URL (the stand-in server speaks plain TCP only): " + url);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeoutMillis);
            socket.setSoTimeout(30000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /** Sends one request and returns the records of the answer; an "ERR" answer is thrown. */
    public static List<Map<String, String>> call(BufferedReader in, Writer out, String... words) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            line.append(line.length() == 0 ? "" : " ").append(encode(word));
        }
        out.write(line.append('\n').toString());
        out.flush();
        String status = in.readLine();
        String record = status == null ? null : in.readLine();
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        while (record != null && record.length() > 0) {
            records.add(decodeRecord(record));
            record = in.readLine();
        }
        if (record == null) {
            throw new IOException("connection closed by the server");
        } else if (!status.equals("OK")) {
            throw new IOException(status.substring(status.indexOf(' ') + 1));
        }
        return records;
    }

    /** Writes one answer: the status line, the records and the closing empty line. */
    public static void answer(Writer out, String status, List<Map<String, String>> records) throws IOException {
        StringBuilder text = new StringBuilder(status).append('\n');
        for (Map<String, String> record : records) {
            String sep = "";
            for (Map.Entry<String, String> e : record.entrySet()) {
                text.append(sep).append(e.getKey()).append('=').append(encode(e.getValue()));
                sep = "\t";
            }
            text.append('\n');
        }
        out.write(text.append('\n').toString());
        out.flush();
    }

    /** Splits a request line into its decoded words. */
    public static String[] words(String line) {
        String[] words = line.split(" ", -1);
        for (int i = 0; i < words.length; i++) {
            words[i] = decode(words[i]);
        }
        return words;
    }

    private static Map<String, String> decodeRecord(String line) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        for (String pair : line.split("\t")) {
            int eq = pair.indexOf('=');
            record.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return record;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
