/*
 * Wraps a jline ConsoleReader for line input. It turns IOExceptions into RuntimeExceptions and
 * ends the process whenever the user types 'q' or 'quit' in any case.
 */
package com.dorratra.agentconfig;

import java.io.IOException;

import jline.ConsoleReader;

public class JLineConsoleReader
{
    private ConsoleReader reader;

    public JLineConsoleReader()
    {
        try
        {
            this.reader = new ConsoleReader();
            // History is turned off, so earlier answers cannot be recalled into later prompts.
            reader.setUseHistory(false);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String readString()
    {
        String line = null;
        try
        {
            line = reader.readLine();
            checkForQuit(line);
            return line;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String readHiddenString()
    {
        String line = null;
        try
        {
            // Echoes '*' for each typed character. The quit check still applies, so a password of
            // 'q' exits.
            line = reader.readLine(new Character('*'));
            checkForQuit(line);
            return line;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected void checkForQuit(String input)
    {
        // Null input passes through; the exit status is -1.
        if (input != null && (input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit")))
        {
            System.exit(-1);
        }
    }
}
