/*
 * Command-line entry point that prints the Introscope Agent version banner. It hands the parent
 * class the release-strings resource name, this class's loader, and the keys for the long and
 * short product names.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

/**
 * Version printer that supplies the Introscope Agent release strings.
 */
public final class AgentVersionPrinter extends AIntroscopeVersionPrinter {

        /**
         * Prints the agent version banner.
         */
        public static void main(String[] args) {
                AgentVersionPrinter versionPrinter = new AgentVersionPrinter();
                versionPrinter.printBanner();

        }

        /**
         * Private, so main is the only place an instance is created.
         */
        private AgentVersionPrinter() {

                super(
                                        new String[] {"com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings"},
                                        AgentVersionPrinter.class.getClassLoader(),
                                        "Introscope_Agent_Long_Name",
                                        "Introscope_Agent_Short_Name");

        }

}
