/*
 * Adds a verbose level, with its enabled check, to commons-logging Log.
 */
package com.dorratra.util.feedback;

import org.apache.commons.logging.Log;

public interface IWilyLog extends Log
{
  boolean isVerboseEnabled( );

  void verbose( Object msg, Throwable t );

  void verbose( Object msg );
}
