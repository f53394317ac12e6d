/*
 * Serves HTTP connections one at a time on a single background thread. Each accepted socket gets a
 * read timeout and is parsed by HttpHeaderParser. The first registered listener whose listensTo
 * accepts the parsed data builds the response, a not-found listener answers otherwise, and the
 * response is sent before the socket is closed. stop sets the quit flag and closes the server
 * socket, which makes a blocked accept throw so the loop can see the flag and end.
 */
package se.fennevik.cf.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.http.listeners.NotFoundHttpRequestListener;
import se.fennevik.cf.http.listeners.NullHttpRequestListener;

/**
 * Responds to HTTP GET requests.
 */

public class HttpRequestServer {

	private static final Logger log = LoggerFactory.getLogger(HttpRequestServer.class.getName());
	
	private static final HttpRequestListener NULL_DATA_LISTENER = new NullHttpRequestListener();
	private static final HttpRequestListener NOT_FOUND_LISTENER = new NotFoundHttpRequestListener();

	// a client that sends nothing for this long is dropped, so it cannot hold up the others
	private static final int READ_TIMEOUT = 2000; // in ms
	
	private HttpHeaderParser headerParser = new HttpHeaderParser();
	
	/**
	 * HashSet iteration has no fixed order, so when several listeners accept the same request,
	 * which one answers is unspecified; adding the same listener twice returns false.
	 */
	private Set<HttpRequestListener> serverListeners = new HashSet<>();
	/**
	 * Volatile so the serving thread sees the value written by stop from another thread.
	 */
	private volatile boolean quit;
	private ServerSocket ss;

	public HttpRequestServer(int port) throws IOException {
		ss = new ServerSocket(port);
		ss.setReuseAddress(true);
		addDefaultListeners();
	}

	/**
	 * Starts the HTTP listener thread
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException {
		quit = false;
		new Thread(() -> {
			serveRequests();
		}).start();
	}

	public void stop() {
		quit = true;
		try {
			// Closing the socket is what releases a thread blocked in accept; setting quit alone
			// would leave it waiting for the next client.
			ss.close();
		} catch (IOException e) {
		}
	}

	private void serveRequests() {
		while (!quit) {
			Socket s = null;
			try {
				log.debug("Accepting request on " + ss.getLocalPort());		
				s = ss.accept();
				// Reads slower than READ_TIMEOUT throw a SocketTimeoutException, an IOException,
				// which the catch below turns into a dropped request.
				s.setSoTimeout(READ_TIMEOUT);
	
				HttpHeaderParser.HttpInfo data = headerParser.parseRequestHeader(s);
	
				// data is null when no GET line appears before the first empty line, and listeners
				// are then asked with null.
				HttpServerResponse resp = notifyAll(data);
	
				resp.send(s);
				s.close();
			} catch (IOException | RuntimeException e) {
				// I/O errors and listener errors on a single request should not stop this server
				log.debug("Serve request aborted: " + e);				
				if (s != null) {
					try {
						s.close();
					} catch (IOException ce) {
					}
				}
			}
		}
	}

	public boolean registerListener(HttpRequestListener listener) {
		return serverListeners.add(listener);
	}

	public boolean unregisterListener(HttpRequestListener listener) {
		return serverListeners.remove(listener);
	}

	private void addDefaultListeners() {
		// Only this listener is registered at construction; all others come through
		// registerListener.
		registerListener(NULL_DATA_LISTENER);
	}

	private HttpServerResponse notifyAll(HttpHeaderParser.HttpInfo reqData) {
		for(HttpRequestListener httpRequestListener : serverListeners) {
			if (httpRequestListener.listensTo(reqData)) {
				return httpRequestListener.inform(reqData);
			}
		}
		// Reached when no registered listener accepts the data, including when the set is empty.
		return NOT_FOUND_LISTENER.inform(reqData);
	}

}
