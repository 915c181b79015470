package com.dorratra.util.commandline;

/**
 * Thrown for command line arguments that cannot be parsed.
 */
public class ParsingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ParsingException( String message )
  {
    // Only the message is carried, with no cause.
    super( message );
  }
}
