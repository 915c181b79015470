/*
 * Builds the server failover policy that the agent uses to reach its enterprise managers. The
 * constructor rewrites agent property keys into the key names the isengard library reads. It does
 * this once for each identifier in the connection order property, or once with bare keys when that
 * property is absent. getIsengardFailoverPolicy then parses a ServerInstanceLocator for each
 * listed identifier from the translated properties. It wraps them in a round-robin policy with a
 * fixed 10 second cycle pause, a configurable reconnect delay and a failback interval. With no
 * connection order, or no entry that parses, it falls back to a single-locator default policy with
 * failback off.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.agent.connection.failover.RoundRobinServerFailoverPolicy;
import com.dorratra.introscope.extensions.agent.socketfactory.SocketFactoryAdministrator;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.ServerInstanceLocatorPropertiesParser;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.PropertyKeyAdapter;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory for IServerFailoverPolicy objects.
 */
class FailoverPolicyFactory {

  /** number of milliseconds to wait between cycles of connection */
  private static final int kPauseBetweenEMConnectionCyclesInMillis = 10000;

  /**
   * Splits the connection order list in getIsengardFailoverPolicy. translateToIsengardProperties
   * splits the same property on its own comma literal, so the two must stay equal or the
   * translated keys and the parsed identifiers would not match.
   */
  private static final String kListSeparator = ","; 

  /**
   * Untranslated agent properties, read directly for the reconnect delay and the failback
   * interval.
   */
  private IndexedProperties fProperties;
  /**
   * Translated property set, built once in the constructor; every locator this factory builds is
   * parsed from it.
   */
  private IndexedProperties fIsengardProperties;
  private IStringLocalizer fLocalizer;
  private IModuleFeedbackChannel fFeedback;
  /**
   * Tag attached to the feedback messages about connection setup.
   */
  private Module fIsengardModule;
  /**
   * Passed to the parser of each named connection order entry; the default policy's parser does
   * not receive it. Stays empty when only the three-argument constructor is used.
   */
  private List fSocketFactoryClasses = new ArrayList();
  

  /**
   * Constructor
   */
  public FailoverPolicyFactory(IAgent agent) {
    // Delegates first, so key translation runs before the socket factory classes are fetched;
    // translation does not use them.
    this(agent.IAgent_getIndexedProperties(), 
        agent.IAgent_getStringLocalizer(), 
        agent.IAgent_getModuleFeedback());
    
    //Get Socket factories from socketFactoryAdministrator    
    SocketFactoryAdministrator socketFactoryAdministrator = 
      new SocketFactoryAdministrator(agent);
    // Replaces the empty list set at the field declaration.
    fSocketFactoryClasses = socketFactoryAdministrator.getSocketFactoryClasses();   
  }

  public FailoverPolicyFactory(IndexedProperties properties,
                               IStringLocalizer localizer,
                               IModuleFeedbackChannel feedback) {
    fProperties = properties;
    // Translation runs here once, so both policy paths read the same translated keys.
    fIsengardProperties = translateToIsengardProperties(properties);
    fLocalizer = localizer;
    fFeedback = feedback;
    fIsengardModule = new Module("Isengard");
  }

  /**
   * Gets the isengard failover policy.
   * 
   * @return The policy to be used to failover among different server instances
   * @throws Exception
   *           if the failover policy configuration is invalid
   */
  public IServerFailoverPolicy getIsengardFailoverPolicy() throws Exception {
    // Every branch below assigns this before the single return.
    IServerFailoverPolicy policyToReturn = null;
    
    // A missing property selects the default single-server policy after an info message naming the
    // property and profile.
    String connectionOrder = getIsengardProperties().getProperty("introscope.agent.enterprisemanager.connectionorder");
    if (connectionOrder == null) {
      // use default properties and notify user
      getFeedbackChannel().info(
          fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Connection_No_Connection_Order_Message",
              "introscope.agent.enterprisemanager.connectionorder",
              "IntroscopeAgent.profile"));
      policyToReturn = getDefaultTCPServerFailoverPolicy();
    } else {
      // Splits the configured order on commas.
      String[] connectionList = StringUtils.parseAndTrimList(connectionOrder, kListSeparator);
  
      // create ServerInstanceLocator objects for the failover policy
      List serverLocatorList = new ArrayList(connectionList.length);
      for (int i = 0; i < connectionList.length; i++) {
        String emIdentifier = connectionList[i];
        // An entry that fails to parse is dropped with a warning instead of aborting. The list can
        // therefore be shorter than connectionList, but it keeps the configured order.
        addNextFailoverServerLocator(emIdentifier, serverLocatorList);
      }
  
      // For example, "em1,em2" where neither entry parses leaves the list empty, so the user is
      // warned and the default policy is used.
      if (serverLocatorList.isEmpty()) {
        // If connection order is specified then at least one EM identifier in  the connection order property should be valid. 
        // If its not valid then just inform the user and use default properties 
        getFeedbackChannel().warn(fIsengardModule,
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Agent_Enterprise_Manager_Connection_Invalid_Connection_Order_Message", 
                "introscope.agent.enterprisemanager.connectionorder",
                "IntroscopeAgent.profile"));
        policyToReturn = getDefaultTCPServerFailoverPolicy();
      } else {
        // The policy constructor takes a typed array, so the raw list is copied into one of
        // matching size.
        ServerInstanceLocator[] serverLocatorArray = (ServerInstanceLocator[])serverLocatorList.toArray(new ServerInstanceLocator[serverLocatorList.size()]);  
      
        int agentFailbackRetryIntervalInSeconds = 0;
        // The failback property is read, and its message logged, only on this path; the default
        // policy hardcodes 0.
        if (serverLocatorArray.length >= 1) {
          // Read the failback interval whenever there is at least one connection configuration
          agentFailbackRetryIntervalInSeconds = getFailbackRetryIntervalInSecondsFromProperties();
        }
        // Pause between full cycles is the fixed 10000 ms constant; the reconnect delay comes from
        // the properties and defaults to 15 seconds.
        policyToReturn = new RoundRobinServerFailoverPolicy(
            serverLocatorArray, 
            kPauseBetweenEMConnectionCyclesInMillis,
            getReconnectDelayInSecondsProperties(fIsengardModule),
            agentFailbackRetryIntervalInSeconds);    
      }
    }
    return policyToReturn;
  }
  
  /**
   * Default server failover policy is used when enterprisemanager.connectionorder property has not been specficied or if 
   * it was specified but it did not have any valid entries
   * @throws IsengardException
   */
  private IServerFailoverPolicy getDefaultTCPServerFailoverPolicy() throws IsengardException {
    // A null identifier makes the parser read the bare keys produced by the no-identifier
    // translation.
    ServerInstanceLocatorPropertiesParser serverLocatorParser = 
      new ServerInstanceLocatorPropertiesParser(getIsengardProperties(), true, 
                                                (String)null, getFeedbackChannel());
    ServerInstanceLocator serverLocator = serverLocatorParser.getServerInstanceLocator();
    // Local port 0 selects the message without local binding details. A non-default local host
    // name combined with port 0 also triggers a warning.
    if (serverLocator.getLocalPort() == 0) {
      if (!serverLocator.getLocalHostName().equals("localhost")) {
        getFeedbackChannel().warn(
            fIsengardModule,
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Agent_Enterprise_Manager_Connection_Invalid_Local_Host_Port_Message", ""));
      }
      getFeedbackChannel().info(fIsengardModule,
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Agent_Enterprise_Manager_Connection_Parameters_Message", "FIXME",
                serverLocator.getHostName(), Integer.toString(serverLocator.getPort()),
                Integer.toString(serverLocator.getSocketReceiveBufferSize()),
                Integer.toString(serverLocator.getSocketSendBufferSize())));  
    }
    else {
      // Non-zero local port: the message includes the local port and local host name as well.
      getFeedbackChannel().info(fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Connection_Parameters_Message2", "FIXME",
              serverLocator.getHostName(), Integer.toString(serverLocator.getPort()),
              Integer.toString(serverLocator.getLocalPort()), 
              serverLocator.getLocalHostName(),
              Integer.toString(serverLocator.getSocketReceiveBufferSize()),
              Integer.toString(serverLocator.getSocketSendBufferSize()))); 
    }
    // Wraps the single locator. Failback is passed as 0 because there is no other server to fail
    // back from.
    return new RoundRobinServerFailoverPolicy(
                                              new ServerInstanceLocator[] {serverLocator}, 
                                              kPauseBetweenEMConnectionCyclesInMillis, 
                                              getReconnectDelayInSecondsProperties(fIsengardModule),
                                              0); // no failback for default policy 
  }
  
  /**
   * gets Delay time in seconds between two connection attempts
   */
  private int getReconnectDelayInSecondsProperties(Module module) {
    // Missing property yields 15. The chosen value is logged on every call, so each policy built
    // logs it once.
    int delay = getProperties().safeGetIntProperty("introscope.agent.reconnectDelayInSeconds", 15, getFeedbackChannel(), getStringLocalizer());
    getFeedbackChannel().info(
                              module,
                              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                                                                                "Agent_Reconnect_Delay_Default_Changed",
                                                                                                Integer.toString(delay)));
    return delay;
  }

  /**
   * Gets the failback retry interval in seconds; negative values are reset to 0 (failback disabled).
   */
  private int getFailbackRetryIntervalInSecondsFromProperties() {
    // Missing property yields 0, which means failback disabled.
    int retryInterval = getProperties().safeGetIntProperty(
        "introscope.agent.enterprisemanager.failbackRetryIntervalInSeconds", 
        0, 
        getFeedbackChannel(),
        getStringLocalizer());
    // Negative values are clamped: for example -5 logs a warning and returns 0.
    if (retryInterval < 0) {
      getFeedbackChannel().warn(
          getStringLocalizer().IStringLocalizer_getLocalizedString(
              "Agent_Enterprise_Manager_Failback_Interval_Error_Message"));
      retryInterval = 0;
    }
    else if (retryInterval == 0) {
      // Zero is kept and reported as failback disabled.
      getFeedbackChannel().info(
          getStringLocalizer().IStringLocalizer_getLocalizedString(
              "Agent_Enterprise_Manager_Failback_Disabled_Message"));
    }
    else {
      // Positive values pass through unchanged: for example 30 is logged as enabled and returned
      // as 30.
      getFeedbackChannel().info(
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Failback_Enabled_Message",
              Integer.toString(retryInterval)));
    }
    return retryInterval;
  }

  private int getSocketReadTimeoutFromProperties(Module module) {
    int timeOutInMillis =
      1000 * getProperties().safeGetIntProperty(
        "introscope.agent.enterprisemanager.transport.tcp.socketReadTimeoutInSeconds", 
        60,
        getFeedbackChannel(),
        getStringLocalizer());
    if (timeOutInMillis < 0) {
      getFeedbackChannel().warn(module,
          getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Invalid_Message"));
      timeOutInMillis = 60000;
    }
    else if (timeOutInMillis == 0) {
      getFeedbackChannel().warn(module,
          getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Disabled_Message"));
    }
    else {
      getFeedbackChannel().info(module,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Enabled_Message",
              Integer.toString(timeOutInMillis/1000)));
    }
    return timeOutInMillis;
  }

  /**
   *  Add ServerInstanceLocator for emIdentifier if emIdentifier is valid.
   */
  private void addNextFailoverServerLocator(String emIdentifier, List serverLocatorList) {
    // Parser failures are caught here, so one bad identifier cannot stop the others from being
    // added.
    try {
      ServerInstanceLocatorPropertiesParser serverLocatorParser = 
        new ServerInstanceLocatorPropertiesParser(getIsengardProperties(), true, 
                                                  emIdentifier, fSocketFactoryClasses, getFeedbackChannel());
      ServerInstanceLocator serverLocator = serverLocatorParser.getServerInstanceLocator();
      // Only locators that parsed without exception reach the list.
      serverLocatorList.add(serverLocator);
    } catch (IsengardException e) {
      getFeedbackChannel().warn(fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Enterprise_Manager_Config_Error_Message", emIdentifier,
              e.getMessage()));
    }
  }

  /**
   * translate introscope properties to isengard properties so that they can be used by isengard library 
   */
  private IndexedProperties translateToIsengardProperties(IndexedProperties properties) {
    IndexedProperties translatedProps = null;
    String connectionOrder = properties.getProperty("introscope.agent.enterprisemanager.connectionorder");
    // No connection order: one set of bare-key mappings, plus a single client.enabled.channel
    // entry.
    if (connectionOrder == null) {
      PropertyKeyAdapter adapter = new PropertyKeyAdapter(properties);
      translateKeys(null, adapter);
      // Builds the translated set from the adapter after every mapping has been registered.
      translatedProps = new IndexedProperties(adapter.getAdaptedProperties());
      // set client.enabled.channel as default so that Isengard library picks one 
      // of the available channel on the agent side
      translatedProps.setProperty("client.enabled.channel", 
                                    "default");
    }
    else {
      // Split here must match the split in getIsengardFailoverPolicy for the suffixed keys to line
      // up.
      String[] connectionList = StringUtils.parseAndTrimList(connectionOrder, ",");

      // in same order, change introscope properties to isengard properties
      PropertyKeyAdapter adapter = new PropertyKeyAdapter(properties);
      // Each identifier adds its own suffixed mappings to the same adapter, so all entries end up
      // in one translated set.
      for (int i = 0; i < connectionList.length; i++) {
        String emIdentifier = connectionList[i];
        translateKeys(emIdentifier, adapter);
      }
      translatedProps = new IndexedProperties(adapter.getAdaptedProperties());
      // For example, "em1,em2" sets client.enabled.channel.em1 and client.enabled.channel.em2 to
      // "default".
      for (int i = 0; i < connectionList.length; i++) {
        String emIdentifier = connectionList[i];
        translatedProps.setProperty("client.enabled.channel" + 
                                    "."+emIdentifier, 
                                    "default");
      }
    }
    return translatedProps;
  }

  /**
   * Registers source-to-target key pairs. For example, with "em1",
   * introscope.agent.enterprisemanager.transport.tcp.host.em1 maps to transport.tcp.host.em1.
   */
  private void translateKeys(String emIdentifier, PropertyKeyAdapter adapter) {
    // When emIdentifier is null the suffix is empty, so the default mapping uses the bare keys.
    String suffix = "";
    // With a null identifier the suffix stays empty, giving the bare default mappings.
    if (emIdentifier != null) {
      suffix = new StringBuffer().append(".").append(emIdentifier).toString();
    }
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.host" + suffix, 
                             "transport.tcp.host" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.port" + suffix, 
                             "transport.tcp.port" + suffix);
    // The no-identifier branch is needed because the socket factory key has a different target
    // shape: the default maps to client.socketfactory.default, while a named entry "em1" maps to
    // client.socketfactory.em1.default rather than a simple suffix.
    if (emIdentifier == null) {
      // there is no default socket factory. set client.socketfactory.default by default
      adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.socketfactory", 
                                "client.socketfactory.default");
    }
    else {
      // For example, "em1" maps introscope.agent.enterprisemanager.transport.tcp.socketfactory.em1
      // to client.socketfactory.em1.default.
      adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.socketfactory" + suffix, 
                            "client.socketfactory" + 
                            "." + emIdentifier + "." + "default");  
    }   
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.local.ipaddress" + suffix, 
                             "transport.tcp.local.ipaddress" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.local.port" + suffix, 
                             "transport.tcp.local.port" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.readBufferSize" + suffix, 
                             "transport.tcp.readBufferSize" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.writeBufferSize" + suffix, 
                             "transport.tcp.writeBufferSize" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.ciphersuites" + suffix, 
                             "transport.tcp.ciphersuites" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.truststore" + suffix, 
                             "transport.tcp.truststore" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.trustpassword" + suffix, 
                             "transport.tcp.trustpassword" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.keystore" + suffix, 
                             "transport.tcp.keystore" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.keypassword" + suffix, 
                             "transport.tcp.keypassword" + suffix);      
    // Proxy keys carry no suffix, so every identifier registers the same unsuffixed mapping and
    // all entries share one proxy configuration.
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.host",
                             "transport.http.proxy.host");
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.port",
                              "transport.http.proxy.port");
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.username",
                              "transport.http.proxy.username");
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.password",
                              "transport.http.proxy.password");
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.realm",
                              "transport.http.proxy.realm");
  }

  private IndexedProperties getProperties() {
    return fProperties;
  }
  
  /**
   * Returns the translated set built in the constructor, not the raw agent properties.
   */
  private IndexedProperties getIsengardProperties() {
    return fIsengardProperties;
  }

  private IStringLocalizer getStringLocalizer() {
    return fLocalizer;
  }

  private IModuleFeedbackChannel getFeedbackChannel() {
    return fFeedback;
  }

}
