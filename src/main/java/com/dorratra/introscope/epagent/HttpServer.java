/*
 * A small HTTP/1.0 listener that lets clients report metric values through a URL query string.
 * start runs the accept loop in run on a new thread; each accepted socket is counted and handed to
 * the agent's pool as an HttpServerConnection. A connection reads one request header of at most
 * 1024 bytes, extracts metricType, metricName and metricValue, and records the value through
 * EPAgent.findOrCreateMetric. The reply is a bare status line: 200 on success, 400 otherwise. stop
 * clears fRunning and closes the socket, which unblocks accept and ends the loop.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.IntAverageDataRecorder;
import com.dorratra.introscope.epagent.api.IntCounterDataRecorder;
import com.dorratra.introscope.epagent.api.PerIntervalCounterDataRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

class HttpServer implements Runnable {
	private ServerSocket fServerSocket;
	/**
	 * Becomes true only when run starts; stop sets it back to false so that the exception from a
	 * closed accept is not logged as an error.
	 */
	private boolean fRunning = false;
	
	private IntCounterDataRecorder fHitsTotal;
	private PerIntervalCounterDataRecorder fHitsPerInterval;
	private IntAverageDataRecorder fResponseTime;
	private IntCounterDataRecorder fConcurrentConnections;
	
	/**
	 * The port is bound here, so a port already in use fails construction with an IOException
	 * before any metric is registered.
	 */
	HttpServer(int port) throws IOException, IllegalConfigurationException {
		fServerSocket = new ServerSocket(port);
		
                try {
		    fHitsTotal  = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|HTTP Server:Hits Total");
		    fHitsPerInterval = DataRecorderFactory.createPerIntervalCounterDataRecorder("EPAgent|HTTP Server:Hits Per Interval");
		    fResponseTime = DataRecorderFactory.createIntAverageDataRecorder("EPAgent|HTTP Server:Response Time (ms)");
		    fConcurrentConnections = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|HTTP Server:Concurrency");
                } catch(IllegalMetricNameException x) {
                    throw new IllegalConfigurationException(x);
                }
	}
	
	void start() {
		new Thread(this).start();
	}
	
	void stop() {
		fRunning = false;
		try {
			fServerSocket.close();
		} catch(IOException x) {
                        String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("error_closing_socket_1P", "HTTP Server");
                        EPAgent.GetFeedback().error(EPAgent.kModule, s);
		}
	}
	
	public void run() {
		fRunning = true;
		while(fRunning && !fServerSocket.isClosed()) {
			try {
				Socket s = fServerSocket.accept();
				
				EPAgent.GetFeedback().debug("HTTP server got connection from : " + s.toString());

				fHitsTotal.add(1);
				fHitsPerInterval.recordIncident();
				// The concurrency counter is raised here and lowered on a pool thread, so both
				// sides lock on the counter itself.
				synchronized(fConcurrentConnections) {
					fConcurrentConnections.add(1);
				}
				
				EPAgent.GetInstance().executeInPool(new HttpServerConnection(s));
			} catch (Throwable t) {
				// Once stop has closed the socket, accept throws; that is expected, so errors are
				// only logged while the server is still meant to be running.
				if(fRunning) {
					String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("server_error_1P", "HTTP Server");
					EPAgent.GetFeedback().error(EPAgent.kModule, s, t);
				}
			}
		}
	}
	
	private class HttpServerConnection implements Runnable {
		private Socket fClient;
		private InputStream fInput;
		private byte [] fRequestBuffer;
		private String fRequestString;
		private String fMetricType;
		private String fMetricName;
		private String fMetricValue;
		/**
		 * Stays 200 unless processRequest replaces it with one of the 400 replies.
		 */
		private String fResponse = "HTTP/1.0 200 OK\r\n\r\n";
		
		HttpServerConnection(Socket s) {
			fClient = s;
			fRequestBuffer = new byte[1024];
		}
		
		public void run() {
			String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("processing_connection_2P", "HTTP Server", fClient.toString());
                        EPAgent.GetFeedback().info(s);
			
			long startTime = System.currentTimeMillis();
			// The finally block ensures the response time is recorded and the concurrency count is
			// lowered even if processRequest throws.
			try {
				processRequest();
			} finally {
				fResponseTime.recordDataPoint((int) (System.currentTimeMillis() - startTime));
				synchronized(fConcurrentConnections) {
					fConcurrentConnections.subtract(1);
				}
			}
		}
		
		private void processRequest() {
			try {
				fInput = fClient.getInputStream();
				readRequest();
				parseRequest();
				
				// A BadMetricException or IllegalValueException becomes 400 Bad Metric; any other
				// failure, including the BadRequestExceptions from reading and parsing, becomes
				// 400 Bad Request.
				EPAgent.GetInstance().findOrCreateMetric(fMetricName, fMetricType).recordValue(fMetricValue);
			} catch(BadMetricException t) {
				fResponse = "HTTP/1.0 400 Bad Metric\r\n\r\n";
			} catch(IllegalValueException t) {
				fResponse = "HTTP/1.0 400 Bad Metric\r\n\r\n";
			} catch(Throwable t) {
				fResponse = "HTTP/1.0 400 Bad Request\r\n\r\n";
			}
			// A reply is written in every case, after the outcome has been chosen above.
			finishResponse();
		}
				
		/**
		 * Reads until the bytes read so far end with CRLF CRLF. Filling all 1024 bytes without
		 * that ending throws BadRequestException. If the stream ends first, fRequestString stays
		 * null, and parseRequest then fails, which is reported as Bad Request.
		 */
		private void readRequest() throws BadRequestException, IOException {
			int offset = 0;
			int remaining = fRequestBuffer.length;
			int length;
			while((length = fInput.read(fRequestBuffer, offset, remaining)) > 0) {
				offset += length;
				remaining -= length;
				// the request header ends with an empty line
				if(offset >= 4
						&& fRequestBuffer[offset - 4] == '\r'
						&& fRequestBuffer[offset - 3] == '\n'
						&& fRequestBuffer[offset - 2] == '\r'
						&& fRequestBuffer[offset - 1] == '\n') {
					fRequestString = new String(fRequestBuffer, 0, offset);
					return;
				} else if(0 == remaining) {
					throw new BadRequestException();
				}
			}
		}
		
		private void parseRequest() throws BadRequestException, BadMetricException {
			// For "GET /?metricType=T&metricName=A:B&metricValue=3 HTTP/1.0", the URL runs from
			// the first space up to the second, and the query string is everything after '?'.
			int start = fRequestString.indexOf(' ');
			if(-1 == start) {
				throw new BadRequestException();
			}
			int end = fRequestString.indexOf(' ', start + 1);
			if(-1 == end) {
				throw new BadRequestException();
			}
			String url = fRequestString.substring(start, end);
			
			start = url.indexOf('?');
			if(-1 == start) {
				throw new BadRequestException();
			}
			String queryString = url.substring(start + 1);
			StringTokenizer st = new StringTokenizer(queryString, "&");
			// Exactly three &-separated parameters are accepted; two or four give Bad Request.
			if(3 != st.countTokens()) {
				throw new BadRequestException();
			}
			String metricType = null;
			String metricName = null;
			String metricValue = null;
			
			while(st.hasMoreTokens()) {
				String p = st.nextToken();
				try {
					// Each pair is decoded only after the split on '&', so an encoded %26 inside a
					// value stays part of that value.
					p = URLDecoder.decode(p);
				} catch(Exception e) {
					throw new BadRequestException();
				}
				start = p.indexOf('=');
				if(-1 == start) {
					throw new BadRequestException();
				}
				String name = p.substring(0, start);
				String value = p.substring(start + 1);
				
				// Names are matched ignoring case. A repeated name overwrites the earlier value:
				// for example, metricName given twice with no metricValue still passes the count
				// of three but leaves metricValue null, which gives Bad Metric.
				if(name.equalsIgnoreCase("metricType")) {
					metricType = value;
				} else if(name.equalsIgnoreCase("metricName")) {
					metricName = value;
				} else if(name.equalsIgnoreCase("metricValue")) {
					metricValue = value;
				} else {
					throw new BadRequestException();
				}
			}
			
			if(null == metricType || null == metricName || null == metricValue) {
				throw new BadMetricException();
			}
			
			fMetricType = metricType;
			fMetricName = metricName;
			fMetricValue = metricValue;
		}
		
		/**
		 * The output stream is closed and then the socket; the finally block closes the socket
		 * again whether or not writing failed, and IO errors are only printed.
		 */
		void finishResponse() {
			try {
				OutputStream o = fClient.getOutputStream();
				o.write(fResponse.getBytes());
				o.flush();
				o.close();
				fClient.close();
			} catch(IOException e) {
			    e.printStackTrace();
			} finally {
				try {
					fClient.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * These exceptions carry no data; processRequest only uses them to choose a 400 reply.
	 */
	private class BadRequestException extends Exception {
                private static final long serialVersionUID = -6932880148559445160L;
	}
	
	private class BadMetricException extends Exception {
                private static final long serialVersionUID = -133007574414356923L;
	}
}
