/*
 * Starts the whole monitor. main reads the properties file and configures the connection
 * descriptor in one of three ways: with a keystore and truststore, with a single certificate, or
 * without SSL. It then connects to the server, opens one admin client per broker and runs each
 * client on its own pool thread. The pool has one extra thread for the storage statistics poller.
 * The static logger is shared by every class in the package and is set first in main.
 * initBrokerAdminClients must run before initExecutorService, which reads the array it fills. A
 * shutdown hook stops the pool and calls destroy.
 */
package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInfo;
import COM.activesw.api.client.BrokerServerClient;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.soa.wmbroker.encryption.AgentConfigFactory;
import com.dorratra.introscope.soa.wmbroker.util.WmBrokerAgentConfig;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BrokerServerMonitor extends BrokerServerClient {

	/**
	 * Filled by initBrokerAdminClients with one slot per broker. A slot stays null when that
	 * broker's client could not be created.
	 */
	private BrokerAdminClientMonitor[] broker_admin_clients;
	/**
	 * Must be assigned, as main does first, before this class or any other monitor logs anything.
	 */
	public static IModuleFeedbackChannel logger;

	/*
	 * This object is used to connect to Broker Server and access the information about the brokers on it
	 * 
	 */
	public BrokerServerMonitor(String broker_host,
			String broker_port,
	BrokerConnectionDescriptor _brokerConnectionDescriptor) throws BrokerException {
		// The server address is "host:port". For example "h1" and "6849" give "h1:6849".
		super(broker_host + ":" + broker_port, _brokerConnectionDescriptor);
	}
	
	/*
	 * This method connects to each of the brokers and creates BrokerAdminClientMonitor connections 
	 */

	public void initBrokerAdminClients(String clientGroup, BrokerConnectionDescriptor _brokerConnectionDescriptor) throws BrokerException {
		logger.debug("BrokerServerMonitor:initAdminClients");
		try {
			BrokerInfo[] brokers = getBrokers(); //calls the BrokerServerClient to get the list of brokers

			if (brokers != null) {
				broker_admin_clients =
					new BrokerAdminClientMonitor[brokers.length];
			}

			for (int i = 0; i < brokers.length; i++) {
				BrokerInfo brokerInfo = brokers[i];
				String broker_host = brokerInfo.broker_host;
				String broker_name = brokerInfo.broker_name;
				try {
					// If one broker's connection fails, its slot stays null and the loop continues
					// with the next broker. destroy skips null slots.
					broker_admin_clients[i] =
						new BrokerAdminClientMonitor(
							broker_host,
							broker_name,
							null,
							clientGroup,
							"WilyAdmin",
							_brokerConnectionDescriptor);
				} catch (BrokerException e) {
					logger.error(e.getMessage());
					logger.debug(e);
					
				}
			}
		}

		catch (Exception e) {
			// Other failures are only logged, which may leave the array partly filled.
			logger.error(e.getMessage());
		}

	}
	
	/*
	 * Creating thread pools for handling each of the BrokerAdminClient connections
	 * @return		returns executor service that can be used to manage execution of threads 
	 */
	public ExecutorService initExecutorService() {
		ExecutorService execService=null;
		int i;
		int nBrokerAdminClients=0;
		
		try {
			if (broker_admin_clients != null
					&& (nBrokerAdminClients = broker_admin_clients.length) > 0) 
			{
				// Each monitor's run loops forever and holds its thread. So the pool needs one
				// thread per admin client plus one for the storage statistics task that main
				// submits afterwards. With 3 brokers the pool has 4 threads.
				execService=Executors.newFixedThreadPool(nBrokerAdminClients + 1);
				for (i = 0; i < nBrokerAdminClients; i++) {
					execService.execute(broker_admin_clients[i]);
				}
			}
		}

		catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		// Returns null when there are no admin clients. main then falls back to a single-thread
		// executor.
		return execService;
	}
	
	/**
	 * Closes each broker's admin client and logs its id, then closes the server connection last. A
	 * failure on one client is logged and the remaining clients are still closed.
	 */
	@Override
	public void destroy() throws BrokerException
	{
		logger.info("START:BrokerServerMonitor.destroy()");
		int i;
		int nBrokerAdminClients =0;

		if (broker_admin_clients
				!= null && (nBrokerAdminClients=broker_admin_clients.length) > 0) 
		{
			for (i = 0; i < nBrokerAdminClients; i++) {
				try {
					if (broker_admin_clients[i] != null) {
						broker_admin_clients[i].destroy();
						logger.info("Destroyed " + broker_admin_clients[i].getClientId());
					} 
				} catch (Exception e)
				{
					logger.error(e.getMessage());
				}
			} 
		} 
		super.destroy(); 
		logger.debug("END:BrokerServerMonitor.destroy()");
	}
	
	/*
	 * Reads the agent config, sets up the (optionally SSL) connection and starts the monitoring threads
	 */
	public static void main(IAgent fAgent, IModuleFeedbackChannel logger) {
		try {

			BrokerServerMonitor.logger = logger;
			BrokerServerMonitor.logger.debug("Starting Broker Agent");
			WmBrokerAgentConfig wmBrokerAgentConfig=null;
			try {
				// The path is relative to the working directory. Later calls to createInstance,
				// such as the interval reads in the monitors, depend on this call.
				WmBrokerAgentConfig.setWmBrokerAgentConfig("config/WilyWMBrokerMonitor.properties");
				wmBrokerAgentConfig=WmBrokerAgentConfig.createInstance();
				
				BrokerServerMonitor.logger.debug(wmBrokerAgentConfig.getBroker_server_host() + " " +
						wmBrokerAgentConfig.getBroker_server_port() + " " +
						wmBrokerAgentConfig.getBroker_server_clientgroup() + " " +
						wmBrokerAgentConfig.getBrokerClientStatClientgroups());
			} catch (Exception e) {
				// If loading fails, the config stays null. The first getter call below then ends
				// main in the general handler, which points to the properties file.
				BrokerServerMonitor.logger.error(e.getMessage());
			}
			
			BrokerConnectionDescriptor brokerConnectionDescriptor = new BrokerConnectionDescriptor();
			// Lets each connection built with this descriptor reconnect on its own after a drop.
			brokerConnectionDescriptor.setAutomaticReconnect(true);
			
			/**
			 *  SSL Connection properties
			 */
			String broker_host= wmBrokerAgentConfig.getBroker_server_host();
			String borker_port= wmBrokerAgentConfig.getBroker_server_port();
			String ssl_certfile= wmBrokerAgentConfig.getBroker_ssl_certificate(); 
			String ssl_password= wmBrokerAgentConfig.getBroker_ssl_password();
			String dist_name= wmBrokerAgentConfig.getBroker_ssl_distname();
			boolean ssl_encrypted= wmBrokerAgentConfig.getBroker_ssl_encrypted();
			String ssl_keystore= wmBrokerAgentConfig.getBroker_ssl_keystore();
			String ssl_truststore= wmBrokerAgentConfig.getBroker_ssl_truststore();
			
			BrokerServerMonitor.logger.debug("SSL properties from config file:" + ssl_keystore + "," + ssl_truststore + "," + ssl_certfile + "," + dist_name);
			
			// loading broker connection descriptor class through reflection API
			Class brokerdescClass = Class.forName("COM.activesw.api.client.BrokerConnectionDescriptor", false, Thread.currentThread().getContextClassLoader());  
			File certfile;
			// A non-empty keystore takes priority. The single certificate file is used only when
			// no keystore is set, and when neither is set the connection is plain.
			if(ssl_keystore!=null && ssl_keystore.length() > 0 && !ssl_keystore.equalsIgnoreCase(""))
			{
				// broker with keystore & truststore
				logger.info("Found Broker for SSL Connection");
				certfile= new File(ssl_keystore);
				
				// The five-argument overload takes keystore path, truststore path, keystore type,
				// truststore type and password. The types are fixed here as PKCS12 and JKS.
				Class params[] = {String.class, String.class, KeystoreType.class, TruststoreType.class, String.class};  
				Method setSSLCert = brokerdescClass.getMethod("setSSLCertificate", params);
				
				
				KeystoreType keytype = KeystoreType.PKCS12;
				TruststoreType trusttype = TruststoreType.JKS;
				
				Class param[] = {String.class};  
				Method setDNname = brokerdescClass.getMethod("setSSLDistinguishedName", param);
				
				// Both files must exist. A missing one throws FileNotFoundException, so no
				// connection or thread is started and the handler asks for a correct path.
				if(certfile.exists())
				{
					BrokerServerMonitor.logger.debug("Keystore file exists");
				 } 
				else{
					 throw new FileNotFoundException("Invalid Keystore/Truststore File - No such file exists:"+certfile.getName());
				 }
				 certfile= new File(ssl_truststore);
				if(certfile.exists())
				{
					BrokerServerMonitor.logger.debug("Truststore file exists");
				 } 
				else{
					 throw new FileNotFoundException("Invalid Keystore/Truststore File - No such file exists:"+certfile.getName());
				 } 
				// Decrypting the password
				if(ssl_password == null){
					BrokerServerMonitor.logger.error("SSL Password has blank value. Client Certificate cannot be read.");
				}
				else
				{
					try {
						ssl_password = AgentConfigFactory.instance().getDecryptedString(ssl_password);
					} catch (Exception e) {
						BrokerServerMonitor.logger.error("Unable to decrypt SSL password, SSL connection can not be established.");
					}
				}	
				
				
				// The order must match params: keystore, truststore, the two types, then the
				// password.
				Object args[] = {ssl_keystore, ssl_truststore, keytype, trusttype, ssl_password};
    		
				// reflectively calling setSSLCertificate() method
				setSSLCert.invoke(brokerConnectionDescriptor, args);
				
				Object arg[] = {dist_name};
				
				// reflectively calling setSSLDistinguishedName() method
				setDNname.invoke(brokerConnectionDescriptor, arg);
			
			}
			else if(ssl_certfile!=null && ssl_certfile.length() > 0 && !ssl_certfile.equalsIgnoreCase(""))
			{
				// broker 6.5 SSL certificate
				logger.info("Found Broker 6.5 for SSL Connection");
				 certfile= new File(ssl_certfile);
				 // The three-string overload takes the certificate file, the password and the
				 // distinguished name.
				 Class params[] = {String.class, String.class, String.class};  
					
				Method setSSLCert = brokerdescClass.getMethod("setSSLCertificate", params);
				if(certfile.exists())
				{
					BrokerServerMonitor.logger.debug("Certificate file exists");
				 } 
				else{
					 throw new FileNotFoundException("Invalid Certificate File - No such file exists:" + certfile.getName());
				 } 
				
				if(ssl_password == null){
					BrokerServerMonitor.logger.error("SSL Password has blank value. Client Certificate cannot be read.");
				}
				else
				{
					try {
						ssl_password = AgentConfigFactory.instance().getDecryptedString(ssl_password);
					} catch (Exception e) {
						BrokerServerMonitor.logger.error("Unable to decrypt SSL password, SSL connection can not be established.");
					}
				}	
				
				
				Object args[] = {ssl_certfile, ssl_password, dist_name};  
				setSSLCert.invoke(brokerConnectionDescriptor, args);
			}
			else
			{
				// ssl properties not found in config file. Considering non-SSL connection 
				logger.info("SSL Connection not enabled");
				
			}
			
			// Applied in all three cases, including the one without SSL properties.
			brokerConnectionDescriptor.setSSLEncrypted(ssl_encrypted);
			
			BrokerServerMonitor broker_server_monitor =new BrokerServerMonitor(broker_host, borker_port,
					brokerConnectionDescriptor);

			// Uses the same descriptor, so every per-broker client gets the same SSL settings.
			broker_server_monitor.initBrokerAdminClients(wmBrokerAgentConfig.getBroker_server_clientgroup(),brokerConnectionDescriptor);
			
			// initializing executor service to set up number of threads equal to brokers running + 1 for storage stats
			ExecutorService initService=broker_server_monitor.initExecutorService();
			// With no admin clients, a single thread still runs the storage stats monitor.
			final ExecutorService execService=(initService != null) ? initService : Executors.newSingleThreadExecutor();
			
			//Initializing thread for collecting storage stats
			Runnable storage_stats = new BrokerServerStorageStatsMonitor(broker_server_monitor,fAgent);
			// Runs on the spare thread from the pool that is sized at clients plus one.
			execService.execute(storage_stats);
			
			// shutdown only stops the pool from taking new tasks and does not interrupt the
			// running loops. destroy then closes the connections those loops use.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					BrokerServerMonitor.logger.debug("Running my shutdown hook");
					try {
						execService.shutdown(); 
					} catch (Exception e) {
						BrokerServerMonitor.logger.error(e.getMessage());
					}
					try 
					{
						broker_server_monitor.destroy();
					} catch (BrokerException e) {
						BrokerServerMonitor.logger.error(e.getMessage());
					}
				}
			});
		} catch(FileNotFoundException fe)
		{
			BrokerServerMonitor.logger.error(fe.getMessage());
			BrokerServerMonitor.logger.info("Please provide correct file path in the config file.");
			BrokerServerMonitor.logger.debug(fe);
		}
		catch (Exception e) {
			BrokerServerMonitor.logger.error(e.getMessage());
			if (e.getCause() != null) {
				BrokerServerMonitor.logger.error(e.getCause().getMessage());
			}
			BrokerServerMonitor.logger.info("Please recheck the config parameter values in:config/WilyWMBrokerMonitor.properties");
			BrokerServerMonitor.logger.debug(e);
		}
	}
}
