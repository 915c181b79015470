/*
 * Wraps a jline ConsoleReader with history turned off and turns every IOException into a
 * RuntimeException. Both read methods end the process with status -1 when the line is "q" or
 * "quit", in any case.
 */
package com.dorratra.soaextension.tibcoems.agent.encryption;

import java.io.IOException;

import jline.ConsoleReader;

public class JLineConsoleReader {

	private ConsoleReader reader;
	
	public JLineConsoleReader()
	{
		try
		{
			reader = new ConsoleReader();
			reader.setUseHistory(false);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		
	}

	public String readString()
	{
		String input = null;
		try
		{
			input = reader.readLine();
			checkForQuit(input);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return input;
	}
	
	public String readHiddenString()
	{
		String password = null;
		
		try
		{
			// Each typed character is echoed as '*', so the password never appears on screen.
			password = reader.readLine(new Character('*'));
			checkForQuit(password);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return password;
	}

	protected void checkForQuit(String input)
	{
		if(input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit"))
		{		
			System.exit(-1);
		}
	}
}
