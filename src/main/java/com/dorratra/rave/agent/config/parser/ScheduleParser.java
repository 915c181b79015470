/*
 * Builds a Schedule from an element's "type" attribute. A type of "repetitive" needs an integer
 * "interval" and a "unit", and is turned into a repetitive schedule in seconds. A type of
 * "post-startup" yields a one-run schedule, and any other type or unit raises ConfigException.
 */
package com.dorratra.rave.agent.config.parser;

import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.rave.agent.task.Schedule;

import org.w3c.dom.Element;

public final class ScheduleParser {

    public static Schedule getSchedule(Element element)
            throws ConfigException {
        String type = ElementParserHelper.getRequiredAttribute(element, "type");
        Schedule schedule;

        if (type.equals("repetitive")) {
            int interval = ElementParserHelper.getRequiredIntegerAttribute(element, "interval");
            String unit = ElementParserHelper.getRequiredAttribute(element, "unit");

            // Units match exactly and case-sensitively, unlike PropertyParser's prefix matching.
            // For example, interval 5 with unit "min" becomes 300 seconds.
            if (unit.equals("min")) {
                interval *= 60;
            } else if (unit.equals("hour")) {
                interval *= 3600;
            } else if (unit.equals("sec")) {
                // already in seconds
            } else {
                throw new ConfigException("Invalid unit: " + unit);
            }

            schedule = Schedule.getRepetetiveSchedule(interval);
        } else if (type.equals("post-startup")) {
            schedule = Schedule.getOneRunSchedule();
        } else {
            throw new ConfigException("Invalid schedule type: " + type);
        }

        return schedule;
    }
}
