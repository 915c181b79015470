/*
 * Runs the broker monitoring agent from its constructor. After loading BrokerProperties and
 * connecting to the Configuration Manager, it builds the broker list and then loops forever. Each
 * pass starts the broker and execution group tracers, starts the message flow and broker
 * statistics threads only if JMS queue validation succeeds, and polls the execution group tracer,
 * purging the subscriber queues when they fill. When that tracer ends or the queue manager refuses
 * connections, the threads are interrupted and joined, the Configuration Manager connection is
 * rebuilt, and the pass repeats with new thread objects; the thread fields and cleanup object are
 * shared with a shutdown hook.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.ConfigManagerConnectionParameters;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyLoggedException;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.broker.config.proxy.MQConfigManagerConnectionParameters;
import com.dorratra.org.apache.log4j.Logger;

public class MBTreeConfigMain {
	static Logger logger = Logger.getLogger(MBTreeConfigMain.class);
	private BrokerProperties properties;
	private String configHostName;
	private String configQmgrName;
	private int configPort;
	/**
	 * Counts 15-second polls; the queue depth check runs about every 41 × 15 s = 615 s.
	 */
	private int cleanupCounter = 0;
	private ConfigManagerProxy cmp_prx = null;
	private ConfigManagerConnectionParameters cmp_param = null;
	private BrokerTracer broker_thread = null;
	private ExecutionGroupTracer eg_thread = null;
	private MBTreeMsgflowStatistics mf_thread = null;
	private BrokerStatistics bs_thread = null;

	/**
	 * Also used by the shutdown hook, which purges the queues when the JVM exits.
	 */
	MBStatisticsCleanup cleanup = null;
	private int CLEAN_RECYCLE = 0;
	private int CLEAN_SHUTDOWN = 1;

	private String cmp_cipherSpec;
	private String trustStore;
	private String keyStore;
	private boolean jmsQueuesExist;
	private boolean getputAllowed;

	public MBTreeConfigMain() {
		logger.debug("******************************************************");
		logger.debug("****        Message Broker Agent Started          ****");
		logger.debug("******************************************************");

		properties = BrokerProperties.getInstance();

		// Either early return leaves the object built but nothing monitored.
		if (!properties.getInitok()) {
		    logger.fatal("BrokerProperties failed to initiate.");
		    logger.fatal("Message Broker Agent will not start.");
		    return;
		}
		properties.initSSLSettings();

		configHostName = properties.getCmpHost();
		configQmgrName = properties.getCmpQueueManager();
		configPort = properties.getCmpPort();

		// Passing true only adds a restart hint to the failure log.
		if (!getCMPConnection(true)) {
		    logger.warn("Not monitoring MB because initial connection to Configuration Manager failed");
		    return;
		}
		
		// Needs the cmp_prx set by the connection above; it is only started at the top of the
		// loop.
		broker_thread = new BrokerTracer(cmp_prx,"MBMonitor-BrokerTracer");
		broker_thread.populateBrokerList();
		
		//Top level list processing ended,Now we can initiate the remaining threads/properties etc...
		properties.initRest();
		BrokerList brokerlist = BrokerList.getInstance();
		if (logger.isDebugEnabled()) {
		    brokerlist.debugPrint();	// debug
		    brokerlist.debugPrintQmgrs();
		}
		// Marks the broker list complete only after the tracer has populated it and the rest of
		// the properties are initialized.
		brokerlist.setInitDone();
		logger.info("Completed processing MBMonitor.properties file.");

		cleanup = new MBStatisticsCleanup();

		// The hook stops the statistics threads and purges both queues, but does not restart the
		// threads.
		Runtime.getRuntime().addShutdownHook(new Thread() {
		    @Override
		    public void run() {
			logger.info("\nEnding MBMonitor, wait...");
			processCleaning(cleanup, CLEAN_SHUTDOWN);
		    }
		});
		
		JMSQueueValidator jmsQueueValidator = new JMSQueueValidator();
		boolean firstTime = true;
		
		while (true)	{     	
			// A Thread can start only once, so each pass runs a tracer created either before the
			// loop or at the end of the previous pass.
			broker_thread.start();
			
			eg_thread = new ExecutionGroupTracer(cmp_prx,"MBMonitor-ExecutionGroupTracer");
			eg_thread.start();		

			// Initiate JMS subscriber
			jmsQueueValidator.init();

			// validate whether required JMS Queues exists or not.
			jmsQueuesExist = jmsQueueValidator.checkJMSQueues();
			
			// validate if get/put allowed or not.
			getputAllowed = jmsQueueValidator.checkGETPUTStatus();
			
			// Finish the subscriber
			jmsQueueValidator.finish();

			// Statistics threads need the JMS queues and get/put access; otherwise mf_thread and
			// bs_thread stay null for this pass, which the null checks below allow for.
			if (jmsQueuesExist && getputAllowed) {
				mf_thread = new MBTreeMsgflowStatistics(cmp_prx,
						"MBMonitor-MBTreeMsgflowStatistics");
				// The message flow statistics thread is tied to this pass's execution group
				// tracer.
				mf_thread.setExecGrpTracer(eg_thread);

				// A thread that reports an error at construction is never started.
				if (!mf_thread.isErrorExist()) {
					mf_thread.start();
				}
				
				bs_thread = new BrokerStatistics(cmp_prx,"MBMonitor-BrokerStatistics");
				if (!bs_thread.isErrorExist()) {
					bs_thread.start();
				}
			}

			// log msg below only during first iteration
			if (firstTime == true ) {
				logger.info("Message Broker monitoring has started.");			    
			}
			firstTime = false;

			// If EG thread is not alive, then stop the thread activity.
			while (eg_thread.isAlive()) {
				MBTreeUtil.delay(15000L);
				cleanupCounter++;				
				if (cleanupCounter <= 40) {
				    continue;
				}
					
				cleanupCounter=0;
	
				int result = cleanup.cleanIsNeeded();
				if (result == MBStatisticsCleanup.CLEAN_NEEDED) {
					processCleaning(cleanup, CLEAN_RECYCLE);
				} else if (result == MBStatisticsCleanup.CONNECTION_ERROR) {
					// Interrupting the tracer and breaking leads into the same teardown as when
					// the tracer dies on its own.
					eg_thread.setInterupt();
					break;
				}
			}

			//set interrupt
			broker_thread.setInterupt();
			if (mf_thread != null) {
				mf_thread.setInterupt();
			}
			if (bs_thread != null) {
				bs_thread.setInterupt();
			}
		

			// Waits for every interrupted thread to stop before the shared Configuration Manager
			// proxy is disconnected.
			try {
				if (mf_thread != null) {
					mf_thread.join();
				}
				broker_thread.join();
				if (bs_thread != null) {
					bs_thread.join();
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// disconnect with CMP
			try {
				logger.info("CMP disconnect.");				
				cmp_prx.disconnect();
			} catch (RuntimeException e) {
				logger.error(e.getMessage());
			}

			logger.info("Try to reestablish connection");
			
			boolean connection_reestablished = false;

			// Retries every 30 s without limit; false keeps the first-start hint out of the
			// failure logs.
			while (!connection_reestablished) {
				connection_reestablished = getCMPConnection(false);	// NOT the 1st time
				MBTreeUtil.delay(30000L);
			}

			logger.info("Connection reestablished!");			

			// All references are dropped so the next pass builds new threads; the configured
			// static delay then spaces out restarts.
			eg_thread = null;
			mf_thread = null;
			bs_thread = null;
			broker_thread = null;
			broker_thread = new BrokerTracer(cmp_prx,"MBMonitor-BrokerTracer");				

			long delaytime=properties.getStatic_Delay_time();
			MBTreeUtil.delay(delaytime);
		}
	}

	/**
	 * Stops and joins the statistics threads, purges the queues, and for CLEAN_RECYCLE starts new
	 * statistics threads on the current proxy and execution group tracer. Unlike the main loop,
	 * this restart does not re-run the JMS queue checks.
	 */
	private void processCleaning(MBStatisticsCleanup cleanup, int mode) {
		
		int numofwaits = 0;		
		if (mf_thread != null) {
			mf_thread.setInterupt();
		}
		if (bs_thread != null) {
			bs_thread.setInterupt();
		}
						
		try {			
			if (mf_thread != null) {
				mf_thread.join();
			}
			if (bs_thread != null) {
				bs_thread.join();
			}
		} catch (InterruptedException e) {
		}
				
		mf_thread = null;
		bs_thread = null;
		
		cleanup.doCleanup();
	
		if (mode == CLEAN_SHUTDOWN) {
			return;
		}
	
		logger.info("Restarting MBTreeMsgflowStatistics and BrokerStatistics threads.");

		mf_thread = new MBTreeMsgflowStatistics(cmp_prx,"MBMonitor-MBTreeMsgflowStatistics");
		mf_thread.setExecGrpTracer(eg_thread);

		if (!mf_thread.isErrorExist()) {
			mf_thread.start();
		}
		
		bs_thread = new BrokerStatistics(cmp_prx,"MBMonitor-BrokerStatistics");
		if (!bs_thread.isErrorExist()) {
			bs_thread.start();
		}
		logger.info("MBTreeMsgflowStatistics and BrokerStatistics started successfully .");
		
	}

	/**
	 * Builds Configuration Manager connection parameters, with cipher spec, key store and trust
	 * store when CMP SSL is on, and replaces cmp_prx. The getName call probes the link: an
	 * uninitialized manager or a logged proxy failure disconnects and returns false, while other
	 * exceptions are not caught here. On success cmp_prx is ready for the tracer threads.
	 */
	public boolean getCMPConnection(boolean firsttime) {
	    String cfg_name = null;
		try{
		    cmp_param = null;
		    if ( properties.isEnableCMPSSL() ) {
			
			cmp_cipherSpec = properties.getCMPCipherSpec();
			trustStore = properties.getTrustStore();
			keyStore = properties.getKeyStore();
			String sslCRLLdapList = null;
			cmp_param = new MQConfigManagerConnectionParameters(configHostName,
							configPort,configQmgrName,null,null,
							cmp_cipherSpec,null,keyStore,trustStore,sslCRLLdapList);
		    } else {
			    cmp_param = new MQConfigManagerConnectionParameters(configHostName, configPort,configQmgrName);
		    }
		    cmp_prx = null;
		    cmp_prx = ConfigManagerProxy.getInstance(cmp_param);
		    try {
	
			cfg_name = cmp_prx.getName();
			
		    } catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.debug(e.getMessage(),e);
			if (cmp_prx != null) {
				cmp_prx.disconnect();
			}
			logger.fatal("Configuration Manager is not initialized.");
			if ( firsttime ) {
			    logger.fatal("Start the Configuration Manager and run MB Agent again.");
			}
			return false;


		    }
		} catch( ConfigManagerProxyLoggedException e ) {
			logger.debug(e.getMessage());
			if (cmp_prx != null) {
				cmp_prx.disconnect();
			}
			logger.fatal("Configuration Manager broken connection!");
			if ( firsttime ) {
			    logger.fatal("Start the Configuration Manager and run MB Agent again.");
			}
			return false;
		}
		logger.info("Succeeded to connect to " + cfg_name);
		return true;
	}
}
