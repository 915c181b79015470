/*
 * Builds and caches SSL contexts for Commons HttpClient connections in two trust modes and opens
 * sockets with a chosen secure protocol. A mode string starts with permissive or non-permissive,
 * which picks the context, and ends with tls or ssl, which SetProtocol uses to enable TLSv1 or
 * SSLv3. The constructor tries to build both contexts up front. Non-permissive uses the configured
 * JKS truststore; permissive uses the JVM default trust material, with validation failures ignored
 * by AuthSSLX509TrustManager. A context that is missing is built again on first use.
 * getHostConfiguration keeps one Protocol per mode string, each with a factory bound to that mode.
 */
package com.dorratra.webservermonitor;

import com.dorratra.agentconfig.AgentConfigFactory;
import com.dorratra.agentconfig.TrustStoreBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 *<p> SSL protocol socket factory that keeps separate SSL contexts for the
 * permissive and non-permissive trust modes.
 * 
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Holds the truststore file path, not a URL; createSSLContext prefixes it with file: to build
	 * truststoreUrl.
	 */
	String url = null;
	private URL truststoreUrl = null;
	private String truststorePassword = null;
	/**
	 * Every createSSLContext call stores the context it builds here, so after construction this
	 * normally holds the permissive context. The mode-less socket methods use it.
	 */
	private SSLContext sslcontext = null;
	/**
	 * The protocol enabled on the last socket. SetProtocol changes it only when a mode's suffix
	 * asks for the other protocol, so the value carries over between sockets.
	 */
	private String protocol = "SSLv3";
	private SSLContext sslcontext_p = null;
	private SSLContext sslcontext_np = null;
	private boolean init = false;
	/**
	 * The mode fixed by the one-argument constructor and passed on by the HttpClient-facing
	 * createSocket overloads; it is null for a factory from the no-argument constructor.
	 */
	private String boundMode = null;
	/**
	 * Maps a mode string to the https Protocol built for it; this map is read and written only
	 * inside the synchronized getHostConfiguration.
	 */
	private static HashMap protocols = new HashMap();
	/**
	 * Constructor
	 * 
	 */
	public AuthSSLProtocolSocketFactory() {
		super();
		try {
			TrustStoreBean truststoreBean = AgentConfigFactory.instance().geTrustStoreBean();
			if (truststoreBean != null) {
        // On Windows the configured path goes through getValidWindowsPath before it is used in a
        // file: URL.
        url = Main.isWindows ? AgentConfigFactory.instance().getValidWindowsPath(truststoreBean.getTruststorePath())	: truststoreBean.getTruststorePath();
				truststorePassword = truststoreBean.getTruststorePassword();
				// The non-permissive context is built here only when both a non-empty password and
				// a path exist; otherwise getSSLContext(mode) attempts it on first use.
				if (truststorePassword != null && truststorePassword.length() > 0 && url != null) {
					IntroscopeLogger.getLogger().debug("Creating SSL context for non-permissive mode");
					// From here on truststorePassword holds the decrypted value, which later lazy
					// builds reuse.
					truststorePassword = AgentConfigFactory.instance().getDecryptedString(truststorePassword);
					sslcontext_np = createSSLContext("non-permissive");
					if (sslcontext_np == null) {
						IntroscopeLogger.getLogger().error("Creating SSL context for non-permissive mode failed. Please check the truststore settings.");
					}
				}
			}
			IntroscopeLogger.getLogger().debug("Creating SSL context for permissive mode");
			// The permissive context needs no truststore settings, so it is built even without a
			// bean. Because it is built last, it is also what sslcontext holds afterwards.
			sslcontext_p = createSSLContext("permissive");
			if (sslcontext_p == null) {
				IntroscopeLogger.getLogger().error("Creating SSL context for permissive mode failed");
			}
		} catch (Exception e) {
			// Failures are only logged, which leaves the context fields null so that
			// getSSLContext(mode) retries them.
			IntroscopeLogger.getLogger().error("Exception while Initialising SSL :" + e.toString());
		}

	}

	/**
	 * A factory whose sockets are all created in the given mode, for the Protocol of that mode.
	 */
	public AuthSSLProtocolSocketFactory(String mode) {
		// Each bound factory runs the full constructor, so it holds its own pair of contexts.
		this();
		boundMode = mode;
	}

	/**
	 * The host of the URI; an https host goes through the Protocol of the mode (trust mode then
	 * secure protocol, e.g. "permissivetls"), one per mode, whose factory uses that mode.
	 */
	public static synchronized HostConfiguration getHostConfiguration(URI uri, String mode) throws URIException {
		// Static and synchronized, so concurrent callers share one Protocol per mode and never
		// change the map at the same time. Schemes other than https keep the Protocol that
		// getProtocol returns for them.
		Protocol protocol = Protocol.getProtocol(uri.getScheme());
		if (uri.getScheme().equals("https")) {
			// "permissivetls" and "non-permissivetls" each get their own Protocol, with a factory
			// bound to that mode and 443 as the default port.
			protocol = (Protocol) protocols.get(mode);
			if (protocol == null) {
				protocol = new Protocol("https", new AuthSSLProtocolSocketFactory(mode), 443);
				protocols.put(mode, protocol);
			}
		}
		HostConfiguration hostConfiguration = new HostConfiguration();
		hostConfiguration.setHost(uri.getHost(), uri.getPort(), protocol);
		return hostConfiguration;
	}

	private static KeyStore createKeyStore(
		final URL url,
		final String password)
		throws
		KeyStoreException,
		NoSuchAlgorithmException,
		CertificateException,
		IOException {

		if (url == null) {
		throw new IllegalArgumentException("Keystore url can not be null");
		}
		
		// substring(5) drops the file: prefix that createSSLContext adds, so only the path is
		// logged.
		IntroscopeLogger.getLogger().debug("Given Truststore URL is :" + url.toString().substring(5));

		KeyStore keystore = KeyStore.getInstance("jks");
		// A failure to open or parse the file surfaces as IOException or a keystore exception,
		// which createSSLContext logs before it returns null.
		keystore.load(url.openStream(), password != null ? password.toCharArray(): null);
	    return keystore;
	}

	private static TrustManager[] createTrustManagers(
			final KeyStore keystore,
			final String mode)
	  		throws 
	  			KeyStoreException,
	  			NoSuchAlgorithmException{

		boolean mode_status = false;
		// Set up trust manager factory to use our key store
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance("SUNX509");
		// In permissive mode the keystore is null, so the factory falls back to the JVM's default
		// trust material.
		tmfactory.init(keystore);
		// Strict checking is chosen by prefix, so "non-permissivetls" sets it and "permissivetls"
		// does not.
		if(mode.startsWith("non-permissive")) {
			mode_status = true;
		}
		TrustManager[] trustmanagers = tmfactory.getTrustManagers();
		for (int i = 0; i < trustmanagers.length; i++) {
			// Each X509 manager is wrapped so the mode applies: strict validation plus a date
			// check on the first certificate, or validation errors swallowed.
			if (trustmanagers[i] instanceof X509TrustManager) {
				trustmanagers[i] = new AuthSSLX509TrustManager(
						(X509TrustManager)trustmanagers[i],mode_status);
			}
		}
		return trustmanagers;
		
	}

	private SSLContext createSSLContext(String mode) {
        try {
        	TrustManager[] trustmanagers = null;             
        	KeyStore keystore  = null;        	
			// Non-permissive mode requires both a path and a password. This
			// IllegalArgumentException is not among the exceptions caught below, so it reaches the
			// caller.
			if(mode.startsWith("non-permissive")) {
				if (url == null || truststorePassword == null) {
					throw new IllegalArgumentException(
		      			  "Truststore path or password can not be null, please configure the truststore settings by running AgentConfigTool");
				}
			}
			// The URL is built for every mode, but the keystore is loaded from it only in
			// non-permissive mode.
			truststoreUrl = new URL("file:" + url);
			if (truststoreUrl != null && mode.startsWith("non-permissive")) { 
				IntroscopeLogger.getLogger().debug("Creating KeyStore with the given truststore path and password");
				keystore = createKeyStore(truststoreUrl, truststorePassword);
			}
			IntroscopeLogger.getLogger().debug("Creating TrustManagers");
			trustmanagers = createTrustManagers(keystore, mode);
			
			// Assigning the shared sslcontext field here is what makes the mode-less
			// getSSLContext() return the last context built.
			sslcontext = SSLContext.getInstance("SSL");
			// No key managers are given, so no client certificate is offered; only the trust
			// managers differ between the modes.
			sslcontext.init(null,trustmanagers,null);
			return sslcontext;
			
        } catch (NoSuchAlgorithmException e) {
			IntroscopeLogger.getLogger().error("Unsupported algorithm exception: " + e.getMessage());
		} catch (KeyStoreException e) {
			IntroscopeLogger.getLogger().error("Keystore exception: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			IntroscopeLogger.getLogger().error("Key management exception: " + e.getMessage());
		} catch (IOException e) {
			IntroscopeLogger.getLogger().error("I/O error reading truststore file: " + e.getMessage());
		}
		// Reached only after one of the caught exceptions; callers treat null as a failed build.
		return null;
	}

	private SSLContext getSSLContext() {
		
		// A context is created here only if no build has stored one yet.
		if (this.sslcontext == null) {
			this.sslcontext = createSSLContext(null);
		}
		return this.sslcontext;
	}

	private SSLContext getSSLContext(String mode) {
		// A context missing for the requested mode is rebuilt on demand, and a failed rebuild
		// raises HttpClientError instead of returning null.
		if (mode.startsWith("permissive") && this.sslcontext_p == null) {
			IntroscopeLogger.getLogger().debug("Creating new SSL Context for permissive mode");
			this.sslcontext_p = createSSLContext(mode);
			if (sslcontext_p == null) {
				IntroscopeLogger.getLogger().error("Creating SSL context for permissive mode failed");
				throw new HttpClientError();
			}
			return this.sslcontext_p;
		} else if(mode.startsWith("non-permissive") && this.sslcontext_np == null) {
			IntroscopeLogger.getLogger().debug("Creating new SSL Context for non-permissive mode");
			this.sslcontext_np = createSSLContext(mode);
			if (sslcontext_np == null) {
				IntroscopeLogger.getLogger().error("Creating SSL context for non-permissive mode failed. Please check the truststore settings.");
				throw new HttpClientError();
			}
			return this.sslcontext_np;
		} 
		// Any mode that does not start with permissive gets the non-permissive context.
		if(mode.startsWith("permissive")) {
			return this.sslcontext_p;
		} else {
			return this.sslcontext_np;
		}
	}

  public Socket createSocket(
			String host,
			int port,
			InetAddress localAddress,
			int localPort,
			HttpConnectionParams params,
			String mode)
    throws IOException, UnknownHostException, ConnectTimeoutException {

	  if (params == null) {
		  throw new IllegalArgumentException("Parameters may not be null");
	  }	  
	  int timeout = params.getConnectionTimeout();
	  // A zero timeout means no connect limit, so the socket is created directly. Otherwise
	  // ControllerThreadSocketFactory runs this factory's four-argument createSocket, which uses
	  // boundMode, under the timeout, and SetProtocol is then applied again with the given mode.
	  if (timeout == 0) {
		  return createSocket(host, port, localAddress, localPort, mode);
	  } else {
		  return SetProtocol(ControllerThreadSocketFactory.createSocket(this, host, port, localAddress, localPort, timeout),mode, host, port);
	  }
  }
  
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
    throws IOException, UnknownHostException, ConnectTimeoutException {
	  // HttpClient calls this overload, so the factory's bound mode decides both trust and
	  // protocol.
	  return createSocket(host, port, localAddress, localPort, params, boundMode);
  }

  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
      throws IOException, UnknownHostException {
	  return createSocket(host, port, clientHost, clientPort, boundMode);
  }

  private Socket SetProtocol(Socket localsocket, String mode, String host, int port) {
		// The cast holds because every socket passed here comes from an SSL context's socket
		// factory.
		SSLSocket localsslsocket = (SSLSocket)localsocket;
		// Only a tls or ssl suffix switches the protocol. Starting from SSLv3, "permissivetls"
		// switches to TLSv1 and a later "permissivessl" switches back, while any other suffix
		// keeps the last value.
		if (mode.endsWith("tls") && this.protocol.startsWith("SSLv3")) {
			this.protocol = "TLSv1";
		} else if (mode.endsWith("ssl") && this.protocol.startsWith("TLSv1")) {
			this.protocol = "SSLv3";
		}
		IntroscopeLogger.getLogger().debug("Setting Secure Protocol for https://" + host + ":" + port + " to : " + this.protocol);
		// Exactly one protocol is enabled on the socket.
		localsslsocket.setEnabledProtocols(new String[]{this.protocol});
		String[] ciphers = localsslsocket.getEnabledCipherSuites();
		localsslsocket.setEnabledCipherSuites(ciphers);
		// The protocols are read back from the socket, so the log shows what the socket actually
		// accepted.
		String[] protocols = localsslsocket.getEnabledProtocols();
		for (int i=0; i< protocols.length; i++) {
			IntroscopeLogger.getLogger().debug("Secure Protocol for https://" + host + ":" + port + " is successfully set to : " + protocols[i]);
		}
		return localsocket;	
  }
  
	/**
	 * Creates a socket to the given host using the SSL context of the given
	 * mode and sets its secure protocol.
	 * 
	 * @param host the host name/IP
	 * @param port the port on the host
	 * @param clientHost the local host name/IP to bind the socket to
	 * @param clientPort the port on the local machine
	 * @param mode the trust mode and protocol selector
	 * 
	 * @return Socket a new socket
	 * 
	 * @throws IOException if an I/O error occurs while creating the
	 *             socket
	 * @throws UnknownHostException if the IP address of the host cannot be
	 *             determined
	 */
  public Socket createSocket(
			String host,
			int port,
			InetAddress clientHost,
			int clientPort,
			String mode)
      throws IOException, UnknownHostException {

		// The trust mode picks the context; getSSLContext(mode) throws HttpClientError if it
		// cannot build that context.
		Socket localsocket = getSSLContext(mode).getSocketFactory().createSocket(
				host,
				port,
				clientHost,
				clientPort);
		return SetProtocol(localsocket,mode, host, port);

    
  }

	/**
	 * Creates a socket to the given host using the default SSL context.
	 * 
	 * @param host the host name/IP
	 * @param port the port on the host
	 * 
	 * @return a new socket
	 * 
	 * @throws IOException if an I/O error occurs while creating the
	 *             socket
	 * @throws UnknownHostException if the IP address of the host cannot be
	 *             determined
	 */
  public Socket createSocket(
    String host,
    int port
  ) throws IOException, UnknownHostException {
	  
    // Uses the last context built and leaves the socket's protocols as that context set them.
    return getSSLContext().getSocketFactory().createSocket(
      host,
      port
    );
    
  }
  
  public Socket createSocket(
		  Socket socket, 
		  String host, 
		  int port,boolean autoClose,String mode)  throws IOException, UnknownHostException {
	  	
	  return SetProtocol(getSSLContext(mode).getSocketFactory().createSocket(
		  socket, 
		  host, 
		  port,autoClose),mode,host,port);
    
  }
  
  public Socket createSocket(
		  Socket socket, 
		  String host, 
		  int port,boolean autoClose)  throws IOException, UnknownHostException {
	  // A bound factory goes through the mode path so the protocol gets set; an unbound one uses
	  // the last context built and sets no protocol.
	  if (boundMode != null) {
		  return createSocket(socket, host, port, autoClose, boundMode);
	  }
	  return  getSSLContext().getSocketFactory().createSocket(
			  socket, 
			  host, 
			  port,autoClose);
  }
}
