package com.dorratra.util.commandline;

import com.dorratra.util.texthelp.ISingleCommandHelpProvider;

/**
 * Parses the command line arguments of one option for a CommandLine.
 */
public interface ICommandLineParser extends ISingleCommandHelpProvider
{
  /**
   * True if this parser handles the given argument, such as one of its option names.
   */
  public boolean ICommandLineParser_matchesCommandString( String command );

  /**
   * Handles the matched argument; the option's values are taken with
   * commandLine.consumeNextCommand.
   */
  public void ICommandLineParser_parseCommand( CommandLine commandLine, String currentCommand )
    throws ParsingException;
}
