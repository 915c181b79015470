package com.dorratra.webservermonitor;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 *<p> Trust manager wrapping a default trust manager. In non-permissive mode
 * server certificates are validated strictly; otherwise validation failures
 * are ignored.
 * 
 */

public class AuthSSLX509TrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager = null;
	/**
	 * true means non-permissive: the server's chain is checked strictly.
	 */
	private boolean mode = false;
    /**
     * <p>This is a constructor.
     * 
     * @param defaultTrustManager the trust manager to delegate to
     * @param mode true for non-permissive mode
     */
    public AuthSSLX509TrustManager(final X509TrustManager defaultTrustManager, final boolean mode) {
        super();
        if (defaultTrustManager == null) {
            throw new IllegalArgumentException("Trust manager may not be null");
        }

        this.defaultTrustManager = defaultTrustManager;
        this.mode = mode;
    }
    /**
     * <p> This method checks if the client trusted
     * 
     * @param x509certificate the client certificate chain
     * @param s the authentication type
     * @throws CertificateException if the client is not trusted
     */
    public void checkClientTrusted(X509Certificate[] x509certificate, String s)
            		throws CertificateException 
    {
          this.defaultTrustManager.checkClientTrusted(x509certificate, s);
    }
    /**
     * <p>This method checks if the server is trusted.
     * 
     * @param x509certificate the server certificate chain
     * @param s the authentication type
     * @throws CertificateException if the server is not trusted in non-permissive mode
     */
    public void checkServerTrusted(X509Certificate[] x509certificate, String s)   throws CertificateException 
    {
    	// Strict mode first checks the validity dates of the first certificate in the chain, then
    	// the delegate's chain check. Either can throw CertificateException.
    	if (mode && x509certificate != null) {
        	X509Certificate certificate = x509certificate[0];
        	certificate.checkValidity();
			this.defaultTrustManager.checkServerTrusted(x509certificate, s);        	
    	}else if(x509certificate != null){
    		try {
        	        this.defaultTrustManager.checkServerTrusted(x509certificate, s);
        		}catch (Exception e){}
    	}
	}
	/**
     * <p> Gives the accepted issuers from default trust manager.
     * 
     * @return the accepted issuers
     */
    public X509Certificate[] getAcceptedIssuers() {
        // Delegates to the wrapped manager in both modes.
        return this.defaultTrustManager.getAcceptedIssuers();
    }
}
