/*
 * Starts an HttpRequestServer on a port found free, sends it raw request lines over sockets and
 * compares the whole reply text. Replies use bare newline line ends and Connection: close, so each
 * request reads until the server closes the socket. A listener is chosen by listensTo and answered
 * through inform with the parsed resource and query parameters. An unmatched request gets 501, a
 * POST or a request line without a version gets 405, and a listener that throws gets its
 * connection closed with no reply.
 */
package se.fennevik.cf.http;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpRequestServerTest {

	/**
	 * Sends the request line, a Host header and the blank line, then reads until the server
	 * closes; the 5 s read timeout fails the test if it never does.
	 */
	private static String request(int port, String requestLine) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write((requestLine + "\r\nHost: localhost\r\n\r\n").getBytes(US_ASCII));
			return new String(s.getInputStream().readAllBytes(), US_ASCII);
		}
	}

	/**
	 * Binds port 0 to learn a free port and closes it again for the server to bind.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Test
	void getRequestsAreDispatchedToListeners() throws IOException {
		int port = freePort();
		HttpRequestServer server = new HttpRequestServer(port);
		// A one-slot array lets the anonymous listener hand its last parsed parameters back to the
		// test.
		@SuppressWarnings("unchecked")
		Map<String, String>[] params = new Map[1];
		HttpRequestListener hello = new HttpRequestListener() {
			public HttpServerResponse inform(HttpHeaderParser.HttpInfo reqData) {
				params[0] = reqData.params;
				HttpServerResponse response = new HttpServerResponse(HttpServerResponse.OK_RESPONSE_CODE, "OK", ("hi " + reqData.params.get("name")).getBytes(US_ASCII));
				response.setContentType("text/plain");
				return response;
			}

			public HttpServerResponse inform() {
				return null;
			}

			public boolean listensTo(HttpHeaderParser.HttpInfo reqData) {
				return reqData != null && reqData.resource.equals("/hello");
			}
		};
		assertTrue(server.registerListener(hello));
		server.start();
		try {
			// name=a%20b decodes to "a b", a key without '=' maps to an empty string and k=v=w
			// keeps only v; the body "hi a b" is 6 bytes, hence Content-Length 6.
			assertEquals("HTTP/1.1 200 OK\nContent-Type: text/plain\nContent-Length: 6\nConnection: close\n\nhi a b",
					request(port, "GET /hello?name=a%20b&x&k=v=w HTTP/1.1"));
			assertEquals(Map.of("name", "a b", "x", "", "k", "v"), params[0]);

			// malformed percent sequences are kept as they are
			assertTrue(request(port, "GET /hello?name=%41%4 HTTP/1.1").endsWith("\n\nhi A%4"));
			// With no query string the parameters map is empty, so get returns null and the body
			// reads "hi null"; an HTTP/1.0 request line is accepted.
			assertTrue(request(port, "GET /hello HTTP/1.0").endsWith("\n\nhi null"));
			assertEquals(Map.of(), params[0]);

			String notImplemented = "HTTP/1.1 501 Not Implemented\nConnection: close\n\n";
			assertEquals(notImplemented, request(port, "GET /other?name=a HTTP/1.1"));
			String notAllowed = "HTTP/1.1 405 Method Not Allowed\nConnection: close\n\n";
			assertEquals(notAllowed, request(port, "POST /hello HTTP/1.1"));
			assertEquals(notAllowed, request(port, "GET /hello"));

			// Unregister returns true only for a registered listener; afterwards /hello is
			// unmatched and gets 501.
			assertTrue(server.unregisterListener(hello));
			assertFalse(server.unregisterListener(hello));
			assertEquals(notImplemented, request(port, "GET /hello?name=a HTTP/1.1"));
		} finally {
			server.stop();
		}
	}

	@Test
	void aSilentClientOrAFailingListenerDoesNotStopServing() throws IOException {
		int port = freePort();
		HttpRequestServer server = new HttpRequestServer(port);
		server.registerListener(new HttpRequestListener() {
			public HttpServerResponse inform(HttpHeaderParser.HttpInfo reqData) {
				if (reqData.resource.equals("/fail"))
					throw new IllegalStateException("listener failed");
				return new HttpServerResponse(HttpServerResponse.OK_RESPONSE_CODE, "OK", "ok".getBytes(US_ASCII));
			}

			public HttpServerResponse inform() {
				return null;
			}

			public boolean listensTo(HttpHeaderParser.HttpInfo reqData) {
				return reqData != null;
			}
		});
		server.start();
		// The silent client connects and sends nothing, and stays open until the end of the test.
		try (Socket silent = new Socket("127.0.0.1", port)) {
			// served once the silent client's read times out
			assertTrue(request(port, "GET /ok HTTP/1.1").endsWith("\n\nok"));
			// the failed request's connection is closed, and the next one served
			assertEquals("", request(port, "GET /fail HTTP/1.1"));
			assertTrue(request(port, "GET /ok HTTP/1.1").endsWith("\n\nok"));
		} finally {
			server.stop();
		}
	}
}
