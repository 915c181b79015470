package com.dorratra.powerpack.oracle;

import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.org.apache.log4j.Logger;

/**
 * Holds the one shared Logger for the Oracle agent classes; it is fetched only after the Agent API
 * has been touched in the static block.
 */
public class IntroscopeLogger
{
    private static Logger fLogger;

    static
    {
        fLogger = null;

        //Touch the Agent API once before the logger is fetched.
        try
        {
            DataRecorderFactory.createIntCounterDataRecorder("");
        }
        catch (IllegalMetricNameException e)
        {
            //Ignored on purpose.
        }
        fLogger = Logger.getLogger("OracleDBAgent");
    }

    //DBAgent classes need to get their Logger from this method.
    public static Logger getLogger()
    {
        return fLogger;
    }
}
