package com.dorratra.util;

/**
 * Console helpers for applications started from the command line.
 */
public final class ApplicationHelper {

    private ApplicationHelper() {
    }

    /**
     * Prints the message lines to the error console.
     */
    public static void printToConsole(String[] msg) {
        // A null array throws a NullPointerException, and a null element prints as "null".
        for (int i = 0; i < msg.length; i++) {
            System.err.println(msg[i]);
        }
    }

    /**
     * Prints the message and ends the process with exit status 1.
     */
    public static void handleLaunchFailure(String message) {
        handleLaunchFailure(new String[] { message });
    }

    public static void handleLaunchFailure(String[] message) {
        printToConsole(message);
        // Does not return unless a security manager refuses the exit.
        System.exit(1);
    }
}
