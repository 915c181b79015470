/*
 * Tunnels opaque byte payloads to a remote HTTP or HTTPS service by wrapping each one in a SOAP
 * envelope and sending it through a single reused POST method. connect resolves the host and tries
 * each address until a connect envelope gets status 200, then keeps the HttpClient and its
 * single-connection manager. transfer Base64-encodes the payload into a transfer envelope, posts
 * it, and cuts the returned Base64 out of the response envelope by fixed byte offsets before
 * decoding it. disconnect posts a disconnect envelope and closes the connection. Calls are
 * expected in the order connect, any number of transfers, then disconnect; transfer and disconnect
 * do nothing while no client is held.
 */
package com.dorratra.isengard.postofficehub.link.http.client;

import com.dorratra.org.apache.commons.codec.binary.Base64;
import com.dorratra.org.apache.commons.httpclient.Credentials;
import com.dorratra.org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import com.dorratra.org.apache.commons.httpclient.HttpClient;
import com.dorratra.org.apache.commons.httpclient.HttpConnectionManager;
import com.dorratra.org.apache.commons.httpclient.HttpMethod;
import com.dorratra.org.apache.commons.httpclient.HttpStatus;
import com.dorratra.org.apache.commons.httpclient.HttpVersion;
import com.dorratra.org.apache.commons.httpclient.NTCredentials;
import com.dorratra.org.apache.commons.httpclient.SimpleHttpConnectionManager;
import com.dorratra.org.apache.commons.httpclient.UsernamePasswordCredentials;
import com.dorratra.org.apache.commons.httpclient.auth.AuthScope;
import com.dorratra.org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import com.dorratra.org.apache.commons.httpclient.methods.PostMethod;
import com.dorratra.org.apache.commons.httpclient.methods.RequestEntity;
import com.dorratra.org.apache.commons.httpclient.methods.StringRequestEntity;
import com.dorratra.org.apache.commons.httpclient.params.DefaultHttpParams;
import com.dorratra.org.apache.commons.httpclient.params.HttpParams;
import com.dorratra.org.apache.commons.httpclient.protocol.Protocol;
import com.dorratra.org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public class CommonsHttpTunnelingClient implements IHttpTunnelingClient
{

   /**
    * Source tag passed with the verbose feedback message written when NTLM proxy credentials are
    * built.
    */
   private static Module sModule = new Module("CommonsHttpTunnelingClient");

   /**
    * Shared zero-length result that transfer returns when there is no client or the response
    * carries no data.
    */
   private static final byte[] kEmptyArray = new byte[0];

   /**
    * Path appended to scheme, host and port to form the service URL in connect2.
    */
   private static final String kTunnelingServiceContext =
         "/em/transport/services/IsengardHttpTunnelingService";

   private static final String kContentType = "text/xml";

   private static final String kCharset = "UTF-8";
   
   /**
    * Each request envelope declares the same charset that StringRequestEntity uses to encode it,
    * so the XML prolog matches the bytes on the wire.
    */
   private static final String kConnectSOAPRequest = 
      "<?xml version=\"1.0\" encoding=\"" + kCharset + "\"?>" +
      "<soapenv:Envelope " +
      "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
         "<soapenv:Body>" +
            "<ns1:connect soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
            "xmlns:ns1=\"urn:isengard.dorratra.com\"/>" +
         "</soapenv:Body>" +
      "</soapenv:Envelope>";
   
   private static final String kDisconnectSOAPRequest = 
      "<?xml version=\"1.0\" encoding=\"" + kCharset + "\"?>" +
      "<soapenv:Envelope " +
      "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
         "<soapenv:Body>" +
            "<ns1:disconnect soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
            "xmlns:ns1=\"urn:isengard.dorratra.com\"/>" +
         "</soapenv:Body>" +
      "</soapenv:Envelope>";
   
   /**
    * Opening half of the transfer envelope; getTransferRequest places the Base64 payload between
    * this and kTransferSOAPRequestEnd.
    */
   private static final String kTransferSOAPRequestStart = 
      "<?xml version=\"1.0\" encoding=\"" + kCharset + "\"?>" +
      "<soapenv:Envelope " +
      "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
         "<soapenv:Body>" +
            "<ns1:transfer soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
            "xmlns:ns1=\"urn:isengard.dorratra.com\">" +
               "<in0 xsi:type=\"soapenc:base64Binary\" " + 
               "xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";   
   
   private static final String kTransferSOAPRequestEnd = 
               "</in0>" +
            "</ns1:transfer>" +
         "</soapenv:Body>" +
      "</soapenv:Envelope>";

   /**
    * Start and end halves with nothing between them, sent as-is when the payload is empty so no
    * encoding or copying is done.
    */
   private static final String kEmptyTransferSOAPRequest = 
      "<?xml version=\"1.0\" encoding=\"" + kCharset + "\"?>" +
      "<soapenv:Envelope " +
      "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
         "<soapenv:Body>" +
            "<ns1:transfer soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
            "xmlns:ns1=\"urn:isengard.dorratra.com\">" +
               "<in0 xsi:type=\"soapenc:base64Binary\" " + 
               "xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
               "</in0>" +
            "</ns1:transfer>" +
         "</soapenv:Body>" +
      "</soapenv:Envelope>";
   
   /**
    * The server's transfer reply is expected to match this prefix and kTransferSOAPResponseEnd
    * exactly, because transfer only measures their byte lengths and slices the body by them
    * without checking the content.
    */
   private static final String kTransferSOAPResponseStart = 
         "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
         "<soapenv:Envelope " +
         "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
         "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
         "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
            "<soapenv:Body>" +
               "<ns1:transferResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
               "xmlns:ns1=\"urn:isengard.dorratra.com\">" +
                  "<transferReturn xsi:type=\"soapenc:base64Binary\" " + 
                  "xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";   
   
   private static final String kTransferSOAPResponseEnd = 
                  "</transferReturn>" +
               "</ns1:transferResponse>" +
            "</soapenv:Body>" +
         "</soapenv:Envelope>";
   
   /**
    * Wrapper around a SOAP fault; getFaultMessageAsString strips it only when a response both
    * starts and ends with these exact strings.
    */
   private static final String kErrorSOAPResponseStart = 
         "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
         "<soapenv:Envelope " +
         "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
         "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
         "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
            "<soapenv:Body>" +
               "<soapenv:Fault>";   
   
   private static final String kErrorSOAPResponseEnd = 
               "</soapenv:Fault>" +
            "</soapenv:Body>" +
         "</soapenv:Envelope>";
   
   /**
    * Byte forms and lengths precomputed once in the static block so each transfer only copies
    * arrays instead of re-encoding the constant strings.
    */
   private static byte[] sTransferSOAPRequestStartBytes;
   private static byte[] sTransferSOAPRequestEndBytes;
   private static byte[] sEmptyTransferSOAPRequestBytes;
   private static int sTransferSOAPResponseStartNumBytes;
   private static int sTransferSOAPResponseEndNumBytes;
   /**
    * UTF-8 is one of the charsets every Java platform must support, so the catch is not expected
    * to run; the envelope text is all ASCII, so byte counts equal character counts.
    */
   static
   {
      try
      {
         sTransferSOAPRequestStartBytes = kTransferSOAPRequestStart.getBytes(kCharset); 
         sTransferSOAPRequestEndBytes = kTransferSOAPRequestEnd.getBytes(kCharset);
         sEmptyTransferSOAPRequestBytes = kEmptyTransferSOAPRequest.getBytes(kCharset);
         sTransferSOAPResponseStartNumBytes = kTransferSOAPResponseStart.getBytes(kCharset).length;
         sTransferSOAPResponseEndNumBytes = kTransferSOAPResponseEnd.getBytes(kCharset).length;
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalStateException("Charset " + kCharset + " is not supported.");
      }
   }

   /**
    * Non-null only after a successful connect2; transfer and disconnect check it to decide whether
    * to do anything.
    */
   private HttpClient fHttpClient;
   private HttpConnectionManager fConnManager;
   private ProxyConfiguration fProxyConfig;
   private String fTunnelingServiceAddress;
   /**
    * One POST method is built per connect2 and reused for the connect, every transfer and the
    * disconnect; each call swaps its request entity and releases the connection afterwards.
    */
   private PostMethod fMethod;
   /**
    * Scratch buffer reused by getResponse for every response body; it is reset after each read, so
    * it holds nothing between calls.
    */
   private NonSyncByteArrayOutputStream fOutStream;
   private final String fHostName;
   private final int fPort;
   private SSLContext fSSLContext;
   private String[] fCipherSuites;
   private IModuleFeedbackChannel fFeedback;

   /**
    * The four setters write into HttpClient's shared default parameters rather than this instance,
    * so they reach clients created later in the process; a size of zero or less throws
    * IllegalArgumentException before any connection is made.
    */
   public CommonsHttpTunnelingClient(String aHostName, int aPort, int socketSendBufferSize, int socketRecieveBufferSize,
         SSLContext aSSLContext, String[] aCipherSuites, IModuleFeedbackChannel aFeedback)
   {
      fHostName = aHostName;
      fPort = aPort;
      fSSLContext = aSSLContext;
      fCipherSuites = aCipherSuites;
      fFeedback = aFeedback;
      
      setSocketSendBufferSize(socketSendBufferSize);
      setSocketReceiveBufferSize(socketRecieveBufferSize);
      setUseKeepAliveConnections();
      setNoConnectRetries();
   }

   /**
    * Tries addresses in the order the resolver returns them: the first that connects ends the
    * call, and if all fail the last failure is rethrown. With fewer than two addresses, including
    * an empty array after a failed lookup, the host name is handed to connect2 unchanged so the
    * HTTP layer reports any failure.
    */
   public void connect()
      throws HTTPNotRunningException
   {
      InetAddress[] addresses = new InetAddress[0];
      try
      {
         addresses = InetAddress.getAllByName(fHostName);
      }
      catch(UnknownHostException e)
      {
         // just pass it along
      }
      
      if(addresses.length < 2)
      {
         connect2(fHostName);
      }
      else
      {
         HTTPNotRunningException thrownException = null;
         for(InetAddress address: addresses)
         {
            String ipAddress = address.getHostAddress();
            try
            {
               connect2(ipAddress);
               return;
            }
            catch(HTTPNotRunningException e)
            {
               // this connection failed, we'll try again.
               thrownException = e;
            }
         }
         throw thrownException;
      }
   }
   
   /**
    * Builds the URL, creates a fresh method, stream and connection manager, and posts the connect
    * envelope. Any failure, a non-200 reply included, is rethrown as HTTPNotRunningException, and
    * the finally block then clears fHttpClient so later transfers are skipped.
    */
   private void connect2(String hostName) 
      throws HTTPNotRunningException
   {
      // A bare IPv6 literal must be bracketed before it can be placed in the URL next to ":port".
      hostName = determineAndFormatIPv6HostAddress(hostName);
      
      if(fSSLContext == null)
      {
         fTunnelingServiceAddress = new StringBuffer()
            .append("http://")
            .append(hostName)
            .append(":")
            .append(fPort)
            .append(kTunnelingServiceContext)
            .toString();
      }
      else
      {
         // Registering under "https" replaces the process-wide handler for that scheme, so every
         // HttpClient that later opens an https URL uses this socket factory and port.
         ProtocolSocketFactory sf = new TrustingSSLProtocolSocketFactory(fSSLContext, fCipherSuites);
         Protocol authhttps = new Protocol("https", sf, fPort); 
         Protocol.registerProtocol("https", authhttps);
         fTunnelingServiceAddress = new StringBuffer()
            .append("https://")
            .append(hostName)
            .append(":")
            .append(fPort)
            .append(kTunnelingServiceContext)
            .toString();
      }
      boolean connected = false;
      fMethod = new PostMethod(fTunnelingServiceAddress);
      // The body is sent with chunked transfer encoding rather than a Content-Length header.
      fMethod.setContentChunked(true);
      fMethod.setRequestHeader("SOAPAction", "\"\"");
      
      fOutStream = new NonSyncByteArrayOutputStream();
      // SimpleHttpConnectionManager keeps one connection; releasing it after each call leaves it
      // open for the next call on the same client.
      fConnManager =  new SimpleHttpConnectionManager();
      try
      {
         HttpClient httpClient =  new HttpClient(fConnManager);

         enableProxyServerSupport(httpClient);  
         
         RequestEntity requestEntity = 
            new StringRequestEntity(kConnectSOAPRequest, kContentType, kCharset);
         fMethod.setRequestEntity(requestEntity);
         
         int status = httpClient.executeMethod(fMethod);
         // Assigned before the status check so the client is held as soon as the request ran; the
         // finally block clears it again when connected stays false.
         fHttpClient = httpClient;
         if(status != HttpStatus.SC_OK)
         {
            String faultMsg = getFaultMessageAsString(fMethod, kCharset);
            throw new RemoteException("Error when connecting to tunneling server: " + faultMsg);
         }
         connected = true;
      }
      catch(Exception e)
      {
         throw new HTTPNotRunningException("The HTTP Tunneling server cannot be reached at: "
               + fTunnelingServiceAddress + ": " + e);   
      }
      finally
      {
         // Runs on success as well as failure: the connection goes back to the manager, and it is
         // closed only when the connect did not succeed.
         fMethod.releaseConnection();
         if(!connected)
         {
            closeHttpConnection();
            fHttpClient = null;
         }
      }
   }
   
   /**
    * Looks the entry up and, if it is an IPv6 address, returns its name when one resolves or the
    * literal in brackets otherwise, for example "::1" becomes "[::1]". IPv4 addresses, and entries
    * that fail lookup, come back unchanged. Inet6Address is loaded through the address's own class
    * loader so the instanceof test uses the same class definition.
    */
   private String determineAndFormatIPv6HostAddress(String aHostEntry)
   {
      String retval = aHostEntry;
      try
      {
         InetAddress address = InetAddress.getByName(aHostEntry);
         ClassLoader loader = address.getClass().getClassLoader();
         
         Class inetAddrCls = Class.forName("java.net.Inet6Address", true, loader);
         if(inetAddrCls.isInstance(address))
         {
            String hostName = address.getHostName();
            String hostAddress = address.getHostAddress();
            if(hostName.equals(hostAddress))
            {
               retval = new StringBuffer().append("[").append(hostName).append("]").toString();
            }
            else
            {
               retval = hostName;
            }
         }
      }
      catch(ClassNotFoundException e)
      {
         // we'll just leave the host entry as you passed it in, since we won't be
         // able to determine the version without help.
      }
      catch(UnknownHostException e)
      {
         // leave the host entry unchanged
      }
      
      return retval;
   }
   
   /**
    * Stores the proxy settings before connecting so enableProxyServerSupport applies them to the
    * new client; they stay set for later calls to the no-argument connect.
    */
   public void connect(ProxyConfiguration aProxyConfig)
   throws HTTPNotRunningException
   {
      fProxyConfig = aProxyConfig;
      connect();
   }

   /**
    * Does nothing if connect never succeeded. The finally block closes the connection even when
    * the server replies with a fault, and that fault is then thrown as RemoteException.
    */
   public void disconnect()
      throws IOException
   {
      if(fHttpClient != null)
      {
         try
         {
            RequestEntity requestEntity = 
               new StringRequestEntity(kDisconnectSOAPRequest, kContentType, kCharset);
            fMethod.setRequestEntity(requestEntity);
            
            int status = fHttpClient.executeMethod(fMethod);
            if(status != HttpStatus.SC_OK)
            {
               String faultMsg = getFaultMessageAsString(fMethod, kCharset);
               throw new RemoteException("Error when disconnecting from tunneling server: " + faultMsg);
            }
         }
         finally
         {
            fMethod.releaseConnection();
            closeHttpConnection();
         }
      }
   }

   /**
    * Returns kEmptyArray when not connected. A non-200 reply throws RemoteException carrying the
    * fault text; the connection is released but stays open for the next transfer.
    */
   public byte[] transfer(byte[] aServerData)
      throws IOException
   {
      byte[] result = kEmptyArray;
      if(fHttpClient != null)
      {
         try
         {
            byte[] requestBytes = getTransferRequest(aServerData);
            RequestEntity requestEntity = new ByteArrayRequestEntity(requestBytes, kContentType);
            fMethod.setRequestEntity(requestEntity);

            int status = fHttpClient.executeMethod(fMethod);
            if(status != HttpStatus.SC_OK)
            {
               String faultMsg = getFaultMessageAsString(fMethod, kCharset);
               throw new RemoteException("Error when transfering data to/from tunneling server: " + faultMsg);
            }

            byte[] responseBytes = getResponse(fMethod);
            
            // The Base64 text is whatever lies between the expected prefix and suffix. For
            // example, a 3-byte payload echoed back as 4 Base64 characters gives a body of start +
            // 4 + end bytes, so transferedDataLength is 4, which decodes to 3 bytes.
            int transferedDataLength = responseBytes.length - sTransferSOAPResponseStartNumBytes -
               sTransferSOAPResponseEndNumBytes;
            // A reply equal to the bare wrapper has length 0 and yields the shared empty array
            // without calling the decoder.
            if(transferedDataLength == 0)
            {
               result = kEmptyArray;
            }
            else
            {
               byte[] transferedData = new byte[transferedDataLength];
               System.arraycopy(
                     responseBytes, sTransferSOAPResponseStartNumBytes, transferedData, 0, transferedDataLength);
               
               result = Base64.decodeBase64(transferedData);
            }
         }
         finally
         {
            fMethod.releaseConnection();
            // connection is maintained
         }
      }
      return result;
   }

   /**
    * Runs only when a proxy configuration was given. It sets the proxy host and port on this
    * client and, when authentication is required, registers credentials for that proxy host and
    * realm on any port (-1).
    */
   private void enableProxyServerSupport(HttpClient aHttpClient)
   {
      if(fProxyConfig != null)
      {
         Class authChallengeProcessorClass = com.dorratra.org.apache.commons.httpclient.auth.AuthChallengeProcessor.class;
         
         Logger logger = Logger.getLogger(authChallengeProcessorClass.getName());
         // Raises the auth challenge processor's logger level so only warnings and more severe
         // messages from it are logged.
         logger.setLevel(Level.WARNING);   

         aHttpClient.getHostConfiguration().setProxy(fProxyConfig.getHostName(), fProxyConfig.getPort());
         if(fProxyConfig.requiresAuthentication())
         {
            AuthScope authScope = new AuthScope(fProxyConfig.getHostName(), -1, fProxyConfig.getRealm());

            String userName = fProxyConfig.getUserName();

            Credentials creds;
            if (userName.indexOf("\\") == -1)
               creds = new UsernamePasswordCredentials(userName, fProxyConfig.getPassword());
            else
            {
               // The regex "\\\\" matches one literal backslash; only the first two fragments are
               // used.
               String[] userFrags = userName.split("\\\\");
               String hostName = "";
               try
               {
                  InetAddress addr = InetAddress.getLocalHost();
                  hostName = addr.getHostName();

                  // If we were unable to resolve a name, return the IP address as a String instead
                  if (hostName != null)
                  {
                     if (hostName.indexOf(".") != -1)
                     {
                        int hostIndex = hostName.lastIndexOf(".");
                        hostName = hostName.substring(hostIndex);
                     }
                  }

                  else
                     hostName = addr.getHostAddress();
               }
               catch (UnknownHostException ex)
               {
                  hostName = "";
               }

               creds = new NTCredentials(userFrags[1], fProxyConfig.getPassword(), hostName, userFrags[0]);
               fFeedback.verbose(sModule, "NTLM Proxy Credentials: Domain: " + userFrags[0] + ", Host:" +
                  hostName + ", User Name: " + userFrags[1]);
            }

            aHttpClient.getState().setProxyCredentials(authScope, creds);
         }
      }
   }   
   
   /**
    * Returns the empty envelope for a zero-length payload. Otherwise it Base64-encodes the payload
    * and joins start, data and end in one array; for example, a 3-byte payload encodes to 4 bytes,
    * so the array holds start length + 4 + end length bytes.
    */
   private byte[] getTransferRequest(byte[] aServerRequest)
   {
      byte[] requestBytes = (byte[])null;
      if(aServerRequest.length > 0)
      {
         byte[] encodedData = Base64.encodeBase64(aServerRequest);
         
         requestBytes = new byte[sTransferSOAPRequestStartBytes.length +
                                 encodedData.length +
                                 sTransferSOAPRequestEndBytes.length];
         System.arraycopy(sTransferSOAPRequestStartBytes, 0, requestBytes, 0, 
               sTransferSOAPRequestStartBytes.length);
         System.arraycopy(encodedData, 0, requestBytes, sTransferSOAPRequestStartBytes.length,
               encodedData.length);
         System.arraycopy(sTransferSOAPRequestEndBytes, 0, requestBytes, 
               sTransferSOAPRequestStartBytes.length + encodedData.length, sTransferSOAPRequestEndBytes.length);        
      }
      else
      {
         requestBytes = sEmptyTransferSOAPRequestBytes;
      }
      return requestBytes;
   }
   
   /**
    * Returns the fault body with the SOAP wrapper removed, or the whole response text when the
    * wrapper does not match exactly at both ends.
    */
   private String getFaultMessageAsString(HttpMethod aMethod, String aEncoding)
   throws UnsupportedEncodingException, IOException
   {
      String response = getResponseAsString(aMethod, aEncoding);
      if(!response.startsWith(kErrorSOAPResponseStart) || !response.endsWith(kErrorSOAPResponseEnd))
      {
         return response;
      }
      return response.substring(kErrorSOAPResponseStart.length(),
            response.length() - kErrorSOAPResponseEnd.length());
   }
   
   private String getResponseAsString(HttpMethod aMethod, String aEncoding)
      throws IOException, UnsupportedEncodingException
   {
      return new String(getResponse(aMethod), aEncoding);
   }
   
   /**
    * Reads the body in 4 KB chunks into the shared fOutStream and returns a copy of it. Resetting
    * in finally clears the buffer even when a read throws, so no data is carried into the next
    * response.
    */
   private byte[] getResponse(HttpMethod aMethod)
      throws IOException
   {
      InputStream inStream = aMethod.getResponseBodyAsStream();
      NonSyncByteArrayOutputStream outStream = fOutStream;
      byte[] responseBytes = (byte[])null;
      try
      {
         byte[] buffer = new byte[4096];
         int len = 0;
         // InputStream.read returns -1 at end of stream and 0 only for an empty buffer, so testing
         // for a value greater than zero stops the loop at end of stream.
         while((len = inStream.read(buffer)) > 0)
         {
            outStream.write(buffer, 0, len);
         }
         responseBytes = outStream.toByteArray();
      }
      finally
      {
         outStream.reset();
      }
      return responseBytes;
   }

   private void setUseKeepAliveConnections()
   {
      // Sets HTTP/1.1 as the default protocol version, under which connections stay open between
      // requests unless either side closes them.
      HttpParams params = DefaultHttpParams.getDefaultParams();
	  params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
   }
   
   private void setNoConnectRetries()
   {
      HttpParams params = DefaultHttpParams.getDefaultParams();
	  // A retry handler with count 0 and no retry of already-sent requests means a failed request
	  // is reported at once and not reissued.
	  params.setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
   }
   
   private void setSocketSendBufferSize(int size)
   {
      if (size <= 0) {
          throw new IllegalArgumentException("illegal socket send buffer size: " + size);
      }
      HttpParams params = DefaultHttpParams.getDefaultParams();
      params.setIntParameter("http.socket.sendbuffer", size);
   }
   
   private void setSocketReceiveBufferSize(int size)
   {
      if (size <= 0) {
          throw new IllegalArgumentException("illegal socket receive buffer size: " + size);
      }
      HttpParams params = DefaultHttpParams.getDefaultParams();
      params.setIntParameter("http.socket.receivebuffer", size);
   }
   
   private void logSocketBufferSizes()
   {
      System.out.println("HttpClient Tunneling Client Connecting:  " +
            "SO_SNDBUF=" + DefaultHttpParams.getDefaultParams()
               .getParameter("http.socket.sendbuffer") +
            ", SO_RCVBUF=" + DefaultHttpParams.getDefaultParams()
               .getParameter("http.socket.receivebuffer"));
   }
   
   /**
    * An idle timeout of 0 ms closes any idle connection, including the one just released by the
    * method.
    */
   private void closeHttpConnection()
   {
      // release all connections 
      fConnManager.closeIdleConnections(0);      
   }
}
