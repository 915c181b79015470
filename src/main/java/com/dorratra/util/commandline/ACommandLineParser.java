package com.dorratra.util.commandline;

/**
 * A parser for an option given by one of several names (exactly as written), that takes no
 * argument in its help and is not suppressed.
 */
public abstract class ACommandLineParser implements ICommandLineParser
{
  private final String[] fOptions;

  public ACommandLineParser( String[] options )
  {
    super();

    // The array is kept as given and handed back by ISingleCommandHelpProvider_getCommands, so
    // changes to it show there.
    fOptions = options;
  }

  public boolean ICommandLineParser_matchesCommandString( String command )
  {
    for ( int i = 0; i < fOptions.length; i++ )
    {
      // The comparison is exact and case-sensitive, so "-H" does not match "-h".
      if ( fOptions[ i ].equals( command ) )
      {
        return true;
      }
    }
    return false;
  }

  public String[] ISingleCommandHelpProvider_getCommands()
  {
    return fOptions;
  }

  public String ISingleCommandHelpProvider_getArgumentPrompt()
  {
    return null;
  }

  public boolean ISingleCommandHelpProvider_shouldSuppress()
  {
    return false;
  }
}
