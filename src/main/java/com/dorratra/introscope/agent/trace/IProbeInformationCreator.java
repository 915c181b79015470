/*
 * Builds a ProbeInformation from metric group, component type, method, file, start line and
 * display name.
 */
package com.dorratra.introscope.agent.trace;

interface IProbeInformationCreator {
    public ProbeInformation IProbeInformationCreator_createProbeInformation(String metricGroupName, String componentType
            , String methodName, String fileName, Object startLine, String displayName);
}
