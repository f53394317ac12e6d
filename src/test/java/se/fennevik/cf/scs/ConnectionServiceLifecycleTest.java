/*
 * Runs CFConnectionService instances against an ExchangeStub started once for the class from a
 * data file, on plain and TLS ports it picks itself. Each service gets a recording proxy on its
 * service listener and private channel listener, which writes method names with channel ids and
 * integer arguments into a shared queue. Tests wait on that queue for the events a lifecycle step
 * should produce: storing state to disk and restoring it, clearing the cache directory, resetting
 * channel settings, loading a template file, following the server clock and delivering through the
 * Swing adapters. Every service made is tracked so its global channel is disconnected after each
 * test.
 */
package se.fennevik.cf.scs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultBoundedRangeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import exchange.stub.ExchangeData;
import exchange.stub.ExchangeStub;
import se.fennevik.cf.fms.service.ChannelConfig.Address;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.cf.scs.adaptors.PrivateCLSwingAdapter;
import se.fennevik.cf.scs.adaptors.PublicCLSwingAdapter;
import se.fennevik.cf.scs.adaptors.RequestCallbackSwingAdapter;
import se.fennevik.cf.util.IOUtil;
import se.fennevik.marketmodel.PrivateOrder;
import se.fennevik.marketmodel.Side;

/**
 * The connection service's lifecycle jobs against the exchange stand-in, started in-process on free ports.
 */
class ConnectionServiceLifecycleTest {

	/**
	 * Shared by all tests; its data file supplies each user's local and remote names and password,
	 * read by config.
	 */
	private static ExchangeStub exchange;

	@TempDir
	Path dir;
	/**
	 * Events of every service made in one test; JUnit makes a new instance per test, so the queue
	 * starts empty.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final List<CFConnectionService> services = new ArrayList<CFConnectionService>();

	@BeforeAll
	static void start() throws Exception {
		// The data file path is relative, so the tests rely on the working directory being the
		// project root.
		exchange = new ExchangeStub(ExchangeData.load(Paths.get("stubs/src/main/resources/exchange-stub.txt")), 0, 0);
	}

	@AfterAll
	static void stop() throws Exception {
		exchange.close();
	}

	@AfterEach
	void close() {
		// Only the global channel is disconnected, whatever state the test left each service in.
		services.forEach(s -> s.getGlobalChannel().disconnect());
	}

	/** A listener of the given types that queues "method channel-id|code", prefixed "edt " on the Swing event thread. */
	private static Object recorder(BlockingQueue<String> queue, Class<?>... types) {
		return Proxy.newProxyInstance(ConnectionServiceLifecycleTest.class.getClassLoader(), types, (proxy, m, args) -> {
			// Object methods are answered without recording: equals and hashCode go by identity,
			// so a listener list can hold several recorders apart.
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
			String e = m.getName();
			// args is null for a method without parameters; a Channel argument adds its id and an
			// Integer its value, while other arguments add nothing, so channelReady on the private
			// channel gives "channelReady prv".
			for (Object a : args == null ? new Object[0] : args)
				e += a instanceof Channel ? " " + ((Channel) a).getChannelID() : a instanceof Integer ? " " + a : "";
			// The edt prefix shows whether the call ran on the Swing event dispatch thread.
			queue.add((EventQueue.isDispatchThread() ? "edt " : "") + e);
			return null;
		});
	}

	/** Takes events until each of the wanted ones was seen; fails after 10 s without one. */
	private static List<String> await(BlockingQueue<String> queue, String... wanted) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		// Stops once every wanted event has been seen, in any order; extra events stay in the
		// returned list.
		while (!seen.containsAll(List.of(wanted))) {
			String e = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull(e, () -> List.of(wanted) + " after " + seen);
			seen.add(e);
		}
		return seen;
	}

	private Properties props(Path storage) {
		Properties p = new Properties();
		// A null storage leaves the directory key unset, so the service falls back to its default;
		// the logout-all interval is set to 1 for every service.
		if (storage != null)
			p.setProperty("scs.CFStorageDirectory", storage.toString());
		p.setProperty("scs.logoutAll.interval", "1");
		return p;
	}

	/** A config of a data file user on the given stand-in ports, through an SSL proxy if sslPort is not 0. */
	private static SCSChannelConfig config(String id, String user, int sslPort, int... ports) {
		List<Address> adr = new ArrayList<Address>();
		for (int port : ports)
			adr.add(new Address("localhost", port));
		// The data file's record for the user gives the local and remote names and the password,
		// and SSL is on exactly when sslPort is not 0.
		ExchangeData.Rec u = exchange.data.user(user);
		return new SCSChannelConfig(id, adr, u.get("local"), u.get("remote"), user, u.get("password"), false, sslPort != 0, sslPort);
	}

	private CFConnectionService service(Properties p, SCSChannelConfig prv, List<SCSChannelConfig> pub) {
		// The recorders are added right after creation, before any login, and the service is
		// tracked for the disconnect after the test.
		CFConnectionService s = new CFConnectionService(p, prv, pub);
		services.add(s);
		s.addServiceListener((ServiceListener) recorder(events, ServiceListener.class));
		s.getPrivateChannel().addChannelListener((ChannelListener) recorder(events, ChannelListener.class));
		return s;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void storedStateIsRestoredAndResumed() throws Exception {
		// Two users on the plain port: trader-a for the private channel and trader-b for the
		// public one.
		SCSChannelConfig prv = config("prv", "trader-a", 0, exchange.getPlainPort());
		List<SCSChannelConfig> pub = List.of(config("pub", "trader-b", 0, exchange.getPlainPort()));
		CFConnectionService s = service(props(dir), prv, pub);
		s.getGlobalChannel().requestLogin();
		await(events, "channelReady All");
		// One order is sent and confirmed, so the stored model has something to restore.
		s.getPrivateChannel().createRequester(order(), RequestType.NEW, (RequestCallback) recorder(events, RequestCallback.class)).send();
		await(events, "requestSuccessful");
		DefaultBoundedRangeModel progress = new DefaultBoundedRangeModel();
		// Storing while logged in throws and reports saveToDiskFailed; after logoutAllAndWait the
		// store succeeds and fills the progress model up to its maximum.
		assertThrows(IllegalStateException.class, () -> s.storeStateToDisk(progress));
		await(events, "saveToDiskFailed");
		assertTrue(s.logoutAllAndWait());
		assertTrue(s.storeStateToDisk(progress));
		await(events, "saveToDiskSucess");
		assertEquals(progress.getMaximum(), progress.getValue());
		// The store writes one file for each channel id and one model file.
		for (String f : List.of("channel-prv.bin", "channel-pub.bin", "model-trader.bin"))
			assertTrue(new File(dir.toFile(), f).isFile(), f);
		// The stored service is closed: a reset reports it.
		s.resetPublicSettings(pub);
		await(events, "fatalError");
		// A second service on the same directory and settings restores the model: the order on
		// instrument 1001 and the instrument itself are there before it logs in.
		CFConnectionService r = service(props(dir), prv, pub);
		// Reaches the TraderService through the private field tsc and that object's field
		// myTraderService.
		assertTrue(((TraderService) field(r, "tsc", "myTraderService")).isModelRestored());
		assertEquals("1001", r.getDataModel().getOrders().get(0).getOrderBookId());
		assertNotNull(r.getDataModel().getInstrument("1001"));
		r.getGlobalChannel().requestLogin();
		// The sessions resume: no reset, no snapshot.
		assertFalse(await(events, "channelReady prv", "loggedIn All").stream().anyMatch(e -> e.startsWith("modelCleared")));
	}

	@Test
	void storeIsRefusedAfterAFailedPublicSnapshot() throws Exception {
		// A market without segments: the segment snapshot of pub2 fails, that of pub succeeds.
		Path data = Files.writeString(dir.resolve("market.txt"), "user name=trader-b password=secret-b local=member-b remote=exchange\n");
		// The bare stub's data file has only the user trader-b and no market definitions, and pub2
		// logs in to it with that user.
		try (ExchangeStub bare = new ExchangeStub(ExchangeData.load(data), 0, 0)) {
			CFConnectionService s = service(props(dir.resolve("cache")), config("prv", "trader-a", 0, exchange.getPlainPort()),
					List.of(config("pub", "trader-b", 0, exchange.getPlainPort()), config("pub2", "trader-b", 0, bare.getPlainPort())));
			s.getGlobalChannel().requestLogin();
			await(events, "synchronizationFromServerFailed pub2", "channelReady All");
			assertTrue(s.logoutAllAndWait());
			// After a failed public snapshot the store returns false and reports saveToDiskFailed,
			// even though everything is logged out.
			assertFalse(s.storeStateToDisk(null));
			await(events, "saveToDiskFailed");
		}
	}

	@Test
	void clearCacheRemovesTheStorageDirectory() throws Exception {
		// No public channels, and only the private channel is logged in.
		CFConnectionService s = service(props(dir), config("prv", "trader-a", 0, exchange.getPlainPort()), List.of());
		s.getPrivateChannel().requestLogin();
		// The empty public aggregator is disconnected and does not hold the service back.
		await(events, "channelReady prv", "channelReady All");
		assertTrue(s.getGlobalChannel().isReady());
		// Clearing throws while logged in; after logout it removes the whole storage directory,
		// and any later store returns false.
		assertThrows(IllegalStateException.class, s::clearCache);
		assertTrue(s.logoutAllAndWait());
		assertTrue(s.clearCache());
		assertFalse(dir.toFile().exists());
		assertFalse(s.storeStateToDisk(null));
		// With the key unset the storage directory is the default one, in the working directory.
		File dflt = new File("CFCacheDirectory");
		// The finally removes the default directory even when an assertion fails first, so none is
		// left in the working directory.
		try {
			s = service(props(null), config("prv", "trader-a", 0, exchange.getPlainPort()), List.of());
			assertTrue(dflt.isDirectory());
			assertTrue(s.clearCache());
			assertFalse(dflt.exists());
		} finally {
			if (dflt.exists())
				IOUtil.deleteDirectory(dflt);
		}
	}

	@Test
	void resetSettingsMoveChannelsAndProxy() throws Exception {
		// Three ports found free and released: the old and the new SSL proxy port, and one with
		// nothing listening that the new config lists as its first exchange address.
		int oldPort = freePort(), newPort = freePort(), dead = freePort();
		// The private channel reaches the exchange's TLS port through an SSL proxy on oldPort.
		CFConnectionService s = service(props(dir), config("prv", "test-user", oldPort, exchange.getTlsPort()), List.of());
		s.resetPublicSettings(List.of());
		await(events, "publicSettingsChanged");
		// A private config with another channel id is refused.
		assertThrows(IllegalArgumentException.class, () -> s.resetPrivateSettings(config("other", "test-user", 0, exchange.getTlsPort())));
		s.getPrivateChannel().requestLogin();
		await(events, "channelReady prv");
		// While connected the reset logs out first.
		s.resetSettings(config("prv", "test-user", newPort, dead, exchange.getTlsPort()), List.of(config("pub", "trader-b", 0, exchange.getPlainPort())));
		await(events, "publicSettingsChanged", "privateSettingsChanged");
		assertTrue(s.isDisconnected());
		// After the reset nothing listens on the old proxy port any more.
		assertThrows(ConnectException.class, () -> new Socket("localhost", oldPort).close());
		s.getGlobalChannel().requestLogin();
		// Login succeeds although the first listed address is dead, and pub, added by the reset,
		// ends up connected.
		await(events, "channelReady prv", "loggedIn All");
		assertTrue(s.getChannel("pub").isConnected());
	}

	@Test
	void fastTemplateFileLoadsAndTheServiceLogsIn() throws Exception {
		Path file = dir.resolve("templates.xml");
		// A minimal template file with a Logon template of id 1 and a Heartbeat template of id 2.
		Files.writeString(file, "<templates><template name='Logon' id='1'/><template name='Heartbeat' id='2'/></templates>");
		Properties p = props(dir.resolve("cache"));
		p.setProperty("scs.fastTemplate", file.toString());
		CFConnectionService s = service(p, config("prv", "trader-a", 0, exchange.getPlainPort()), List.of());
		s.getPrivateChannel().requestLogin();
		await(events, "channelReady prv");
		// A template file that does not load: the service is made and a reset reports the error.
		p.setProperty("scs.fastTemplate", dir.resolve("missing.xml").toUri().toString());
		// The missing file is given as a file URI rather than a plain path.
		service(p, config("prv", "trader-a", 0, exchange.getPlainPort()), List.of()).resetPublicSettings(List.of());
		await(events, "fatalError");
	}

	@Test
	void serverTimeFollowsTheExchangeClock() throws Exception {
		CFConnectionService s = service(props(dir), config("prv", "trader-a", 0, exchange.getPlainPort()),
				List.of(config("pub", "trader-b", 0, exchange.getPlainPort())));
		// The clock is unset before any login, within 1 s of local time once the private channel
		// is ready, and unset again after logout.
		assertFalse(s.getServerTime().isInitialized());
		s.getPrivateChannel().requestLogin();
		// A public channel that was not logged in does not hold the service back.
		await(events, "channelReady prv", "channelReady All");
		assertTrue(s.getGlobalChannel().isReady());
		assertTrue(s.getServerTime().isInitialized());
		assertTrue(Math.abs(s.getServerTime().currentTime() - System.currentTimeMillis()) < 1000);
		assertTrue(s.logoutAllAndWait());
		assertFalse(s.getServerTime().isInitialized());
	}

	@Test
	void swingAdaptersDeliverOnTheEventThread() throws Exception {
		BlockingQueue<String> swing = new LinkedBlockingQueue<String>();
		CFConnectionService s = service(props(dir), config("prv", "trader-a", 0, exchange.getPlainPort()),
				List.of(config("pub", "trader-b", 0, exchange.getPlainPort())));
		// The adapters wrap recorders on their own queue, so each of their events shows whether it
		// was delivered on the Swing thread.
		s.getPublicChannel().addPublicChannelListener(new PublicCLSwingAdapter((PublicChannelListener) recorder(swing, PublicChannelListener.class)));
		s.getPrivateChannel().addPrivateChannelListener(new PrivateCLSwingAdapter((PrivateChannelListener) recorder(swing, PrivateChannelListener.class)));
		RequestCallback cb = new RequestCallbackSwingAdapter((RequestCallback) recorder(swing, RequestCallback.class));
		PrivateOrderWrap order = order();
		// Sent before login, so the callback reports the FAILED_TO_SEND code, which the recorder
		// writes as an integer argument.
		s.getPrivateChannel().createRequester(order, RequestType.NEW, cb).send();
		await(swing, "edt requestFailed " + RequestCallback.FAILED_TO_SEND);
		s.getGlobalChannel().requestLogin();
		// Each channel's snapshot shows up as modelCleared followed by instruments or orders, all
		// on the event thread.
		List<String> seen = await(swing, "edt modelCleared pub", "edt instrumentReceived pub", "edt modelCleared prv", "edt orderReceived prv");
		await(events, "channelReady prv");
		s.getPrivateChannel().createRequester(order, RequestType.NEW, cb).send();
		// Every collected Swing event, including any extra ones, must carry the edt prefix.
		seen.addAll(await(swing, "edt requestSent", "edt requestSuccessful"));
		assertTrue(seen.stream().allMatch(e -> e.startsWith("edt ")), seen::toString);
	}

	/** A buy order of 100 in instrument 1001. */
	private static PrivateOrderWrap order() {
		PrivateOrder o = new PrivateOrder("1001");
		o.setSide(Side.BUY);
		o.setOrderVolume(100);
		o.setPrice(1000000);
		return new PrivateOrderWrap(o);
	}

	/** The named fields in turn, each looked up in the classes of the object before. */
	private static Object field(Object o, String... names) throws Exception {
		// Each name is searched up the superclass chain of the current object's class, and that
		// field's value becomes the object for the next name; a name found in no class ends in a
		// NullPointerException once getSuperclass returns null.
		for (String name : names) {
			Class<?> c = o.getClass();
			while (!List.of(c.getDeclaredFields()).stream().anyMatch(f -> f.getName().equals(name)))
				c = c.getSuperclass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			o = f.get(o);
		}
		return o;
	}
}
