// The exchange stand-in: the program, its plain and TLS ports, its users' sessions, handlers and standard-input commands.
package exchange.stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fix.messages.StandardHeader;

/**
 * The exchange stand-in: {@code ExchangeStub <plainPort> <tlsPort> <dataFile>} listens on the
 * loopback address, on a plain port and a TLS port (key and certificate from
 * {@code exchange-stub.jks} on the class path), and serves each connection with a {@link Conn}.
 * Lines typed on standard input go to the handlers' {@link Handler#command}. Tests start it
 * in-process with port 0 and read the ports bound.
 */
public final class ExchangeStub implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(ExchangeStub.class.getName());
	private static final String KEYSTORE = "/exchange-stub.jks";
	private static final char[] KEYSTORE_PASSWORD = "CHANGEME".toCharArray();

	public final ExchangeData data;
	/** The handlers of application messages and commands, asked in this order. */
	final List<Handler> handlers = List.of(new PublicHandler(), new PrivateHandler());
	private final Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final ServerSocket plain;
	private final ServerSocket tls;

	public ExchangeStub(ExchangeData data, int plainPort, int tlsPort) throws IOException, GeneralSecurityException {
		this.data = data;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		plain = new ServerSocket(plainPort, 50, loopback);
		tls = sslContext().getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
		accept(plain);
		accept(tls);
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = ExchangeStub.class.getResourceAsStream(KEYSTORE)) {
			if (in == null)
				throw new IOException("No " + KEYSTORE + " on the class path");
			ks.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void accept(ServerSocket server) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Conn c = new Conn(this, s);
					conns.add(c);
					Thread ct = new Thread(c, "Exchange stand-in connection " + s.getRemoteSocketAddress());
					ct.setDaemon(true);
					ct.start();
				} catch (IOException e) {
					if (!server.isClosed())
						log.warn("Accept failed: {}", e.toString());
				}
			}
		}, "Exchange stand-in port " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	public int getPlainPort() {
		return plain.getLocalPort();
	}

	public int getTlsPort() {
		return tls.getLocalPort();
	}

	/** The session kept for a user name, or null if the user never logged on. */
	public UserSession session(String user) {
		return sessions.get(user);
	}

	UserSession session(ExchangeData.Rec user) {
		return sessions.computeIfAbsent(user.get("name"), n -> new UserSession(user));
	}

	void closed(Conn c) {
		conns.remove(c);
	}

	/**
	 * Sends an unsolicited message to a user's logged-on connection.
	 *
	 * @return false if the user is not logged on
	 */
	public boolean push(String user, StandardHeader msg) {
		UserSession s = sessions.get(user);
		Conn c = s == null ? null : s.getConn();
		if (c == null)
			return false;
		c.send(msg);
		return true;
	}

	/**
	 * Runs a command line: the first handler that takes it.
	 *
	 * @return false if no handler took it
	 */
	public boolean command(String line) {
		String[] words = line.trim().split("\\s+");
		for (Handler h : handlers)
			if (h.command(this, words))
				return true;
		return false;
	}

	@Override
	public void close() throws IOException {
		plain.close();
		tls.close();
		for (Conn c : conns)
			c.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: ExchangeStub <plainPort> <tlsPort> <dataFile>");
			System.exit(2);
		}
		ExchangeStub ex = new ExchangeStub(ExchangeData.load(Paths.get(args[2])), Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("Exchange stand-in: plain port " + ex.getPlainPort() + ", TLS port " + ex.getTlsPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.isBlank() && !ex.command(line))
				log.warn("Unknown command: {}", line);
		Thread.currentThread().join();
	}
}
