/*
 * Stand-in for an IIS server and a Sun-ONE web server, which cannot run here: their status pages for
 * the web server monitor and its discovery.
 */
package com.dorratra.stubs.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the two web servers the web server monitor polls that cannot run here: an IIS server
 * with its performance page (iisperfstats, "name=value" lines) and a Sun-ONE web server with its
 * ".perf" page. Each listens on 127.0.0.1, answers every path with its product's Server header
 * (the discovery matchers read it), serves its status page at its path and 404 elsewhere. The
 * figures on the pages are those of the requests this stand-in has served: counts, bytes, peaks and
 * times measured, so they change as requests are made.
 * <p>
 * Usage: <code>StatusPageServer [iisPort [sunOnePort]]</code>, by default 8091 and 8092.
 */
public class StatusPageServer implements HttpHandler {

	private final String fServerHeader;
	private final String fStatusPath;
	private long fRequests;
	private long fGetRequests;
	private long fNotFound;
	private long fBytesSent;
	private long fBytesReceived;
	private long fNanosTotal;
	private int fActive;
	private int fPeakActive;
	private final Set fPathsSeen = new HashSet();
	private long fRepeatedPaths;

	StatusPageServer(String serverHeader, String statusPath) {
		fServerHeader = serverHeader;
		fStatusPath = statusPath;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8091, new StatusPageServer("Microsoft-IIS/6.0", "/iisperfstats"));
		start(args.length > 1 ? Integer.parseInt(args[1]) : 8092, new StatusPageServer("Sun-ONE-Web-Server/6.1", "/.perf"));
	}

	private static void start(int port, StatusPageServer handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", handler);
		server.start();
		System.out.println(handler.fServerHeader + " stand-in listening on 127.0.0.1:" + port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		long start = System.nanoTime();
		String path = exchange.getRequestURI().getPath();
		String page;
		synchronized (this) {
			fRequests++;
			fActive++;
			fPeakActive = Math.max(fPeakActive, fActive);
			if (exchange.getRequestMethod().equals("GET"))
				fGetRequests++;
			if (!fPathsSeen.add(path))
				fRepeatedPaths++;
			fBytesReceived += requestSize(exchange);
			page = path.equals(fStatusPath) ? (fStatusPath.equals("/iisperfstats") ? iisPage(exchange) : perfPage()) : null;
			if (page == null)
				fNotFound++;
		}
		byte[] body = (page == null ? "Not found: " + path + "\n" : page).getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Server", fServerHeader);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
		synchronized (this) {
			fActive--;
			fBytesSent += body.length;
			fNanosTotal += System.nanoTime() - start;
		}
	}

	/** The bytes of the request line and headers, as sent. */
	private static long requestSize(HttpExchange exchange) {
		// An estimate, not the bytes read: 12 is two spaces, "HTTP/1.1" and CRLF, so every request
		// counts as HTTP/1.1; each header adds ": " and CRLF.
		long size = exchange.getRequestMethod().length() + exchange.getRequestURI().toString().length() + 12;
		for (Iterator i = exchange.getRequestHeaders().entrySet().iterator(); i.hasNext();) {
			Map.Entry header = (Map.Entry) i.next();
			for (Iterator v = ((List) header.getValue()).iterator(); v.hasNext();)
				size += ((String) header.getKey()).length() + 4 + ((String) v.next()).length();
		}
		return size + 2;
	}

	private String iisPage(HttpExchange exchange) {
		return "Query=" + exchange.getRequestURI() + "\n"
			+ "TotalBytesSent=" + fBytesSent + "\n"
			+ "TotalBytesReceived=" + fBytesReceived + "\n"
			+ "TotalGetRequests=" + fGetRequests + "\n"
			+ "TotalOtherRequestMethods=" + (fRequests - fGetRequests) + "\n"
			+ "TotalNotFoundErrors=" + fNotFound + "\n"
			+ "CurrentConnections=" + fActive + "\n"
			+ "MaximumConnections=" + fPeakActive + "\n"
			+ "URICacheHits=" + fRepeatedPaths + "\n"
			+ "URICacheMisses=" + fPathsSeen.size() + "\n";
	}

	private String perfPage() {
		long done = fRequests - fActive;
		// Queueing delay, keep-alive and work queue lines are fixed text here, where a Sun ONE
		// server measures them.
		return "ConnectionQueue:\n"
			+ "Current/Peak/Limit Queue Length            " + (fActive - 1) + "/" + (fPeakActive - 1) + "/1024\n"
			+ "Total Connections Queued                   " + fRequests + "\n"
			+ "Average Queueing Delay                     0.00 milliseconds\n"
			+ "KeepAliveCount                             0/256\n"
			+ "KeepAliveHits                              0\n"
			+ "Active Sessions                            " + fActive + "\n"
			+ "Total Sessions Created                     " + fRequests + "/1024\n"
			+ "CacheEntries                               " + fPathsSeen.size() + "/1024\n"
			+ "Hit Ratio                                  " + fRepeatedPaths + "/" + fRequests + " (" + String.format("%.2f", 100.0 * fRepeatedPaths / fRequests) + "%)\n"
			+ "Idle/Peak/Limit                            " + (50 - fActive) + "/" + fPeakActive + "/50\n"
			+ "Work Queue Length/Peak/Limit               0/0/1024\n"
			+ "Total number of requests: " + fRequests + "\n"
			+ "Request processing time: " + String.format("%.4f", done == 0 ? 0.0 : fNanosTotal / 1e9 / done) + " seconds\n";
	}
}
