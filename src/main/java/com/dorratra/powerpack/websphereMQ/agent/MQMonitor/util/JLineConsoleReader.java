package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.util;

/**
 * The console reader of the agent configuration wizard, under the name the monitor's tools use.
 */
public class JLineConsoleReader extends com.dorratra.agentconfig.JLineConsoleReader {
}
