/*
 * Opens, stores, reopens and closes TIBCO EMS admin connections for the configured server
 * instances, sharing one pool through a single instance created on first use. getEMSConnection
 * walks the collector's instance map, opens a plain or SSL connection for each instance and pools
 * every successful one under that instance's key. getStoredEMSConnection later fetches a
 * connection by server URL. restartEMSConnection closes the pooled connection through
 * killServerConnection before reconnecting. Admin exceptions raised while connecting are logged
 * and become null results.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.TibjmsSSL;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSSecurityException;

public class TibcoEMSConnectionManager {

    private static Logger logger = Logger.getLogger(TibcoEMSConnectionManager.class);
    /**
     * Maps a server key to its open TibjmsAdmin; the map is a raw type, so values are cast when
     * read.
     */
    private HashMap connectionPool;
    /**
     * Created on the first getConnectionManager call and reused afterwards.
     */
    private static TibcoEMSConnectionManager connectionManager;
    

    private TibcoEMSConnectionManager() {
        this.connectionPool = new HashMap();
        logger.info("Connection manager is set up successfully .");
    }

    public static TibcoEMSConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new TibcoEMSConnectionManager();
        }
        return connectionManager;
    }

    public void getEMSConnection() {
    	
    	TibjmsAdmin tibjmsAdmin;
        tibjmsAdmin=null;
    	HashMap emsServerInstances;
        emsServerInstances = TibcoEMSServerCollector.getEMSServerInstances();
    	
    	Iterator emsServerInstanceKey=emsServerInstances.keySet().iterator();
    	while(emsServerInstanceKey.hasNext()){
    		String serverConf= emsServerInstanceKey.next().toString();
    		TibcoEMSServerInstance serverIns;
    		serverIns=(TibcoEMSServerInstance) emsServerInstances.get(serverConf);

    		// Only the exact string "enable" selects SSL; any other value, including a different
    		// case, takes the plain path.
    		if ((serverIns.isSSLEnabled()).equals("enable")){
        		tibjmsAdmin=getSSLEMSConnection(serverIns);
        	}
    		else{
    			tibjmsAdmin=getEMSConnection(serverIns);
        	} 

        	if (tibjmsAdmin !=null){
        		// Putting an existing key back replaces the value without changing the map's
        		// structure, so the keySet iterator stays valid. A failed connection leaves no
        		// pool entry.
        		emsServerInstances.put(serverConf, serverIns);
        		connectionPool.put(serverConf,tibjmsAdmin);
        		serverIns.showProperties();
        	}
    	}
    }
    
    /**
     * Returns an open admin after recording the server's name (passed through replace), its
     * version and the connected status on the instance. Returns null if the constructor or an info
     * call throws TibjmsAdminException.
     */
    private TibjmsAdmin getEMSConnection(TibcoEMSServerInstance serverIns) {
    	TibjmsAdmin admin;
        admin=null;
    	String usermame= serverIns.getUserName();
        String password= serverIns.getPassword();
        String serverurl= serverIns.getServerURL();
        String emsId= serverIns.toString();
       
        try {
        	admin = new TibjmsAdmin(serverurl, usermame, password);
        	String tempServerName= TibcoEMSMetricReporter.replace(admin.getInfo().getServerName());
        	serverIns.formatServerName (tempServerName);
        	String serverVersion= admin.getInfo().getVersionInfo().toString();
        	serverIns.setServerVersion(serverVersion);
        	serverIns.setConnectionStatus(true);
        	logger.info("Connected to EMS server successfully on " + emsId);
            }
        catch (TibjmsAdminException ex) {
            logger.error("Unable to connect EMS server on " + emsId);
            logger.error("Ensure that an EMS Server exists and running on " + emsId + ", and connecting user has 'VIEW-ALL' permission.");
            logger.error("No metrics can be reported for EMS server on " + emsId);
            logger.info("Check EMSMonitor agent log for detail information on connection errors and debug messages.");
            admin=null;
            
            if (logger.isDebugEnabled()) {
                String trace = getStackTraceMessage(ex);
                logger.debug(trace);
            }
            
        }
        return admin;
    }

    /**
     * Looks up by server URL, so a connection is found only if it was pooled under a key equal to
     * that URL; an absent key gives null.
     */
    public TibjmsAdmin getStoredEMSConnection(TibcoEMSServerInstance serverInstance) {
        String connectionName = serverInstance.getServerURL();
        String emsId= serverInstance.toString();
        if (connectionPool.containsKey(connectionName)) {
            return (TibjmsAdmin) connectionPool.get(connectionName);
        } else {
            return null;
        }
    }
    
    
    /**
     * Reconnects only after the old connection has been closed or found missing; if the close
     * fails, nothing is reopened. Returns false on every path, so callers cannot learn the outcome
     * from it.
     */
    public boolean restartEMSConnection(TibcoEMSServerInstance serverIns) {
    	HashMap emsServerInstances = TibcoEMSServerCollector.getEMSServerInstances();
    	TibjmsAdmin tibjmsAdmin=null;
    	String serverConf= serverIns.getServerURL();
    	
    	if (killServerConnection(serverIns)){
    		if ((serverIns.isSSLEnabled()).equals("enable")){
        		tibjmsAdmin=getSSLEMSConnection(serverIns);
        	}
    		else{
    			tibjmsAdmin=getEMSConnection(serverIns);
        	}
    		
    		if (tibjmsAdmin !=null){
            	// Stored under the server URL, which is the key getStoredEMSConnection looks up.
            	emsServerInstances.put(serverConf, serverIns);
        		connectionPool.put(serverConf,tibjmsAdmin);
        		serverIns.showProperties();
        	}
    	}
    	
    	return false;
    }

    /**
     * Returns true when there was no pooled connection, or when close succeeded and the entry was
     * removed. If close throws, it tries once more, ignores a second failure, keeps the pool entry
     * and returns false.
     */
    public boolean killServerConnection(TibcoEMSServerInstance serverInstance) {
    	TibjmsAdmin tibjmsAdmin=null;
    	tibjmsAdmin = null;
    	boolean killConnection= false;
    	String connectionName = serverInstance.getServerURL();
    	String emsId = serverInstance.toString();
    	
    	tibjmsAdmin = getStoredEMSConnection(serverInstance);
    	if (tibjmsAdmin == null) {
            logger.info("No existing connection found for server on " + emsId + " to close.");
            killConnection= true;
        } else {
            try {
            	tibjmsAdmin.close();
                logger.info("Connection closed for server on " + emsId);
                connectionPool.remove(connectionName);
                killConnection=true;
            } catch (TibjmsAdminException e2) {
                logger.error("Error in closing connection to EMS server on " + emsId);
                logger.error("Trying again to close connection to EMS server on " + emsId);
                logger.info("Check EMSMonitor agent log for detail information on connection errors and debug messages.");
               
                if (logger.isDebugEnabled()) {
    	            String trace = getStackTraceMessage(e2);
    	            logger.debug(trace);
    	        }
            
                if (tibjmsAdmin != null) {
                	try {
                		if(tibjmsAdmin !=null){
                			tibjmsAdmin.close();
                			logger.info("Connection closed successfully for server on " + emsId);
                		}
                	} catch (TibjmsAdminException e3) {
                		
                	}
                	
                }
            }
        }
    	
    	return killConnection;
    }
    
    
    
    /**
     * Sets TibjmsSSL options through static calls, so they apply to later connections in the
     * process too, then connects the same way as the plain path. Returns null on an admin or
     * security exception.
     */
    public TibjmsAdmin getSSLEMSConnection(TibcoEMSServerInstance serverIns) {

    	TibjmsAdmin tibjmsAdmin=null;
    	
    	TibcoEMSProperties tibcoEMSProperties= TibcoEMSProperties.getInstance();
    	
    	String usermame= serverIns.getUserName();
        String password= serverIns.getPassword();
        String serverurl= serverIns.getServerURL();
        String emsId= serverIns.toString();
        Vector trustCertificates= tibcoEMSProperties.getTrustedCertificates();
        String identityClient= tibcoEMSProperties.getClientIDCert();
        String ciphers= tibcoEMSProperties.getCiphereSuites();
        String identityPassword= tibcoEMSProperties.getSSLPassword();
        String expectedHostname;
        boolean verifyHostname;
        
        boolean verifyServerCertificate;
        verifyServerCertificate=serverIns.isVerifyHost();
        verifyHostname= serverIns.isVerifyHostName();
        expectedHostname= serverIns.getExpectedHostname();
        
        try {
        	// SSL client tracing goes to standard output; debug trace is switched on only when
        	// debug logging is enabled.
        	TibjmsSSL.setClientTracer(System.out);
        	if(logger.isDebugEnabled()){
        		TibjmsSSL.setDebugTraceEnabled(true);
        	}
        	if (ciphers !=null){
        		TibjmsSSL.setCipherSuites(ciphers);
        	}

        	// An identity is set only when both the client certificate and its password are
        	// configured; the password is passed as a char array.
        	if ((identityClient != null)&&(identityPassword !=(null))){
        		char password1[] =identityPassword.toCharArray();
        		TibjmsSSL.setIdentity(identityClient, null, password1);
        	}
                 	
        	// Trusted certificates are added only when server certificate verification is on, each
        	// vector element through its toString.
        	if (verifyServerCertificate){
        		TibjmsSSL.setVerifyHost(true);
        		if (tibcoEMSProperties.getTrustedCertificates()!=null){
        			Iterator iterTC = trustCertificates.iterator();
        			while(iterTC.hasNext())
        			{
        				TibjmsSSL.addTrustedCerts(iterTC.next().toString());
        			}
        		}
        	}
        	else{
        		TibjmsSSL.setVerifyHost(false);
        	}
        		
        	if (verifyHostname){
        		TibjmsSSL.setVerifyHostName(true);
        		// Without an expected hostname, host name checking is still enabled but no name is
        		// set.
        		if (expectedHostname != null){
        			TibjmsSSL.setExpectedHostName(expectedHostname);
        		}
        	}
        	else{
        		TibjmsSSL.setVerifyHostName(false);
        	}
        	
        	tibjmsAdmin = new TibjmsAdmin(serverurl, usermame, password);
        	String tempServerName= TibcoEMSMetricReporter.replace(tibjmsAdmin.getInfo().getServerName());
        	serverIns.formatServerName (tempServerName);
        	String serverVersion= tibjmsAdmin.getInfo().getVersionInfo().toString();
        	serverIns.setServerVersion(serverVersion);
        	serverIns.setConnectionStatus(true);
        	logger.info("Connected to EMS server successfully on " + emsId);
            }
        catch (TibjmsAdminException ex) {
            logger.error("Unable to connect EMS server on " + emsId);
            logger.error("Ensure that an EMS Server exists and running on " + emsId + ", and connecting user has 'VIEW-ALL' permission.");
            logger.error("No metrics can be reported for EMS server on " + emsId);
            logger.info("Check EMSMonitor agent log for detail information on connection errors and debug messages.");
            tibjmsAdmin=null;
            if (logger.isDebugEnabled()) {
                String trace = getStackTraceMessage(ex);
                logger.debug(trace);
            }
            
        }
        catch (JMSSecurityException jmsSecurityEx){
        	if (logger.isDebugEnabled()) {
                String trace = getStackTraceMessage(jmsSecurityEx);
                logger.debug(trace);
            }
        }
        return tibjmsAdmin;
    }

    /**
     * Afterwards the pool field is null, so this must be the last call on the manager; the
     * connections themselves are not closed here.
     */
    public void destroyConnectionPool() {
        if (this.connectionPool != null) {
            this.connectionPool.clear();
            this.connectionPool = null;
        }
    }
    
    /**
     * Probes the fault-tolerant URL by opening and at once closing an admin connection with the
     * instance's credentials. Returns true only if both steps succeed, and nothing is kept.
     */
    public static boolean getBackupServerState(TibcoEMSServerInstance serverIns){
    	String backupUrl= serverIns.getFaultTolerantURL();
        boolean backupState = false;
        try {
        	String usermame= serverIns.getUserName();
            String password= serverIns.getPassword();
            TibjmsAdmin tibAdmin =new TibjmsAdmin(backupUrl, usermame, password);
            tibAdmin.close();
            backupState=true;
            } catch (TibjmsAdminException ex) {
               logger.info("Backup server is not running for EMS  server on " + serverIns.toString());
            }
        return backupState;
    }
   
    /**
     * Builds the exception text followed by one line per stack frame, each prefixed with eight
     * spaces and "at ", e.g. two frames give three lines.
     */
    public static String getStackTraceMessage(Exception ex) {
        String message = "";
        message = ex.toString() + "\n";
        StackTraceElement[] arrOfStackTraceElement = ex.getStackTrace();
        for (int i = 0; i < arrOfStackTraceElement.length; i++) {
            message = message.concat("        at " + arrOfStackTraceElement[i] + "\n");
        }
        return message;
    }

	
}
