package com.dorratra.util.commandline;

import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

public class CommandLinePrompt
{
  /**
   * Safe sentinel because readInteger is only asked for ranges starting at 1.
   */
  private static final int kInvalidInteger = -1;
  /**
   * The NUL character doubles as the retry sentinel, so a NUL among valid responses would loop
   * forever.
   */
  private static final char kInvalidChar   = 0;
  
  private final LineNumberReader fInput;
  private final PrintWriter fOutput;
  private final IStringLocalizer fLocalizer;
  
  /**
   * @param input       The input stream to be read to receive user input.  
   * This stream will be wrapped in a LineNumberReader, so it is not recommended
   * that callers create their own reader.
   * @param output      An output writer to send prompts to.
   * @param localizer   A string localizer used to retrieve the prompt text.
   */
  public CommandLinePrompt
  ( 
    InputStream input, 
    PrintWriter output, 
    IStringLocalizer localizer 
  )
  {
    super();
    
    fInput = new LineNumberReader( new InputStreamReader( input ) );
    fOutput = output;
    fLocalizer = localizer;
  }
  

  /**
   * End of input throws IllegalStateException; any other failure, blank line or unlisted character
   * gives kInvalidChar and the caller asks again.
   */
  private char readCharacter( char[] options )
  {
    try
    {
      String line = fInput.readLine();
      
      if ( line == null )
      {
        throw new IllegalStateException( "end of input" );
      }
      if ( ( line != null ) && ( line.length() > 0 ) )
      {
        // take the first character, make it lower case, and compare.

        char ch = Character.toLowerCase( line.charAt( 0 ) );
                
        // Options must already be lower case; showPrompt folds them before calling.
        if ( linearSearch( options, ch ) >= 0 )
        {
          return ch;
        }
      }
    }
    catch ( IOException e )
    {
      // do nothing
    }
    
    return kInvalidChar;
  }
  
  private int linearSearch
  ( 
    char[] options, 
    char ch 
  )
  {
    if ( options != null )
    {
      for ( int i = 0; i < options.length; i++ )
      {
        if ( options[ i ] == ch )
        {
          return i;
        }
      }
      
      return -1;
    }
    else
    {
      return -1;
    }
  }

  /**
   * A null line at end of input throws IllegalStateException; any other bad input gives
   * kInvalidInteger.
   */
  private int readInteger( int min, int max )
  {
    try
    {
      String line = fInput.readLine();
      
      if ( line == null )
      {
        throw new IllegalStateException( "end of input" );
      }
      int value = Integer.parseInt( line );
      
      if ( ( value >= min ) && ( value <= max ) )
      {
        return value;
      }
    }
    catch ( NumberFormatException e )
    {
      // do nothing
    }
    catch ( IOException e )
    {
      // do nothing
    }
    
    return kInvalidInteger;
  }
    
  /**
   * Prompts the user to select one of several single-character options.
   * @param localizedPrompt     A prompt that will be displayed before the options.
   * @param validResponses      A set of valid single-character responses.
   */
  
  public char showPrompt
  ( 
    String localizedPrompt, 
    char[] validResponses 
  )
  {
    return showPrompt( new String[] {localizedPrompt}, validResponses );
  }
  
  /**
   * Prompts the user to select one of several single-character options.
   * @param localizedPrompt     A prompt that will be displayed before the options.
   * @param validResponses      A set of valid single-character responses.
   */
  
  public char showPrompt
  ( 
    String[] localizedPrompt, 
    char[] validResponses 
  )
  {
    if ( localizedPrompt == null )
    {
      throw new IllegalArgumentException( "a prompt must be specified" );
    }
    
    if ( ( validResponses == null ) || ( validResponses.length == 0 ) )
    {
      throw new IllegalArgumentException( "at least one response must be specified!" );
    }
    
    char choice = kInvalidChar;
    
    for ( int i = 0; i < validResponses.length; i++ )
    {
      // Folds the caller's array in place, so the caller sees lower-cased responses afterwards.
      validResponses[ i ] = Character.toLowerCase( validResponses[ i ] );
    }
    
    // The prompt is printed before each read and the loop only ends on a valid response; at end of
    // input readCharacter throws IllegalStateException instead.
    for ( ; choice == kInvalidChar; choice = readCharacter( validResponses ) )
    {
      for ( int i = 0; i < localizedPrompt.length; i++ )
      {
        // Every line but the last gets its own line; the last is followed by a space so input
        // stays on the same line.
        fOutput.print( localizedPrompt[ i ] ); 
        if ( i < localizedPrompt.length - 1 )
        {
          fOutput.println();
        }
        else
        {
          fOutput.print( " " );
        }
      }
      
      fOutput.flush();
    }
    
    return choice;
  }
  
  /**
   * Displays a prompt allowing the user to select from several options.
   * 
   * @param promptKey       A prompt that must be displayed before the options are listed.
   * @param optionKeys      A list of options that may be chosen.
   * 
   * @return The chosen option index, starting with zero.
   */
  public int showPrompt
  ( 
    String promptKey, 
    String[] optionKeys 
  )
  {
    if ( ( optionKeys == null ) || ( optionKeys.length == 0 ) )
    {
      throw new IllegalArgumentException( "at least one option must be specified!" );
    }
    
    // localize the String keys...
    String locPrompt = fLocalizer.IStringLocalizer_getLocalizedString( promptKey );
    String[] locOptions = fLocalizer.IStringLocalizer_getLocalizedStrings( optionKeys );
    int choice = kInvalidInteger;
    
    int max = locOptions.length;
    String maxStr = String.valueOf( max );
    
    // Reading starts only after the menu is printed; input outside 1..max repeats the full menu.
    for ( ; choice == kInvalidInteger; choice = readInteger( 1, max ) )
    {
      // allow 1-based input.
      fOutput.println( locPrompt );
            
      for ( int i = 0; i < locOptions.length; i++ )
      {
        fOutput.println( ( i + 1 ) + ". " + locOptions[ i ] );
      }
      
      fOutput.print( "(1-" + maxStr + ")> " );
      
      fOutput.flush();
    }
    
    // Changes the user's 1-based choice to an index: entering 2 returns 1.
    return choice - 1;
  }
}
