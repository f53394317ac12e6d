/*
 * Runs the RADIUS authenticator against a TinyRadius server on a free loopback port, checking the
 * accept, reject and failure outcomes. Each login hands its outcome to a listener, which puts a
 * text into a blocking queue, and the test waits up to five seconds for it. A second test points
 * the authenticator at a port with no server and measures that it gives up only after its retries.
 */
package se.fennevik.util.security.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

class RadiusAuthenticatorTest {

	/** Knows alice/wonderland under the secret s3cret, accepts bob blindly; a reject carries a Reply-Message. */
	static class Server extends RadiusServer {
		@Override public String getSharedSecret(InetSocketAddress client) { return "s3cret"; }
		@Override public String getUserPassword(String user) { return "alice".equals(user) ? "wonderland" : null; }
		@Override public RadiusPacket accessRequestReceived(AccessRequest request, InetSocketAddress client) throws RadiusException {
			if ("bob".equals(request.getUserName())) {
				return new RadiusPacket(RadiusPacket.ACCESS_ACCEPT, request.getPacketIdentifier());
			}
			// The library's own handling checks the password against getUserPassword.
			RadiusPacket reply = super.accessRequestReceived(request, client);
			if (reply.getPacketType() == RadiusPacket.ACCESS_REJECT) {
				reply.addAttribute("Reply-Message", "Bad credentials");
			}
			return reply;
		}
	}

	/**
	 * Filled by the listener and drained by login(), one entry per attempt.
	 */
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	private final ReplyListener listener = new ReplyListener() {
		@Override public void accepted(byte msgId) { replies.add("accepted"); }
		@Override public void rejected(byte msgId, String replyMessage) { replies.add("rejected: " + replyMessage); }
		@Override public void failed(byte msgId, String cause) { replies.add("failed: " + cause); }
	};

	private static int freePort() throws SocketException {
		// Binding port 0 and closing again yields a port that was free a moment earlier.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	private String login(int port, String secret, String user, String pass, int timeout) throws Exception {
		// Each call builds a new authenticator with the given timeout and a count of 2. If no
		// callback arrives within 5 s, poll returns null and the equality checks fail.
		new RadiusAuthenticator("127.0.0.1", port, secret, listener, timeout, 2).login(user, pass);
		return replies.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void papLoginAgainstServer() throws Exception {
		Server server = new Server();
		server.setListenAddress(InetAddress.getLoopbackAddress());
		server.setAuthPort(freePort());
		// Starts only the authentication listener, not accounting.
		server.start(true, false);
		int port = server.getAuthPort();
		try {
			assertEquals("accepted", login(port, "s3cret", "alice", "wonderland", 2000));
			// A wrong password, and a wrong shared secret that garbles the hidden password, both
			// come back as rejects carrying the server's message.
			assertEquals("rejected: Bad credentials", login(port, "s3cret", "alice", "rabbit", 2000));
			assertEquals("rejected: Bad credentials", login(port, "other", "alice", "wonderland", 2000));
			// an Accept whose response authenticator was made with another secret is no accept
			assertEquals("accepted", login(port, "s3cret", "bob", "any", 2000));
			// With the wrong secret, the blind accept fails the authenticator check and is
			// reported as a reject without message text.
			assertEquals("rejected: No reply message found", login(port, "other", "bob", "any", 2000));
		} finally {
			server.stop();
		}
	}

	@Test
	void noServerFailsAfterRetries() throws Exception {
		long t0 = System.nanoTime();
		// Nothing listens on the port, so each attempt times out after 200 ms, and two attempts
		// take at least 400 ms.
		assertEquals("failed: No valid reply.", login(freePort(), "s3cret", "alice", "wonderland", 200));
		assertTrue(System.nanoTime() - t0 >= 400_000_000L);
	}
}
