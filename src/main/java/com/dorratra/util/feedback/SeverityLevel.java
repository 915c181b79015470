package com.dorratra.util.feedback;

/**
 * This enumeration defines severity levels of feedback.
 *
 */
public final class SeverityLevel
    {

    /**
     * OFF and FATAL share number 0, so compareTo sees them as equal and isLessThan is false
     * between them.
     */
    public static final SeverityLevel OFF = new SeverityLevel( "OFF", 0 );

    /** This level should be used for very severe errors */
    public static final SeverityLevel FATAL = new SeverityLevel( "FATAL", 0 );

    /** This level should be used for errors */
    public static final SeverityLevel ERROR = new SeverityLevel( "ERROR", 1 );

    /** This level should be used for general warnings */
    public static final SeverityLevel WARN = new SeverityLevel( "WARN", 2 );

    /** This level should be used for general information */
    public static final SeverityLevel INFO = new SeverityLevel( "INFO", 3 );

    /** This level should be used to show verbose information */
    public static final SeverityLevel VERBOSE = new SeverityLevel( "VERBOSE", 4 );

    /** This level should be used for technical information */
    public static final SeverityLevel DEBUG = new SeverityLevel( "DEBUG", 5 );

    /** This level should be used for tracing the flow of the program */
    public static final SeverityLevel TRACE = new SeverityLevel( "TRACE", 6 );

    /** This level shows all information */
    public static final SeverityLevel ALL = new SeverityLevel( "ALL", 7);

    private final String fLevelString;

    /**
     * Lower numbers are more severe. The range runs from 0 for OFF and FATAL to 7 for ALL.
     */
    private int fLevelNumber;

    private SeverityLevel( String levelString, int number )
        {
        fLevelString = levelString;
        fLevelNumber = number;
    }

    public String toString()
    {
        return fLevelString;
    }

    /**
     * @param level
     * @return the difference between this level and the given one. A positive return value means this level is less
     *         severe than the level in the argument, a negative one means it is more severe.
     */
    public int compareTo( SeverityLevel level )
        {
        // Difference of level numbers. Example: DEBUG(5).compareTo(INFO(3)) is 2, so DEBUG is less
        // severe.
        return fLevelNumber - level.fLevelNumber;
        }

    /**
     * @param level
     * @return true if the level in the argument is less severe, false otherwise
     */
    public boolean isLessThan( SeverityLevel level )
        {
        if ( fLevelNumber < level.fLevelNumber ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param name severity level name.
     *
     * This method returns the severity level by it's name String representation.
     */
    public static SeverityLevel getLevelByName( String name )
        {
        if ( name == null ) {
            return TRACE; // default value !
        }

        if ( name.equals( OFF.toString() ) ) {
            return OFF;
        } else if ( name.equals( FATAL.toString() ) ) {
            return FATAL;
        } else if ( name.equals( ERROR.toString() ) ) {
            return ERROR;
        } else if ( name.equals( WARN.toString() ) ) {
            return WARN;
        } else if ( name.equals( INFO.toString() ) ) {
            return INFO;
        } else if ( name.equals( VERBOSE.toString() ) ) {
            return VERBOSE;
        } else if ( name.equals( DEBUG.toString() ) ) {
            return DEBUG;
        } else if ( name.equals( TRACE.toString() ) ) {
            return TRACE;
        } else if ( name.equals( ALL.toString() ) ) {
            return ALL;
        } else {
            // unknown names fall back to the default value
            return TRACE;
        }

    }
}
