/*
 * Carries the parsed agent configuration as two optional sections, global and truststore, which
 * AgentConfigManager.readAgentConfigProps fills from the properties file; the same manager writes
 * the static header lines back when it starts an empty file.
 */
package com.dorratra.agentconfig;

/**
 * Java Bean class defining AgentConfig.
 * It is consisting of several smaller pieces of configuration.
 * 
 */
public class AgentConfigBean {
	/**
	 * Left null when no property key contains "agent", so callers must check for null before use.
	 */
	private GlobalPropertiesBean globalProps = null;
	/**
	 * Null unless some key contains "truststore" without also containing "agent", since keys with
	 * "agent" go to the global section first.
	 */
	private TrustStoreBean trustStoreProps = null;

	public GlobalPropertiesBean getGlobalProps() {
		return globalProps;
	}

	public void setGlobalProps(GlobalPropertiesBean globalProps) {
		this.globalProps = globalProps;
	}

    public TrustStoreBean getTrustStoreProps() {
      return trustStoreProps;
    }

    public void setTrustStoreProps(TrustStoreBean trustStoreProps) {
        this.trustStoreProps = trustStoreProps;
    }

    /**
     * Written line by line, then one blank line, by writeAgentHeader only when the loaded file
     * contents are empty.
     */
    public static String[] agentComments = { "######################################################################################",
            "#                         Web Servers Agent Configuration V9.1.0.0                   #", "#                                                                                    #",
            "# DO NOT HAND EDIT THIS FILE. Use AgentConfigTool.bat (on Windows) or                #",
            "# AgentConfigTool.sh (on Unix) to edit this file.                                    #", "#                                                                                    #",
            "# This file would be loaded when the web server's agent is started.                  #",
            "# In case of a change to the file, the agent needs to be restarted                   #",
            "# to make the changes effective.                                                     #", "#                                                                                    #",
            "# ExampleCorp APM for Web Servers Version 9.1.0.0                                #", "# Copyright (c) 2011 ExampleCorp. All Rights Reserved.                               #",
            "######################################################################################" };
}
