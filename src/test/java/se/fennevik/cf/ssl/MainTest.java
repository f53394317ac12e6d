/*
 * Runs Main as a child JVM with the test's class path and checks the lines it prints to stdout.
 * Each forwarding test starts an echo server on a free loopback port, serving TLS from a JKS key
 * store or plain TCP. It points Main's remote host and port at that server and its bind port at
 * another free port. A client then connects through Main and expects its bytes echoed, plus the
 * Connected and Disconnected lines. The refusal tests expect Main to close the client without a
 * Connected line and to print a Proxy Error line. Started processes and server sockets are
 * collected so stop can end them after each test.
 */
package se.fennevik.cf.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main as its own process, as the README starts it, against echo ends on loopback.
 */
class MainTest {

	/**
	 * The same password opens the bundled key store, the one keytool makes, and their keys; all
	 * three uses must agree.
	 */
	private static final String PASSWORD = "CHANGEME";
	private final List<Process> processes = new ArrayList<Process>();
	private final List<Closeable> servers = new ArrayList<Closeable>();

	@AfterEach
	void stop() throws IOException {
		// Main is killed rather than asked to stop. Closing the servers makes any accept still
		// waiting throw, which ends its echo thread.
		processes.forEach(Process::destroyForcibly);
		for(Closeable c : servers)
			c.close();
	}

	@Test
	void forwardsOverTlsToTheCertifiedEnd() throws Exception {
		// No -useSSL option is given, and the test expects TLS with a handshake line against the
		// bundled certificate, which names localhost.
		List<String> out = forward(echo(keyStore(getClass().getResourceAsStream("/exchange-stub.jks"))), "-remoteHost", "localhost");
		await(out, "SSL Handshake OK");
	}

	@Test
	void forwardsPlain() throws Exception {
		// With -useSSL false the bytes must still come back, and no handshake line is printed.
		List<String> out = forward(echo(null), "-remoteHost", "127.0.0.1", "-useSSL", "false");
		assertFalse(out.stream().anyMatch(l -> l.startsWith("SSL Handshake")));
	}

	@Test
	void closesTheClientWhenTheRemoteEndCannotBeReached() throws Exception {
		// freePort closes its socket before returning, so nothing listens on that port and Main's
		// connection to it fails.
		refused(freePort());
	}

	@Test
	void refusesAServerNotCertifiedByTheBundledCa(@TempDir Path dir) throws Exception {
		Path self = dir.resolve("self.jks");
		// keytool from the running JDK makes a self-signed key for CN=localhost. The host name
		// matches, so the refusal comes down to who issued the certificate.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "self", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "JKS", "-keystore", self.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Exit code 0 means the key store file exists before it is read.
		assertEquals(0, keytool.waitFor());
		List<String> out = refused(echo(keyStore(Files.newInputStream(self))));
		assertFalse(out.stream().anyMatch(l -> l.startsWith("SSL Handshake")));
	}

	@Test
	void refusesTheCertifiedEndUnderANameNotInItsCertificate() throws Exception {
		// 127.0.0.2 is loopback too, but the certificate names only localhost, test-host-01.example and 127.0.0.1
		List<String> out = refused("127.0.0.2", echo(keyStore(getClass().getResourceAsStream("/exchange-stub.jks")), InetAddress.getByName("127.0.0.2")));
		assertFalse(out.stream().anyMatch(l -> l.startsWith("SSL Handshake")));
	}

	@Test
	void printsUsageWithoutRemoteHostAndVersionOnRequest() throws Exception {
		// Only -bindPort is given, so Main must exit with 1 and print usage without ever starting
		// to listen.
		Process p = main("-bindPort", String.valueOf(freePort()));
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		List<String> out = lines(p);
		assertEquals(1, p.exitValue());
		assertTrue(out.contains("Usage: SSLProxy [option]"), out.toString());
		assertFalse(out.stream().anyMatch(l -> l.contains("listen") || l.startsWith("Proxy")), out.toString());

		p = main("-version");
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// The expected text is read from the same resource bundle, so the test does not depend on
		// the version value.
		assertTrue(lines(p).contains(ResourceBundle.getBundle("se.fennevik.cf.ssl.bundle").getString("versionstring")));
	}

	/** Starts Main to the remote port, sends bytes through it, and checks they come back and the connection events. */
	private List<String> forward(int remotePort, String... options) throws Exception {
		int bindPort = freePort();
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.addAll(Arrays.asList("-remotePort", String.valueOf(remotePort), "-bindPort", String.valueOf(bindPort)));
		// Reading starts at once, so lines collect while the await below polls.
		List<String> out = lines(main(args.toArray(new String[0])));
		await(out, "Proxy Started");
		try(Socket client = new Socket("127.0.0.1", bindPort)) {
			// A 5-second read timeout makes a stalled proxy fail the read instead of hanging the
			// test.
			client.setSoTimeout(5000);
			client.getOutputStream().write("ping".getBytes());
			// readNBytes blocks until all four bytes are back or the stream ends.
			assertArrayEquals("ping".getBytes(), client.getInputStream().readNBytes(4));
			await(out, "Connected ");
		}
		// Disconnected is expected only after try-with-resources has closed the client.
		await(out, "Disconnected ");
		return out;
	}

	private List<String> refused(int remotePort) throws Exception {
		return refused("localhost", remotePort);
	}

	/** Starts Main with SSL to the remote end and checks that a client is closed and the error told. */
	private List<String> refused(String remoteHost, int remotePort) throws Exception {
		int bindPort = freePort();
		// No -useSSL option, so Main goes to the remote end with TLS, as in
		// forwardsOverTlsToTheCertifiedEnd.
		List<String> out = lines(main("-remoteHost", remoteHost, "-remotePort", String.valueOf(remotePort), "-bindPort", String.valueOf(bindPort)));
		await(out, "Proxy Started");
		try(Socket client = new Socket("127.0.0.1", bindPort)) {
			client.setSoTimeout(5000);
			// -1 is end of stream: Main closed the client without passing any data. A read that
			// waits past 5 seconds throws instead and fails the test.
			assertEquals(-1, client.getInputStream().read());
		}
		await(out, "Proxy Error ");
		assertFalse(out.stream().anyMatch(l -> l.startsWith("Connected ")));
		return out;
	}

	/**
	 * Starts the java binary from the running JDK on the test's own class path. stderr is
	 * discarded, so only stdout is checked. Each process is recorded for stop.
	 */
	private Process main(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		processes.add(p);
		return p;
	}

	/** The process's stdout lines, filled as they come. */
	private static List<String> lines(Process p) throws InterruptedException {
		// A copy-on-write list, because the reader thread adds lines while the test thread streams
		// over them.
		List<String> lines = new CopyOnWriteArrayList<String>();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(lines::add));
		// A daemon, so a process that never closes stdout cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// For a process that has already exited, waits up to 5 seconds for the reader, so all of
		// its output is in the list before the caller checks it.
		if(!p.isAlive())
			reader.join(5000);
		return lines;
	}

	private static void await(List<String> lines, String prefix) throws InterruptedException {
		// Polls every 50 ms for up to 10 seconds for a line starting with prefix. On timeout it
		// fails with every line read so far.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if(lines.stream().anyMatch(l -> l.startsWith(prefix)))
				return;
		}
		fail("No line " + prefix + " in " + lines);
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket is closed again before the
		// port is handed on.
		try(ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static KeyStore keyStore(InputStream in) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// try(in) closes the caller's stream once the store has loaded.
		try(in) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	private int echo(KeyStore ks) throws Exception {
		return echo(ks, InetAddress.getLoopbackAddress());
	}

	/** An echo end on the address, serving TLS with the key in ks, or plain when ks is null. */
	private int echo(KeyStore ks, InetAddress address) throws Exception {
		ServerSocket ss;
		// Backlog of 5 on the given address. The TLS branch gets its key managers from ks and
		// passes null trust managers and random source to SSLContext.init.
		if(ks == null) {
			ss = new ServerSocket(0, 5, address);
		} else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			ss = ctx.getServerSocketFactory().createServerSocket(0, 5, address);
		}
		servers.add(ss);
		// Accepts exactly one connection and echoes it until the client closes. A failed TLS
		// handshake shows up as an IOException on the first read and ends the thread.
		Thread t = new Thread(() -> {
			try(Socket s = ss.accept()) {
				s.getInputStream().transferTo(s.getOutputStream());
			} catch(IOException e) {
				// the client went away or the handshake failed
			}
		});
		t.setDaemon(true);
		t.start();
		// This port is what Main receives as -remotePort.
		return ss.getLocalPort();
	}
}
