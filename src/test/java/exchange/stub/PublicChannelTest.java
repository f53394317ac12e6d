/*
 * Checks how a CFConnectionService's public channel fills and updates the DataModel and notifies
 * listeners, against a new ExchangeStub per test whose command() and push() make the exchange send
 * updates. Nearly every listener is a dynamic proxy from listener(), which writes each call as a
 * string to one shared queue and can run an action tied to that exact string, so a test can act
 * from inside a callback. await() reads the queue up to a given event and returns what came before
 * it, which tests inspect for snapshot contents. until() polls model state that raises no listener
 * event. Each test ends by logging all channels out, storing state and closing the exchange.
 */
package exchange.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.DefaultBoundedRangeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.InstrumentSearchCriteria;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PublicUpdateListener;
import se.fennevik.cf.fms.service.QuoteKey;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.cf.scs.CFConnectionService;
import se.fennevik.cf.scs.ChannelListener;
import se.fennevik.cf.scs.DataModel;
import se.fennevik.cf.scs.EventUnicaster;
import se.fennevik.cf.scs.PrivateChannelListener;
import se.fennevik.cf.scs.PublicChannelListener;
import se.fennevik.cf.scs.SCSChannelConfig;
import se.fennevik.cf.scs.ServiceListener;
import se.fennevik.cf.scs.UnicastSegmentListener;
import se.fennevik.cf.scs.WrapType;
import se.fennevik.cf.scs.impl.Connector;
import se.fennevik.cf.scs.impl.EventUnicasterImpl;
import se.fennevik.fix.messages.CorporateActionReport;
import se.fennevik.fix.messages.SecurityStatus;
import se.fennevik.fix.messages.TradingSessionStatus;
import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;
import se.fennevik.fix.messages.enumeration.TradSesStatus;
import se.fennevik.marketmodel.MktSegmKey;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.SecurityIdSource;
import se.fennevik.marketmodel.TradingPhase;

/**
 * The public channel's jobs through the connection service, against the exchange stand-in
 * (in-process on free ports, a new one per test) and its public update commands.
 */
class PublicChannelTest {

	private static final String PUB = "pub";
	/**
	 * Every proxy answers getSegmentID with this key.
	 */
	private static final MktSegmKey LARGE_CAP = new MktSegmKey("XSTB", "EQ-LC");

	@TempDir
	Path dir;
	/**
	 * Replaced by start before each test, so updates from one test never reach another.
	 */
	private ExchangeStub exchange;
	private CFConnectionService service;
	/**
	 * All proxies write to this one queue, so events of different listeners interleave in the
	 * order they were called.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/** The listeners the unicaster holds weakly. */
	private final List<Object> held = new ArrayList<Object>();
	/** Run once, by the listener, when it queues the event named. */
	private final Map<String, Runnable> actions = new ConcurrentHashMap<String, Runnable>();

	@BeforeEach
	void start() throws Exception {
		exchange = new ExchangeStub(ExchangeData.load(Paths.get("stubs/src/main/resources/exchange-stub.txt")), 0, 0);
		// With one password only the channel pub exists; the last test builds its own service with
		// two.
		service = service("secret-m");
		// One proxy with an empty tag serves as both channel and public channel listener, so its
		// events carry no prefix, e.g. "channelReady".
		Object l = listener("", ChannelListener.class, PublicChannelListener.class);
		service.getPublicChannel().addChannelListener((ChannelListener) l);
		service.getPublicChannel().addPublicChannelListener((PublicChannelListener) l);
	}

	@AfterEach
	void stop() throws Exception {
		// All channels are logged out and awaited before state is stored and the exchange closed.
		// storeStateToDisk is given a fresh DefaultBoundedRangeModel.
		service.logoutAllAndWait();
		service.storeStateToDisk(new DefaultBoundedRangeModel());
		exchange.close();
	}

	/** A service with the private channel and the public channel pub; with a second password, also a public channel pub2 of the same user. */
	private CFConnectionService service(String... publicPasswords) {
		Properties p = new Properties();
		// The storage directory is the test's temporary directory, so no stored state passes from
		// one test to the next.
		p.setProperty("scs.CFStorageDirectory", dir.toString());
		p.setProperty("scs.logoutAll.interval", "1");
		List<ChannelConfig.Address> adr = List.of(new ChannelConfig.Address("127.0.0.1", exchange.getPlainPort()));
		List<SCSChannelConfig> pub = new ArrayList<SCSChannelConfig>();
		for (String password : publicPasswords)
			pub.add(new SCSChannelConfig(pub.isEmpty() ? PUB : PUB + "2", adr, "member-a-md", "exchange", "market-a", password, false, false, 0));
		return new CFConnectionService(p, new SCSChannelConfig("prv", adr, "member-a", "exchange", "trader-a", "secret-a", false, false, 0), pub);
	}

	/** A listener that queues each call as "tag method args", naming wraps by their ids; with the tag "parent ", also the strings. */
	private Object listener(String tag, Class<?>... types) {
		Object l = Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, m, args) -> {
			// A proxy routes only equals, hashCode and toString of Object to its handler. equals
			// compares identity, hashCode uses the identity hash, and toString returns the tag,
			// and none of these is queued.
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : tag;
			// getSegmentID is answered with LARGE_CAP and is not queued.
			if (m.getName().equals("getSegmentID"))
				return LARGE_CAP;
			StringBuilder b = new StringBuilder(tag + m.getName());
			// Only some arguments are written: segment and instrument wraps by their ids, enum and
			// MarketModelWrap-typed parameters by toString, and strings only for the tag "parent
			// ". A null wrap shows as null, and other arguments leave no trace. For example,
			// instrumentReceived(MODIFY, wrap of 1003, SINGLE_RECEIVE) gives "instrumentReceived
			// MODIFY 1003 SINGLE_RECEIVE".
			for (int i = 0; i < m.getParameterCount(); i++) {
				Object a = args[i];
				if (a instanceof SegmentWrap)
					b.append(' ').append(((SegmentWrap) a).getSegmentId());
				else if (a instanceof InstrumentWrap)
					b.append(' ').append(((InstrumentWrap) a).getId());
				else if (m.getParameterTypes()[i].isEnum() || MarketModelWrap.class.isAssignableFrom(m.getParameterTypes()[i])
						|| tag.equals("parent ") && a instanceof String)
					b.append(' ').append(a);
			}
			// The event is queued before its action runs, so await still sees it when the action
			// throws.
			events.add(b.toString());
			// remove makes each action run at most once, on the first event that matches its
			// string exactly.
			Runnable action = actions.remove(b.toString());
			if (action != null)
				action.run();
			return null;
		});
		// A proxy given only to the unicaster would otherwise be reachable only weakly and could
		// be collected mid-test.
		held.add(l);
		return l;
	}

	/** Takes events until the given one; returns those taken before it. */
	private List<String> await(String event) throws InterruptedException {
		List<String> before = new ArrayList<String>();
		// Every event other than the awaited one is added to before. A poll that times out yields
		// null, which fails with the awaited name and the events seen so far.
		for (String e; !event.equals(e = events.poll(10, TimeUnit.SECONDS)); before.add(e))
			assertNotNull(e, event + " after " + before);
		return before;
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms and fails after ten seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	/** Logs the public channel in and waits for its snapshot; returns the events before channelReady. */
	private List<String> login() throws InterruptedException {
		service.getPublicChannel().requestLogin();
		return await("channelReady");
	}

	private void command(String line) {
		// If the exchange returns false for the command, the test fails with the command line as
		// its message.
		assertTrue(exchange.command(line), line);
	}

	@Test
	void publicLoginSnapshotsTheMarket() throws Exception {
		List<String> snapshot = login();
		// containsAll ignores order and extra events. Each entry lists the arguments in the
		// listener method's order, with null where the wrap was null.
		assertTrue(snapshot.containsAll(List.of("segmentReceived ADD EQ SNAPSHOT_ONE_IN_LIST", "segmentReceived ADD EQ-LC SNAPSHOT_LAST",
				"instrumentReceived ADD null SNAPSHOT_LAST", "segmentReceived MODIFY EQ SNAPSHOT_ONE_IN_LIST",
				"segmentReceived MODIFY EQ-LC SNAPSHOT_LAST", "instrumentReceived MODIFY 1001 SNAPSHOT_ONE_IN_LIST",
				"instrumentReceived MODIFY 1002 SNAPSHOT_ONE_IN_LIST", "instrumentReceived MODIFY 1003 SNAPSHOT_LAST",
				"synchronizationFromServerSucess")), snapshot::toString);
		DataModel model = service.getDataModel();
		assertEquals(2, model.getSegments().size());
		List<MktSegmKey> top = new ArrayList<MktSegmKey>();
		// Only EQ is a top segment. EQ-LC is its child, sorted after instrument 1001.
		model.sortedTopSegmentKeys(top);
		assertEquals(List.of(new MktSegmKey("XSTB", "EQ")), top);
		List<MarketModelWrap> children = new ArrayList<MarketModelWrap>();
		model.sortedChildrenForSegment(children, new MktSegmKey("XSTB", "EQ"));
		assertEquals(List.of(model.getInstrument("1001"), model.getSegment(LARGE_CAP)), children);
		assertEquals(TradingPhase.OPEN, model.getSegment(LARGE_CAP).getTradingSessionStatus());
		// Two instruments lie in EQ-LC and 1001 lies under EQ, which matches the MODIFY events for
		// 1001 to 1003 above.
		assertEquals(2, model.getInstruments("EQ-LC", "XSTB").size());
		assertEquals(TradingPhase.HALTED, model.getInstrument("1003").getSecurityState());
		InstrumentSearchCriteria criteria = new InstrumentSearchCriteria();
		criteria.setSearchText("gam");
		// A search on symbol prefix with "gam" must match only 1003.
		criteria.setSearchBySymbolStarts(true);
		assertEquals(List.of(model.getInstrument("1003")), model.getInstrumentsBySearchCriteria(criteria).getInstrumentsStartsWithText());
		assertEquals("1002", model.getInstrumentByISIN("SE0000000028").getId());
		// Nothing in the connection service asks for corporate actions: the trader service's sender does.
		TraderService ts = ((Connector) service.getGlobalChannel()).getTraderService();
		ts.getPublicMessageSender().createCorporateActionSnapshotRequest().send(PUB);
		// The response raises no event these listeners write, so the model is polled until the
		// action is stored.
		until(() -> model.getCorporateActions(SecurityIdSource.ISIN, "SE0000000028").size() == 1);
		assertEquals(25000, model.getCorporateActions(SecurityIdSource.ISIN, "SE0000000028").get(0).getDividend());
	}

	@Test
	void pushedUpdatesReachListenersAndModel() throws Exception {
		login();
		DataModel model = service.getDataModel();
		// Each command makes the exchange push one update. Each model check follows the listener
		// event for that update.
		command("status XSTB EQ-LC Halted");
		await("segmentReceived MODIFY EQ-LC SINGLE_RECEIVE");
		assertEquals(TradingPhase.HALTED, model.getSegment(LARGE_CAP).getTradingSessionStatus());
		command("instrument add SecurityID=1004 Symbol=DELTA ISIN=SE0000000044 MarketID=XSTB MarketSegmentID=EQ Currency=SEK");
		await("instrumentReceived ADD 1004 SINGLE_RECEIVE");
		assertEquals("1004", model.getInstrumentByISIN("SE0000000044").getId());
		// A move: DELETE under the old segment, then ADD under the new one.
		service.getPublicChannel().addPublicChannelListener((PublicChannelListener) listener("parent ", PublicChannelListener.class));
		command("instrument change SecurityID=1001 MarketSegmentID=EQ-LC");
		await("instrumentReceived DELETE 1001 SINGLE_RECEIVE");
		await("instrumentReceived ADD 1001 SINGLE_RECEIVE");
		// Only the "parent " listener writes string arguments, so its event ends with EQ-LC, the
		// segment 1001 moved into.
		await("parent instrumentReceived ADD 1001 SINGLE_RECEIVE EQ-LC");
		// 1004 went into EQ, so the three here are the two from the snapshot plus 1001.
		assertEquals(3, model.getInstruments("EQ-LC", "XSTB").size());
		command("status 1003 ReadyToTrade");
		await("instrumentReceived MODIFY 1003 SINGLE_RECEIVE");
		assertEquals(TradingPhase.OPEN, model.getInstrument("1003").getSecurityState());
		command("instrument remove 1002");
		await("instrumentReceived DELETE 1002 SINGLE_RECEIVE");
		assertNull(model.getInstrument("1002"));
		// This update raises no event the listeners write, so the model is polled until one action
		// is stored.
		command("corpaction CorpActionID=CA2 SecurityID=1003 Description=Split");
		until(() -> model.getCorporateActions(SecurityIdSource.ISIN, "SE0000000036").size() == 1);
	}

	@Test
	void unicasterListenersHearUpdatesAndSnapshotEnds() throws Exception {
		EventUnicaster unicaster = service.getEventUnicaster();
		// A listener that fails on the first end of snapshot does not keep it from the next one.
		unicaster.addSegmentListener((UnicastSegmentListener) listener("failing ", UnicastSegmentListener.class));
		// The exception escapes the proxy into the unicaster, after the event has been queued.
		actions.put("failing segmentAdded null SNAPSHOT_LAST", () -> {
			throw new IllegalStateException("failing listener");
		});
		unicaster.addSegmentListener((UnicastSegmentListener) listener("seg ", UnicastSegmentListener.class));
		List<String> snapshot = login();
		assertTrue(snapshot.containsAll(List.of("seg segmentAdded null SNAPSHOT_LAST", "seg instrumentAdded null SNAPSHOT_LAST",
				"seg instrumentModified 1002 SNAPSHOT_ONE_IN_LIST")), snapshot::toString);
		// The action was removed on its first match, so the failing listener throws only once, and
		// seg hears both ends of the segment snapshot.
		assertEquals(2, Collections.frequency(snapshot, "seg segmentAdded null SNAPSHOT_LAST"), snapshot::toString);
		// A listener added twice removes itself on its first event: the segment listener still hears it.
		Object once = listener("once ", PublicChannelListener.class);
		// The listener removes itself for instrument 1003 from inside its own first callback.
		actions.put("once instrumentReceived MODIFY 1003 SINGLE_RECEIVE",
				() -> ((EventUnicasterImpl) unicaster).removeListener(WrapType.INSTRUMENT, "1003", (EventListener) once));
		unicaster.addPublicListener(service.getDataModel().getInstrument("1003"), (PublicChannelListener) once);
		unicaster.addPublicListener(service.getDataModel().getInstrument("1003"), (PublicChannelListener) once);
		command("status 1003 ReadyToTrade");
		await("seg instrumentModified 1003 SINGLE_RECEIVE");
		// obj is registered only on 1002, so it hears that instrument's status change and its
		// deletion, but not the move of 1001.
		unicaster.addPublicListener(service.getDataModel().getInstrument("1002"), (PublicChannelListener) listener("obj ", PublicChannelListener.class));
		command("status 1002 TradingHalt");
		await("obj instrumentReceived MODIFY 1002 SINGLE_RECEIVE");
		await("seg instrumentModified 1002 SINGLE_RECEIVE");
		command("instrument change SecurityID=1001 MarketSegmentID=EQ-LC");
		await("seg instrumentAdded 1001 SINGLE_RECEIVE");
		command("instrument remove 1002");
		await("obj instrumentReceived DELETE 1002 SINGLE_RECEIVE");
		await("seg instrumentRemoved 1002 SINGLE_RECEIVE");
		// A new snapshot: the exchange lost the session, so the next login is made with reset.
		assertTrue(service.logoutAllAndWait());
		// The pause lets the engine's disconnect event, which follows the logout, pass before the
		// next login.
		Thread.sleep(300);
		exchange.session("market-a").reset();
		snapshot = login();
		assertTrue(snapshot.containsAll(List.of("obj instrumentReceived ADD null SNAPSHOT_LAST", "seg instrumentAdded null SNAPSHOT_LAST")),
				snapshot::toString);
		// Quote listeners hear the private model clear and the end of the quote snapshot.
		unicaster.addPrivateListener(new PrivateQuoteWrap(new QuoteKey("Q1"), new PrivateQuote("1001")),
				(PrivateChannelListener) listener("quote ", PrivateChannelListener.class));
		service.getPrivateChannel().requestLogin();
		// modelCleared must be among the events before the end of the quote snapshot, so the clear
		// comes first.
		assertTrue(await("quote quoteReceived ADD null SNAPSHOT_LAST").contains("quote modelCleared"));
	}

	@Test
	void snapshotCutByALostConnectionIsNotHeardAgain() throws Exception {
		TraderService ts = ((Connector) service.getGlobalChannel()).getTraderService();
		PublicUpdateListener cut = (PublicUpdateListener) listener("cut ", PublicUpdateListener.class);
		// On the first segment it moves behind the snapshot's own listener; on the last, just after
		// the segment status request was made, the connection is dropped.
		actions.put("cut gotMarketSegmentSnapshotResponse EQ", () -> {
			ts.removePublicUpdateListener(PUB, cut);
			ts.addPublicUpdateListener(PUB, cut);
		});
		// disconnect runs during the call for the last segment, which cuts the snapshot short; the
		// empty-tag listener then hears it as CLIENTSIDE_FORCE.
		actions.put("cut gotMarketSegmentSnapshotResponse EQ-LC", ts::disconnect);
		ts.addPublicUpdateListener(PUB, cut);
		service.getPublicChannel().requestLogin();
		await("disconnected CLIENTSIDE_FORCE");
		exchange.session("market-a").reset();
		List<String> snapshot = login();
		// Only events after the disconnect are counted. Exactly one instrument snapshot end means
		// the cut snapshot did not also finish during the new login.
		assertEquals(1, Collections.frequency(snapshot, "instrumentReceived ADD null SNAPSHOT_LAST"), snapshot::toString);
	}

	@Test
	void globalLoginLogsInPublicAndPrivate() throws Exception {
		assertTrue(service.isDisconnected());
		assertFalse(service.isSomeConnected());
		// The order is prv, then Public (the channel getPublicChannel returns), then each public
		// channel, then All.
		assertEquals(List.of("prv", "Public", PUB, "All"), new ArrayList<String>(service.getAllChannelIDs()));
		assertSame(service.getPublicChannel(), service.getChannel("Public"));
		assertSame(service.getGlobalChannel(), service.getChannel("All"));
		service.getGlobalChannel().requestLogin();
		// The global login reaches both the public and the private channel; no single event marks
		// both as ready, so readiness is polled.
		until(() -> service.getChannel(PUB).isReady() && service.getChannel("prv").isReady());
		assertTrue(service.isSomeConnected());
		assertFalse(service.isDisconnected());
		// The exchange holds a connection for both the trader user and the market user.
		assertNotNull(exchange.session("trader-a").getConn());
		assertNotNull(exchange.session("market-a").getConn());
		assertTrue(service.logoutAllAndWait());
		assertTrue(service.isDisconnected());
		assertFalse(service.isSomeConnected());
	}

	@Test
	void unknownObjectsAndRejectsLeaveTheModel() throws Exception {
		login();
		DataModel model = service.getDataModel();
		// Statuses of a segment and an instrument the client does not know are dropped.
		TradingSessionStatus segment = new TradingSessionStatus();
		segment.setMarketID("XSTB");
		segment.setMarketSegmentID("EQ-SC");
		segment.setTradSesStatus(TradSesStatus.Halted);
		SecurityStatus instrument = new SecurityStatus();
		instrument.setSecurityID("1009");
		instrument.setSecurityTradingStatus(SecurityTradingStatus.TradingHalt);
		// push returns true for each message. Both messages name a segment or instrument that is
		// not in the model.
		assertTrue(exchange.push("market-a", segment) && exchange.push("market-a", instrument));
		// The stand-in pushes nothing for commands on objects it does not know.
		command("status XSTB EQ-SC Halted");
		command("status 1009 TradingHalt");
		command("instrument change SecurityID=1001 MarketSegmentID=EQ-SC");
		// The run ends with a change to a known segment. Its event is awaited, and the only event
		// before it must be dataReceived EQ, so none of the earlier messages produced one.
		command("status XSTB EQ Closed");
		assertEquals(List.of("dataReceived EQ"), await("segmentReceived MODIFY EQ SINGLE_RECEIVE"));
		assertNull(model.getSegment(new MktSegmKey("XSTB", "EQ-SC")));
		// 1001 stays in EQ because its move named the unknown segment EQ-SC.
		assertEquals("EQ", model.getInstrument("1001").getMarketSegmentId());
		// A rejected corporate action report reaches the listeners as a reject and leaves the model.
		TraderService ts = ((Connector) service.getGlobalChannel()).getTraderService();
		ts.addPublicUpdateListener(PUB, (PublicUpdateListener) listener("ts ", PublicUpdateListener.class));
		CorporateActionReport reject = new CorporateActionReport();
		reject.setCorpActionReqID("1F");
		reject.setCorpActionID("CA9");
		reject.setSecurityID("1001");
		reject.setCorpActionResult(ActionResult.Rejected);
		assertTrue(exchange.push("market-a", reject));
		await("ts gotCorporateActionSnapshotReject");
		assertTrue(model.getCorporateActions(SecurityIdSource.ISIN, "SE0000000010").isEmpty());
	}

	@Test
	void globalChannelIsReadyWhenOnePublicLoginFails() throws Exception {
		// A new service with pub and pub2, where pub2 has a wrong password; the stop step then
		// acts on this service.
		service = service("secret-m", "wrong");
		service.addServiceListener((ServiceListener) listener("svc ", ServiceListener.class));
		List<String> errors = new CopyOnWriteArrayList<String>();
		// Collects messages logged on the java.util.logging root that start with "Error forwarding
		// event", so a failing listener would be seen.
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				if (r.getMessage().startsWith("Error forwarding event"))
					errors.add(r.getMessage());
			}
			public void flush() { }
			public void close() { }
		};
		Logger.getLogger("").addHandler(handler);
		try {
			service.getGlobalChannel().requestLogin();
			// The connectFailed for pub2 must reach the service listener before its channelReady
			// event.
			List<String> before = await("svc channelReady");
			assertTrue(before.stream().anyMatch(e -> e.startsWith("svc connectFailed INVALID_CREDENTIAL")), before::toString);
			// pub and prv are ready even though pub2 failed, and so is the global channel.
			assertTrue(service.getChannel(PUB).isReady() && service.getChannel("prv").isReady());
			assertTrue(service.getGlobalChannel().isReady());
			assertTrue(service.logoutAllAndWait());
		} finally {
			// The handler is removed even if an assertion fails, so it does not stay on the root
			// logger for later tests.
			Logger.getLogger("").removeHandler(handler);
		}
		// Checked after the logout, so errors logged while logging out count as well.
		assertEquals(List.of(), errors);
	}
}
