package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.recording.IMetricShutoffService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.INameChangeListener;

/**
 * IServerConnectionManager provides an interface to the agent network
 * layer for sending information from the agent to the server, and also for
 * otherwise controlling the agent's network behavior.
 */

public interface IServerConnectionManager extends IMetricShutoffService {

  /**
   * Adds an observer to the server connection. As the server connection
   * hookup state changes, and when agent control commands are received from
   * the server (e.g. stop transmitting metric X), the server connection
   * manager will notify its observers.
   * <p>
   * All observers must implement IServerConnectionObserver. Observers can be
   * added before or after the server connection has been started. If an observer
   * is added after the server connection is operating, the observer will receive 
   * notification of the current hookup status through the IServerConnectionObserver
   * interface before he is notified of any future status changes.
   * 
   * @param observer   The connection observer to be added.
   */
  void addConnectionObserver(IServerConnectionObserver observer);
  
  /**
   * This method connects to the server.
   * 
   */
  void connect();

  /**
   * Access to the agent name. An agent name is a alphnumeric string
   * of arbitrary length provided via the agent configuration parameters. This 
   * information is then transmitted to the server during the JIP handshake. 
   * The server then matches up an agent name with a list of server-specified 
   * properties, refining the agent properties as appropriate.
   * 
   * @return the agent name
   */
  String getActualAgentName();


  /**
   * Sends transaction-level trace data to the server.
   * 
   * @param allValues The list of transaction trace node data objects representing
   *              the PIC call stack for a single transaction.
   */
  void reportTransactions(TransactionComponentData[] allValues);

  /**
   * Sends a batch of metric values to the server in the agent apps metric domain.
   * If a metric that is requested to be turned off is also part of the data that is 
   * sent, the data set will be filtered out. It is possible to send both metrics to 
   * turn on and to turn off in the same data set. 
   * 
   * @param metrics Metrics which have been altered since their last update.
   *        This array must not contain any null entries.
   *        
   * @param values Values of metrics in the corresponding <code>metrics[]</code>
   *        array: the array indexes between the two arrays must match.
   *        All metrics in this array will be assigned a "good" stamp
   *        and a timestamp corresponding to the moment when this array
   *        was constructed.
   *        
   * @param metricsToTurnOff The metrics that were requested to be turned off by the agents. 
   *        This array must not contain any null entries.
   * 
   * @param filter        True if the data should be filtered, i.e. in the case the metricsToTurnOff array was sent.   
   */
  void reportTimeslice(AgentMetric[] metrics, AgentMetricData[] values, AgentMetric[] metricsToTurnOff, boolean filter);
  
  /**
   * Reports an agent name change to the network layer. An agent name change
   * occurs when the agent is asked to rename itself by the Introscope server.
   * The Introscope server may do so if multiple agents connect to the 
   * server with the same name, or may do so arbitrarily. To perform the renaming,
   * the agent closes and reopens its connection with the server.
   * 
   * @param newName New agent name.
   */
  void reportClientNameChange(String newName);

  /**
   * Add a listener for changes to the agent name by the server. The server
   * may arbitrarily ask the agent to reconnect with a given name.
   */
  void addNegotiatedNameChangeListener(INameChangeListener listener);
  
  /**
   * Remove a listener for changes to the agent name by the server.
   */
  void removeNegotiatedNameChangeListener(INameChangeListener listener);

  /**
   * This method disconnects from the server.
   * 
   */
  void disconnect();
  
}
