package com.dorratra.util.feedback;

import com.dorratra.org.apache.log4j.Level;
import com.dorratra.wilyassert.Assertion;

/**
 * Log4j Level subclass that carries the matching SeverityLevel, so log4j levels can be mapped back
 * without a name lookup.
 */
public class Log4JSeverityLevel extends Level {
   private final SeverityLevel fWilySeverityLevel;

   // Declare additional filter levels Level.
   public static final int VERBOSE_INT = 19990;

   /**
    * Placed just below DEBUG (10000), so TRACE is the finest level above ALL.
    */
   public static final int TRACE_INT = 9990;

   protected Log4JSeverityLevel( SeverityLevel wilyLevel, int level, String levelStr, int syslogEquivalent )
   {
      super( level, levelStr, syslogEquivalent );
      fWilySeverityLevel = wilyLevel;
   }

   /**
    * Getter method to return WILY framework severity level that is associated with this log4j level.
    * @return SeverityLevel
    * 
    */
   public SeverityLevel getSeverityLevel()
   {
      return fWilySeverityLevel;
   }

   /**
    * OFF has the highest possible rank and is intended to turn off logging.
    */
   public static final Log4JSeverityLevel OFF = new Log4JSeverityLevel( SeverityLevel.OFF, Integer.MAX_VALUE, "OFF", 0 );

   /**
    * The <code>FATAL</code> level designates very severe error events that will presumably lead the application to abort.
    */
   public static final Log4JSeverityLevel FATAL = new Log4JSeverityLevel( SeverityLevel.FATAL, FATAL_INT, "FATAL", 0 );

   /**
    * The <code>ERROR</code> level designates error events that might still allow the application to continue running.
    */
   public static final Log4JSeverityLevel ERROR = new Log4JSeverityLevel( SeverityLevel.ERROR, ERROR_INT, "ERROR", 3 );

   /**
    * The <code>WARN</code> level designates potentially harmful situations.
    */
   public static final Log4JSeverityLevel WARN = new Log4JSeverityLevel( SeverityLevel.WARN, WARN_INT, "WARN", 4 );

   /**
    * The <code>INFO</code> level designates informational messages that highlight the progress of the
    * application at coarse-grained level.
    */
   public static final Log4JSeverityLevel INFO = new Log4JSeverityLevel( SeverityLevel.INFO, INFO_INT, "INFO", 6 );

   /**
    * The <code>VERBOSE</code> level designates messages that are thrown along the regular flow of the
    * application. This level is intended for superior information to the application's assistants and QA engineers.
    */
   public static final Log4JSeverityLevel VERBOSE = new Log4JSeverityLevel( SeverityLevel.VERBOSE, VERBOSE_INT, "VERBOSE", 7 );

   /**
    * The <code>DEBUG</code> level designates fine-grained informational messages that are useful to debug the
    * application.
    */
   public static final Log4JSeverityLevel DEBUG = new Log4JSeverityLevel( SeverityLevel.DEBUG, DEBUG_INT, "DEBUG", 8 );

   /**
    * The <code>TRACE</code> level designates finer-grained informational events than the <code>DEBUG</code>.
    */
   public static final Log4JSeverityLevel TRACE = new Log4JSeverityLevel( SeverityLevel.TRACE, TRACE_INT, "TRACE", 9 );

   /**
    * ALL has the lowest possible rank and is intended to turn on all logging.
    */
   public static final Log4JSeverityLevel ALL = new Log4JSeverityLevel( SeverityLevel.ALL, Integer.MIN_VALUE, "ALL", 10 );

   /**
    * Maps a log4j integer rank to one of these instances; any other value returns defaultLevel
    * unchanged.
    */
   public static Level toLevel( int val, Level defaultLevel )
   {
      Log4JSeverityLevel sl;
      switch( val )
      {
         case Integer.MIN_VALUE:
            sl = ALL;
            break;
         case DEBUG_INT:
            sl = DEBUG;
            break;
         case INFO_INT:
            sl = INFO;
            break;
         case WARN_INT:
            sl = WARN;
            break;
         case ERROR_INT:
            sl = ERROR;
            break;
         case FATAL_INT:
            sl = FATAL;
            break;
         case Integer.MAX_VALUE: // OFF equals MAX_VALUE = 2147483647
            sl = OFF;
            break;
         case VERBOSE_INT:
            sl = VERBOSE;
            break;
         case TRACE_INT:
            sl = TRACE;
            break;
         default:
            return defaultLevel;
      }
      return sl;
   }

   /**
    * Case-insensitive name lookup; a null or unknown name returns defaultLevel, never null on its
    * own.
    */
   public static Level toLevel( String sArg, Level defaultLevel )
   {
      if( sArg == null )
      {
         return defaultLevel;
      }

      String s = sArg.toUpperCase();

      Log4JSeverityLevel sl;
      if( s.equals( "ALL" ) )
      {
         sl = ALL;
      }
      else if( s.equals( "TRACE" ) )
      {
         sl = TRACE;
      }
      else if( s.equals( "DEBUG" ) )
      {
         sl = DEBUG;
      }
      else if( s.equals( "VERBOSE" ) )
      {
         sl = VERBOSE;
      }
      else if( s.equals( "INFO" ) )
      {
         sl = INFO;
      }
      else if( s.equals( "WARN" ) )
      {
         sl = WARN;
      }
      else if( s.equals( "ERROR" ) )
      {
         sl = ERROR;
      }
      else if( s.equals( "FATAL" ) )
      {
         sl = FATAL;
      }
      else if( s.equals( "OFF" ) )
      {
         sl = OFF;
      }
      else
      {
         return defaultLevel;
      }
      return sl;
   }

   /**
    * ALL and null reach the assertion failure; if that returns, the result is ALL.
    */
   public static Log4JSeverityLevel getLog4JSeverityLevel( SeverityLevel severityLevel )
   {
      Log4JSeverityLevel result = Log4JSeverityLevel.ALL;
      if( severityLevel == SeverityLevel.OFF )
      {
         result = Log4JSeverityLevel.OFF;
      }
      else if( severityLevel == SeverityLevel.FATAL )
      {
         result = Log4JSeverityLevel.FATAL;
      }
      else if( severityLevel == SeverityLevel.ERROR )
      {
         result = Log4JSeverityLevel.ERROR;
      }
      else if( severityLevel == SeverityLevel.WARN )
      {
         result = Log4JSeverityLevel.WARN;
      }
      else if( severityLevel == SeverityLevel.INFO )
      {
         result = Log4JSeverityLevel.INFO;
      }
      else if( severityLevel == SeverityLevel.VERBOSE )
      {
         result = Log4JSeverityLevel.VERBOSE;
      }
      else if( severityLevel == SeverityLevel.DEBUG )
      {
         result = Log4JSeverityLevel.DEBUG;
      }
      else if( severityLevel == SeverityLevel.TRACE )
      {
         result = Log4JSeverityLevel.TRACE;
      }
      else
      {
         Assertion.wilyFail( "Unknown SeverityLevel: " + severityLevel );
      }

      return result;
   }

   /**
    * Compares by identity, so only the instances declared in this class match; plain log4j Levels
    * reach the assertion. Null maps to null.
    */
   public static SeverityLevel getSeverityLevelFromLog4J( Level level )
   {
      SeverityLevel result = null;
      if( level == Log4JSeverityLevel.FATAL )
      {
         result = SeverityLevel.FATAL;
      }
      else if( level == Log4JSeverityLevel.ERROR )
      {
         result = SeverityLevel.ERROR;
      }
      else if( level == Log4JSeverityLevel.WARN )
      {
         result = SeverityLevel.WARN;
      }
      else if( level == Log4JSeverityLevel.INFO )
      {
         result = SeverityLevel.INFO;
      }
      else if( level == Log4JSeverityLevel.VERBOSE )
      {
         result = SeverityLevel.VERBOSE;
      }
      else if( level == Log4JSeverityLevel.DEBUG )
      {
         result = SeverityLevel.DEBUG;
      }
      else if( level == Log4JSeverityLevel.TRACE )
      {
         result = SeverityLevel.TRACE;
      }
      else if( level == Log4JSeverityLevel.ALL )
      {
         result = SeverityLevel.ALL;
      }
      else if( level == Log4JSeverityLevel.OFF )
      {
         result = SeverityLevel.OFF;
      }
      else if( level == null )
      {
         result = null;
      }
      else
      {
         Assertion.wilyFail( "Unknown SeverityLevel: " + level );
      }
      return result;
   }

}
