/*
 * Launches the java binary of the running JVM with the test class path, writes all of the input to
 * the child before reading anything, and returns the exit code together with the merged stdout and
 * stderr.
 */
package com.dorratra.agentconfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs a program's main class in its own JVM (the tools end with System.exit), with
 * the test class path, a working directory and the given standard input.
 */
public class MainRunner {
    public final int exitCode;
    public final String output;

    private MainRunner(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static MainRunner run(File workDir, String input, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Makes jline use its plain terminal, because standard input is a pipe and not a console.
        command.add("-Djline.terminal=jline.UnsupportedTerminal");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout leaves a single stream to drain, so the child cannot stall on
        // an unread stderr pipe.
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();

        OutputStream stdin = process.getOutputStream();
        stdin.write(input.getBytes("UTF-8"));
        // Closing stdin gives the child end of input once the scripted answers run out.
        stdin.close();

        InputStream stdout = process.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = stdout.read(buffer); n != -1; n = stdout.read(buffer)) {
            output.write(buffer, 0, n);
        }
        // waitFor is reached only after the output hits end of stream, which happens when the
        // child exits or closes it.
        return new MainRunner(process.waitFor(), output.toString("UTF-8"));
    }
}
