/*
 * Drives a TraderService through login and logout of one private channel against a single
 * ExchangeStub that all tests of the class share. trader() builds a service whose channel listener
 * turns each call into a string in a queue. expect() then takes those strings in order, waiting up
 * to ten seconds for each, so assertions follow the order in which the service reports events.
 * Every service a test makes is kept in a list, so the after-each step disconnects and closes it
 * even when an assertion fails.
 */
package exchange.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.fennevik.cf.fms.common.ConnectionState;
import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.ChannelListener;
import se.fennevik.cf.fms.service.TraderService;

/**
 * The trader side logs in and out of the exchange stand-in, started in-process on free ports.
 */
class ExchangeSessionTest {

	private static final String CH = "prv";
	/**
	 * Created once in start before all tests and closed in stop after all of them, so both tests
	 * talk to the same exchange.
	 */
	private static ExchangeStub exchange;

	@TempDir
	Path dir;
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty queue; entries look
	 * like "connected true" or "disconnected LOGOUT_COMPLETE".
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * A test that closes a service itself removes it from this list first, so the after-each step
	 * does not close it again.
	 */
	private final List<TraderService> services = new ArrayList<TraderService>();

	@BeforeAll
	static void start() throws Exception {
		exchange = new ExchangeStub(ExchangeData.load(Paths.get("stubs/src/main/resources/exchange-stub.txt")), 0, 0);
	}

	@AfterAll
	static void stop() throws Exception {
		exchange.close();
	}

	@AfterEach
	void close() {
		// Every service is disconnected before any of them is closed.
		services.forEach(TraderService::disconnect);
		services.forEach(TraderService::close);
	}

	/** A trader service on the test's storage directory with one private channel, its events queued. */
	private TraderService trader(String user, String password, int... ports) throws Exception {
		TraderService ts = new TraderService("exchange-stub-test", null, true, dir.toFile(), null, null);
		services.add(ts);
		List<ChannelConfig.Address> adr = new ArrayList<ChannelConfig.Address>();
		for (int port : ports)
			adr.add(new ChannelConfig.Address("127.0.0.1", port));
		// The channel's local and remote ids are read from this user's record in the exchange
		// data, so they match the user name passed along.
		ExchangeData.Rec u = exchange.data.user(user);
		ts.setPrivateChannels(List.of(new ChannelConfig(CH, adr, u.get("local"), u.get("remote"), user, password, false)));
		ts.addChannelListener(CH, new ChannelListener() {
			public void connected(String channel, boolean sessionStateLost) {
				events.add("connected " + sessionStateLost);
			}

			public void disconnected(String channel, DisconnectReason reason) {
				events.add("disconnected " + reason);
			}

			public void modelClearedOn(String channel) {
				events.add("modelCleared");
			}
		});
		return ts;
	}

	private void expect(String... expected) throws InterruptedException {
		// Each expected string must be the next event queued. A poll that times out returns null,
		// which fails assertEquals instead of blocking the test.
		for (String e : expected)
			assertEquals(e, events.poll(10, TimeUnit.SECONDS));
	}

	private void logout(TraderService ts) throws Exception {
		ts.logout(CH);
		expect("disconnected " + DisconnectReason.LOGOUT_COMPLETE);
		assertEquals(ConnectionState.OFFLINE, ts.getConnectionStates().get(CH));
		// The engine's disconnect event follows the logout; a login before it would be set OFFLINE.
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void logsInWithResetAndResumesThenOut() throws Exception {
		TraderService ts = trader("trader-a", "secret-a", exchange.getPlainPort());
		// A login with reset: modelCleared must come before connected, and connected reports
		// sessionStateLost as true.
		ts.login(CH, null, true);
		expect("modelCleared", "connected true");
		assertEquals(ConnectionState.ONLINE, ts.getConnectionStates().get(CH));
		logout(ts);
		// A login without reset resumes the session, so no modelCleared is queued and connected
		// reports false.
		ts.login(CH, null, false);
		expect("connected false");
		assertEquals(ConnectionState.ONLINE, ts.getConnectionStates().get(CH));
		logout(ts);
	}

	@Test
	void wrongPasswordAndNoListenerFail() throws Exception {
		int dead;
		// Binds a free port and closes the socket at once, so nothing listens there afterwards and
		// a connect to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		trader("trader-a", "wrong", exchange.getPlainPort()).login(CH, null, true);
		expect("disconnected " + DisconnectReason.INVALID_AUTHENTICATION);
		// remove(0) takes the failed trader out of the list before closing it, so the next trader
		// is again the only entry.
		services.remove(0).close();
		// Both addresses are the dead port, so every attempt is refused and the channel reports
		// CONNECTION_REFUSED.
		trader("trader-a", "secret-a", dead, dead).login(CH, null, true);
		expect("disconnected " + DisconnectReason.CONNECTION_REFUSED);
		services.remove(0).close();
		TraderService ts = trader("trader-b", "secret-b", dead, exchange.getPlainPort());
		ts.login(CH, null, true);
		// The retry on the second address logs on with reset.
		expect("modelCleared", "connected true");
	}
}
