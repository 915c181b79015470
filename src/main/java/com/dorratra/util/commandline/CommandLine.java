/*
 * Walks an argument array from front to back, handing each argument to the first registered parser
 * whose match test accepts it. parse repeatedly consumes one argument, finds its parser and passes
 * this CommandLine back to that parser, so the parser can take its own following arguments through
 * the same cursor. Call setParsers before parse: with the initial empty array, any argument throws
 * "unexpected option". iterateParserHelp prints help drawn from the same parser list.
 */
package com.dorratra.util.commandline;

import com.dorratra.util.texthelp.IHelpProviderListSupplier;
import com.dorratra.util.texthelp.ISingleCommandHelpProvider;
import com.dorratra.util.texthelp.TextualHelpProvider;

import java.io.PrintWriter;

public class CommandLine
{
  /////////////////////////////////////////////////////////////////////////////
  //
  // Data Members
  //
  /////////////////////////////////////////////////////////////////////////////

  private final String[] fOriginalCommandLine;
  /**
   * Index of the next unread argument; it only ever increases.
   */
  private int fNextIndex;
  private String fCurrentString;

  private ICommandLineParser[] fParsers;
  
  public CommandLine( String[] commandLineStrings )
  {
    super();
    
    fOriginalCommandLine = commandLineStrings;
    fParsers = new ICommandLineParser[ 0 ];
  }

  public final void setParsers( ICommandLineParser[] parsers )
  {
    fParsers = parsers;
  }
  
  public final String getCurrentCommand()
  {
    return fCurrentString;
  }
  
  public final String consumeNextCommand
  (
    String errorMessage
  )
    throws ParsingException
  {
    // Cleared first, so a failed read leaves getCurrentCommand returning null.
    fCurrentString = null;
    
    try
    {
      // Reading past the end throws, and the catch turns that into a ParsingException with the
      // caller's message; fNextIndex advances only on success.
      fCurrentString = fOriginalCommandLine[ fNextIndex ];
      
      fNextIndex++;
    }
    catch ( Throwable e )
    {
      throwParsingException( errorMessage );
    }
    
    return fCurrentString;
  }
  
  public final String consumeNextCommand()
    throws ParsingException
  {
    return consumeNextCommand( "Command line could not be parsed." );
  }
    
  private final boolean unparsedCommandsRemain()
  {
    if ( fNextIndex < fOriginalCommandLine.length )
    {
      return true;
    }
    
    return false;
  }
                                                                          
  public void throwParsingException
  (
    String message
  )
    throws ParsingException
  {
    throw new ParsingException( message );
  }
  
  public void parse()
    throws ParsingException
  {
    while ( unparsedCommandsRemain() )
    {
      parseNextCommand(); // may throw parsing exception
    }
  }

  private ICommandLineParser findMatchingParser( String command )
    throws ParsingException
  {
    // Order decides between overlapping parsers: the first match wins.
    for ( int x = 0; x < fParsers.length; x++ )
    {
      if ( fParsers[ x ].ICommandLineParser_matchesCommandString( command ) )
      {
        return fParsers[ x ];
      }
    }
    
    throw new ParsingException( "unexpected option: " + command );
  }

  private void parseNextCommand()
    throws ParsingException
  {
    String currentCommand = consumeNextCommand();
    ICommandLineParser parser = findMatchingParser( currentCommand );
    
    // The parser may consume more arguments. With ["-o", "out"], a parser for "-o" that calls
    // consumeNextCommand takes "out", so parse never treats "out" as an option.
    parser.ICommandLineParser_parseCommand( this, currentCommand );
  }  
  
  public void iterateParserHelp
  (
    PrintWriter output
  )
  {
    TextualHelpProvider helpProvider = new TextualHelpProvider( new ParserHelpListSupplier() );
    
    helpProvider.printHelp( output );
    
    output.flush();
  }
  
  private class ParserHelpListSupplier implements IHelpProviderListSupplier
  {
    public ISingleCommandHelpProvider[] ICommandListSupplier_getHelpProviders()
    {
      // Each parser serves as its own help provider, and fParsers is read when help is requested,
      // so the list follows the latest setParsers.
      ISingleCommandHelpProvider[] result = new ISingleCommandHelpProvider[ fParsers.length ];
      
      for ( int i = 0; i < fParsers.length; i++ )
      {
        result[ i ] = fParsers[ i ];
      }
      
      return result;
    }
  }
}
