/*
 * Parses the EPAgent command line. The constructor registers the help, verbose and install-base
 * option parsers with the inherited CommandLine and parses at once. On a ParsingException it
 * prints a localized header and each parser's help to standard error instead of rethrowing. Only
 * the install base is kept as a value, read afterwards through getInstallBase.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;
import java.util.Vector;

class EPACommandLine extends CommandLine
{
    /**
     * Each array lists interchangeable spellings of one option, so "-i" and "-installbase" are
     * handled by the same parser.
     */
    private static final String[] kHelpOptions = { "-help","-h","-?" };
    private static final String[] kVerboseOptions = { "-verbose","-v"};
    private static final String[] kInstallBaseOptions = { "-installbase","-i" };
    
    private String fInstallBase;
    
    public EPACommandLine( String[] commandLineStrings, IStringLocalizer localizer )
    {
        super( commandLineStrings );  
        Vector parserVector = new Vector();
        
        parserVector.addElement( new HelpParser() );
        parserVector.addElement( new VerboseParser() );
        parserVector.addElement( new InstallBaseParser() );
    
        ICommandLineParser[] parserArray = new ICommandLineParser[parserVector.size()];
        // setParsers takes an array, so the Vector is copied in registration order: help, verbose,
        // install base.
        parserVector.copyInto( parserArray );
        setParsers( parserArray );

        try
        {
            parse();
        }
        catch ( ParsingException e )
        {
            // Autoflush is on, so each println reaches standard error immediately.
            PrintWriter output = new PrintWriter( System.err, true );
            output.println( localizer.IStringLocalizer_getLocalizedString( "EPA_Command_Line_Options_Header" ) );
            iterateParserHelp( output );
            output.flush();
        }
    }


    private class HelpParser extends ACommandLineParser
    {
        public HelpParser()
        {
            super( kHelpOptions );
        }

        public void ICommandLineParser_parseCommand( CommandLine commandLine, String currentCommand )
        {
            setHelpMode( true );
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            // The help text is looked up through the EPAgent singleton when help is printed,
            // unlike the header, which uses the constructor's localizer argument.
            return EPAgent.GetInstance().getLocalizer()
                    .IStringLocalizer_getLocalizedString( "EPA_Command_Line_Help_Help_Command" );
        }
    }


    private class VerboseParser extends ACommandLineParser
    {
        public VerboseParser()
        {
            super( kVerboseOptions );
        }

        public void ICommandLineParser_parseCommand( CommandLine commandLine, String currentCommand )
        {
            setVerboseMode( true );
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return EPAgent.GetInstance().getLocalizer()
                    .IStringLocalizer_getLocalizedString( "EPA_Command_Line_Help_Verbose_Command" );
        }
    }
    
    private class InstallBaseParser extends ACommandLineParser
    {
        public InstallBaseParser()
        {
            super( kInstallBaseOptions );
        }

        public void ICommandLineParser_parseCommand( CommandLine commandLine, String currentCommand )
                throws ParsingException
        {
            // The token after the option becomes the directory; the missing-argument message is
            // formatted with the option as typed, such as "-i". A ParsingException raised here is
            // caught by the constructor, which then prints help.
            String installDir = consumeNextCommand( EPAgent.GetInstance().getLocalizer()
                    .IStringLocalizer_getFormattedLocalizedString( "EPA_Command_Line_Missing_Argument", new String[] { currentCommand } ) );
            setInstallBase( installDir );
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return "suppressed";
        }

        public boolean ISingleCommandHelpProvider_shouldSuppress() 
        {
           // Returning true marks this option as suppressed, so the placeholder text above is not
           // meant to appear in help output.
           return true;
        }
    }

    private void setVerboseMode( boolean mode )
    {
    }

    private void setHelpMode( boolean mode )
    {
        
    }
    
    private void setInstallBase( String base )
    {
        fInstallBase = base;
    }
    
    /**
     * Null when the install-base option was not given, or when parsing failed before reaching it.
     */
    String getInstallBase()
    {
        return fInstallBase;
    }
}
