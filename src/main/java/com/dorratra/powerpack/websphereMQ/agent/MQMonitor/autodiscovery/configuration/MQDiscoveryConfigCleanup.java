package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.MQQueueManagerVO;

/**
 * Singleton holding the queue manager configuration that may need cleanup.
 *
 */
public class MQDiscoveryConfigCleanup {

	private String hostName = null;
	
	private int port = -1;
	
	private String channelName = null;
	
	private MQQueueManagerVO qmProp = null;
	
	private static MQDiscoveryConfigCleanup CLEANUP_INSTANCE = null;
	
	/**
	 * The flag is static and volatile, so every instance and thread sees the same value.
	 */
	private static volatile boolean cleanup = false;
	
	/***
	 * private constructor.
	 * @param hostName
	 * @param port
	 * @param channelName
	 * @param qmProp
	 */
	private MQDiscoveryConfigCleanup( String hostName, int port, String channelName, MQQueueManagerVO qmProp ){
		this.hostName = hostName;
		this.port = port;
		this.channelName = channelName;
		this.qmProp  = qmProp;
	}
	
	/**
	 * @param hostName
	 * @param port
	 * @param channelName
	 * @param qmProp
	 * @return
	 */
	public static MQDiscoveryConfigCleanup createInstance( String hostName, int port, String channelName, MQQueueManagerVO qmProp ){
		
		// Creation is not synchronized, so concurrent first calls can each build an instance;
		// later calls overwrite the fields and raise the flag again.
		if (CLEANUP_INSTANCE == null) {
			
			CLEANUP_INSTANCE = new MQDiscoveryConfigCleanup( hostName, port, channelName, qmProp );
		
		} else {
			
			CLEANUP_INSTANCE.setHostName( hostName );
			CLEANUP_INSTANCE.setPort( port );
			CLEANUP_INSTANCE.setChannelName( channelName);
			CLEANUP_INSTANCE.setQmProp( qmProp );
		}
		CLEANUP_INSTANCE.setCleanup( true );

		return CLEANUP_INSTANCE;
	}
	
	/**
	 * Method to obtain the instance of MQDiscoveryConfigCleanup in it's initialized state.
	 * 
	 * @return MQDiscoveryConfigCleanup instance
	 */
	public static MQDiscoveryConfigCleanup getInstance(){
		MQDiscoveryConfigCleanup instance = null;
		// Returns null until createInstance has run at least once.
		if (CLEANUP_INSTANCE != null) {
			instance = CLEANUP_INSTANCE;
		}
		
		return  instance;
	}
	
	/***
	 * This method to be used to release initializing of MQDiscoveryConfigCleanup
	 */
	public void releaseInstance(){
		// Only clears the flag; the stored connection details stay in place.
		cleanup = false;
	}
	/***
	 * Placeholder for removing leftover discovery channels; currently does nothing.
	 */
	private void cleanUp(){
		if (hostName != null){
			
		}
	}

	public String getHostName() {
		return hostName;
	}

	private void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	private void setPort(int port) {
		this.port = port;
	}

	public String getChannelName() {
		return channelName;
	}

	private void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public MQQueueManagerVO getQmProp() {
		return qmProp;
	}

	private void setQmProp(MQQueueManagerVO qmProp) {
		this.qmProp = qmProp;
	}

	public static boolean isCleanup() {
		return cleanup;
	}

	public void setCleanup(boolean cleanup) {
		MQDiscoveryConfigCleanup.cleanup = cleanup;
	}
	
}
