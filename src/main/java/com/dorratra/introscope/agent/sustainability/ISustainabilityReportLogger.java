/*
 * Receives each sustainability report as a list of SustainabilityReportEntry objects.
 */
package com.dorratra.introscope.agent.sustainability;

import java.util.List;

public interface ISustainabilityReportLogger {
    void log(List result);
}
