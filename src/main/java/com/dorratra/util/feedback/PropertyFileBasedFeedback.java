/*
 * Builds an ApplicationFeedback whose configuration comes from a Properties object, either given
 * directly or loaded from a URL or file path. The file-path and no-module constructors all
 * delegate down to the URL constructor, which opens the stream, loads the properties and passes
 * them to setConfiguration.
 */
package com.dorratra.util.feedback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * <p/>
 * ApplicationFeedback implementation that allows feedback metrics to be specified in a
 * properties file.
 * <p/>
 *
 * @see ApplicationFeedback
 */
public class PropertyFileBasedFeedback extends ApplicationFeedback
{
  public PropertyFileBasedFeedback( String applicationName,
                                    String moduleName,
                                    Properties props )
  {
    super( applicationName, moduleName, false );
    setConfiguration( props );
  }

  public PropertyFileBasedFeedback( String applicationName,
                                    String filename )throws IOException
  {
    // The module name is passed on as null.
    this( applicationName, null, filename );
  }

  public PropertyFileBasedFeedback( String applicationName,
                                    URL inputProps ) throws IOException
  {
    this( applicationName, null, inputProps );
  }

  public PropertyFileBasedFeedback( String applicationName,
                                    String moduleName,
                                     URL inputProps ) throws IOException
  {
    super( applicationName, moduleName, false );
    InputStream input = inputProps.openStream( );
    Properties props = new Properties( );
    props.load( input );
    setConfiguration( props );
    input.close( );
  }

  public PropertyFileBasedFeedback( String applicationName,
                                    String moduleName,
                                    String filename )throws IOException
  {
    // File.toURL resolves a relative path against the working directory before making the file
    // URL.
    this( applicationName, moduleName, new File( filename ).toURL( ) );
  }
}
