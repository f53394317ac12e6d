/*
 * Drives the private channel of CFConnectionService end to end against an in-process ExchangeStub.
 * Each test logs one or two users in and sends order, quote, trade or instrument requests through
 * requesters. It then waits for the callbacks those requests cause. Every listener is a dynamic
 * proxy that turns each callback into a text line on its user's queue, so one await call can check
 * request results and channel pushes as a single ordered stream. After each test, every service
 * still in names is logged out and has its state stored, and the exchange is then closed.
 */
package se.fennevik.cf.scs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultBoundedRangeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import exchange.stub.ExchangeData;
import exchange.stub.ExchangeStub;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.EditableQuoteWrap;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.fms.service.QuoteKey;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;
import se.fennevik.marketmodel.Instrument;
import se.fennevik.marketmodel.OrderStatus;
import se.fennevik.marketmodel.PrivateOrder;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.PrivateTrade;
import se.fennevik.marketmodel.Side;

/**
 * The private channel's jobs through the connection service, against the exchange stand-in
 * started in-process on free ports. Events are queued as "user method enum-and-int-arguments".
 */
class PrivateChannelTest {

	private ExchangeStub exchange;
	/**
	 * JUnit injects a new directory per test, and login makes one subdirectory per client under
	 * it.
	 */
	@TempDir
	Path dir;
	/** Each user's events. */
	private final Map<String, BlockingQueue<String>> events = new ConcurrentHashMap<String, BlockingQueue<String>>();
	/**
	 * Maps each logged-in service back to its user, so send can label its callback and stop can
	 * log it out. A test that logs a service out itself removes it here, so stop does not log it
	 * out a second time.
	 */
	private final Map<CFConnectionService, String> names = new HashMap<CFConnectionService, String>();
	/**
	 * Running count appended to storage directory names. The pre-increment gives trader-a1, then
	 * trader-a2 on a second login of the same user, so that login starts on an empty directory.
	 */
	private int clients;

	/**
	 * A new exchange per test, loaded from the same data file, so each test starts from the file's
	 * state.
	 */
	@BeforeEach
	void start() throws Exception {
		exchange = new ExchangeStub(ExchangeData.load(Paths.get("stubs/src/main/resources/exchange-stub.txt")), 0, 0);
	}

	/**
	 * Clients are logged out while the exchange is still up; only then is the exchange closed.
	 */
	@AfterEach
	void stop() throws Exception {
		for (CFConnectionService s : names.keySet())
			logout(s);
		exchange.close();
	}

	/** A connection service of the user on its own storage directory, logged in, its snapshot done. */
	private CFConnectionService login(String user) throws Exception {
		// The user's record supplies the local and remote ids and the password for the channel
		// config.
		ExchangeData.Rec u = exchange.data.user(user);
		Properties p = new Properties();
		p.setProperty("scs.CFStorageDirectory", dir.resolve(user + ++clients).toString());
		p.setProperty("scs.logoutAll.interval", "1");
		// Only the exchange's plain port on loopback is used.
		SCSChannelConfig cfg = new SCSChannelConfig("prv", List.of(new ChannelConfig.Address("127.0.0.1", exchange.getPlainPort())),
				u.get("local"), u.get("remote"), user, u.get("password"), false, false, 0);
		CFConnectionService s = new CFConnectionService(p, cfg, List.of());
		names.put(s, user);
		s.getDataModel();
		// Two separate proxies for the same user, both writing to that user's single queue.
		// Service events and channel events therefore interleave in arrival order.
		s.addServiceListener((ServiceListener) listener(user));
		s.getPrivateChannel().addPrivateChannelListener((PrivateChannelListener) listener(user));
		s.getPrivateChannel().requestLogin();
		// await drops any event that comes before channelReady, so events from the login itself
		// never reach a test's own awaits.
		await(user + " channelReady");
		return s;
	}

	/**
	 * Tries an orderly logout of every channel and falls back to disconnecting the global channel
	 * when that reports failure. State is stored to disk either way; the range model only receives
	 * progress that the test never reads.
	 */
	private void logout(CFConnectionService s) throws Exception {
		if (!s.logoutAllAndWait())
			s.getGlobalChannel().disconnect();
		s.storeStateToDisk(new DefaultBoundedRangeModel());
	}

	/**
	 * One proxy implements all three listener interfaces, so the caller can cast it to whichever
	 * one the service expects. Every non-Object call becomes a line made of the user, the method
	 * name, and only the Enum and Integer arguments, and it returns null. For example, a call with
	 * an object argument and the enums ADD and SINGLE_REPLY becomes "trader-a orderReceived ADD
	 * SINGLE_REPLY".
	 */
	private Object listener(String user) {
		return Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceListener.class, PrivateChannelListener.class, RequestCallback.class }, (proxy, m, args) -> {
					// Only equals, hashCode and toString of Object reach a proxy handler. equals
					// is answered by identity, hashCode by identity hash, and toString, the
					// remaining case, by the user name. This keeps the proxy usable as a map key
					// or set member.
					if (m.getDeclaringClass() == Object.class)
						return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : user;
					StringBuilder e = new StringBuilder(user).append(' ').append(m.getName());
					// Proxy passes null args for methods with no parameters; such calls produce
					// just "user method".
					for (Object a : args == null ? new Object[0] : args)
						if (a instanceof Enum || a instanceof Integer)
							e.append(' ').append(a);
					queue(user).add(e.toString());
					return null;
				});
	}

	/**
	 * A new callback proxy is built for the service's user, so requestSuccessful and requestFailed
	 * land on the same queue as that user's channel events.
	 */
	private void send(CFConnectionService s, MarketModelWrap w, RequestType type) {
		s.getPrivateChannel().createRequester(w, type, (RequestCallback) listener(names.get(s))).send();
	}

	/**
	 * Created on first use by either side, so an event that arrives before await asks for it is
	 * kept.
	 */
	private BlockingQueue<String> queue(String user) {
		return events.computeIfAbsent(user, u -> new LinkedBlockingQueue<String>());
	}

	/** Takes the user's events until each of the given ones, in turn. */
	private void await(String... expected) throws InterruptedException {
		// Each expected line names its user in its first word, and that user's queue is polled
		// until an equal line appears. Lines passed over are discarded but kept in seen for the
		// failure message. A poll waiting 10 seconds without a line returns null and fails. Order
		// matters only within one user's queue. For example, for ("trader-a requestSuccessful
		// SUCCESS", "trader-a orderReceived ADD SINGLE_REPLY"), an orderReceived that arrived
		// first would be discarded while looking for SUCCESS, and the second wait would then time
		// out.
		List<String> seen = new ArrayList<String>();
		for (String event : expected)
			for (String e = null; !event.equals(e); seen.add(e))
				assertNotNull(e = queue(event.split(" ")[0]).poll(10, TimeUnit.SECONDS), () -> event + " after " + seen);
	}

	/**
	 * A buy order with a fixed price; only the security and volume vary between tests.
	 */
	private static PrivateOrderWrap order(String securityId, long volume) {
		PrivateOrder o = new PrivateOrder(securityId);
		o.setSide(Side.BUY);
		o.setOrderVolume(volume);
		o.setPrice(1000000);
		return new PrivateOrderWrap(o);
	}

	/**
	 * A two-sided quote of volume 100 a side, with buy and sell prices equally far below and above
	 * the order price.
	 */
	private static EditableQuoteWrap quote(QuoteKey key, String securityId) {
		EditableQuoteWrap q = new EditableQuoteWrap(key, new PrivateQuote(securityId));
		q.setBuyPrice(990000);
		q.setTotalBuyVolume(100);
		q.setSellPrice(1010000);
		q.setTotalSellVolume(100);
		return q;
	}

	/**
	 * The sell side names only the group member-b, with no sub id; the tests expect the report to
	 * arrive in trader-b's inbox.
	 */
	private static PrivateTradeWrap twoPartyTrade(String securityId) {
		PrivateTrade t = new PrivateTrade(securityId);
		t.setMatchType(PrivateTrade.MatchType.TWO_PARTY_REPORT);
		t.setPrice(1000000);
		t.setVolume(300);
		t.getBuySide().setTraderGroupId("member-a");
		t.getBuySide().setSubId("trader-a");
		t.getSellSide().setTraderGroupId("member-b");
		return new PrivateTradeWrap(t);
	}

	@Test
	void ordersAreEnteredModifiedAndCancelled() throws Exception {
		CFConnectionService a = login("trader-a");
		DataModel dm = a.getDataModel();
		send(a, order("1001", 100), RequestType.NEW);
		await("trader-a requestSuccessful SUCCESS", "trader-a orderReceived ADD SINGLE_REPLY");
		// entered is kept after the order is cancelled and reused further down to send a cancel
		// for an order the exchange no longer holds.
		PrivateOrderWrap entered = dm.getOrders().get(0);
		assertEquals(OrderStatus.NEW, entered.getStatus());
		PrivateOrder changed = entered.copy();
		changed.setOrderVolume(200);
		send(a, new PrivateOrderWrap(changed), RequestType.MODIFY);
		await("trader-a requestSuccessful SUCCESS", "trader-a orderReceived MODIFY SINGLE_REPLY");
		assertEquals(200, dm.getOrder(entered.getOrderId()).getOrderVolume());
		send(a, dm.getOrder(entered.getOrderId()), RequestType.DELETE);
		await("trader-a requestSuccessful SUCCESS", "trader-a orderReceived DELETE SINGLE_REPLY");
		// A deleted order leaves getOrders but stays readable by id through getDeletedOrder.
		assertTrue(dm.getOrders().isEmpty());
		assertEquals(OrderStatus.CANCELED, dm.getDeletedOrder(entered.getOrderId()).getStatus());
		// Refused: an unknown instrument, a non-positive volume, a cancel of an unknown order.
		send(a, order("9999", 100), RequestType.NEW);
		await("trader-a requestFailed REJECTED 1");
		send(a, order("1001", 0), RequestType.NEW);
		await("trader-a requestFailed REJECTED 13");
		send(a, entered, RequestType.DELETE);
		await("trader-a requestFailed REJECTED 1");
		// The three refusals add nothing to the data model.
		assertTrue(dm.getOrders().isEmpty());
	}

	@Test
	void quotesAreEnteredModifiedAndCancelled() throws Exception {
		CFConnectionService a = login("trader-a");
		DataModel dm = a.getDataModel();
		send(a, quote(QuoteKey.generateNewQuoteKey(), "1001"), RequestType.NEW);
		await("trader-a requestSuccessful SUCCESS", "trader-a quoteReceived ADD SINGLE_REPLY");
		// The modify is sent from an editable wrap built from the stored quote; the assertion
		// below reads the stored quote again after the MODIFY reply.
		EditableQuoteWrap changed = new EditableQuoteWrap(dm.getQuotes().get(0));
		changed.setBuyPrice(995000);
		send(a, changed, RequestType.MODIFY);
		await("trader-a requestSuccessful SUCCESS", "trader-a quoteReceived MODIFY SINGLE_REPLY");
		PrivateQuoteWrap q = dm.getQuotes().get(0);
		assertEquals(995000, q.getBuyPrice());
		send(a, new EditableQuoteWrap(q), RequestType.DELETE);
		await("trader-a requestSuccessful SUCCESS", "trader-a quoteReceived DELETE SINGLE_REPLY");
		assertTrue(dm.getQuotes().isEmpty());
		// The removed quote stays readable through getDeletedQuote by its key.
		assertNotNull(dm.getDeletedQuote(q.getQuoteKey()));
		// Cancels for a security and of all quotes; the client removes its quotes itself.
		for (String id : List.of("1001", "1002", "1003"))
			send(a, quote(QuoteKey.generateNewQuoteKey(), id), RequestType.NEW);
		// The three requests' SUCCESS callbacks interleave with the replies; await skips them
		// while looking for the three ADD lines.
		await("trader-a quoteReceived ADD SINGLE_REPLY", "trader-a quoteReceived ADD SINGLE_REPLY", "trader-a quoteReceived ADD SINGLE_REPLY");
		// A cancel goes by type rather than by quote, so it carries QuoteKey.DUMMY_QUOTE_KYE
		// instead of a generated key. With CancelForASecurity only the 1002 quote goes, leaving
		// two of the three.
		EditableQuoteWrap cancel = quote(QuoteKey.DUMMY_QUOTE_KYE, "1002");
		cancel.setQuoteCancelType(QuoteCancelType.CancelForASecurity);
		send(a, cancel, RequestType.DELETE);
		await("trader-a requestSuccessful SUCCESS", "trader-a quoteReceived DELETE SINGLE_REPLY");
		assertEquals(2, dm.getQuotes().size());
		assertTrue(dm.getQuotes("1002").isEmpty());
		// The same wrap is resent as CancelAllQuotes; besides the reply, a pushed DELETE event
		// arrives before the model ends up empty.
		cancel.setQuoteCancelType(QuoteCancelType.CancelAllQuotes);
		send(a, cancel, RequestType.DELETE);
		await("trader-a requestSuccessful SUCCESS", "trader-a quoteReceived DELETE SINGLE_REPLY", "trader-a quoteReceived DELETE SINGLE_RECEIVE");
		assertTrue(dm.getQuotes().isEmpty());
	}

	@Test
	void quotesAcknowledgedOnlyWhenErroneousReplyThemselves() throws Exception {
		CFConnectionService a = login("trader-a");
		EditableQuoteWrap q = quote(QuoteKey.generateNewQuoteKey(), "1001");
		q.setQuoteResponseLevel(QuoteResponseLevel.AcknowledgeErroneousQuotes);
		send(a, q, RequestType.NEW);
		// Even at this response level an accepted quote is answered with SUCCESS and an ADD reply,
		// like a quote with no level set.
		await("trader-a requestSuccessful SUCCESS", "trader-a quoteReceived ADD SINGLE_REPLY");
		assertEquals(1, a.getDataModel().getQuotes().size());
		// A refused quote fails, and the reply after a second does not add it.
		EditableQuoteWrap refused = quote(QuoteKey.generateNewQuoteKey(), "9999");
		refused.setQuoteResponseLevel(QuoteResponseLevel.AcknowledgeErroneousQuotes);
		send(a, refused, RequestType.NEW);
		await("trader-a requestFailed REJECTED 1");
		// Waits past the second before counting, so a late reply would have had time to add the
		// quote.
		Thread.sleep(1500);
		assertEquals(1, a.getDataModel().getQuotes().size());
	}

	@Test
	void twoPartyTradeIsReportedAcceptedAndConfirmed() throws Exception {
		CFConnectionService a = login("trader-a");
		CFConnectionService b = login("trader-b");
		send(a, twoPartyTrade("1001"), RequestType.NEW);
		await("trader-a requestSuccessful SUCCESS", "trader-a tradeReportReceived ADD SINGLE_REPLY");
		// Until the counterparty answers, the reporter holds the report in its outbox.
		assertEquals(1, a.getDataModel().getOutboxTrades().size());
		await("trader-b tradeReportReceived ADD SINGLE_RECEIVE");
		// Taken from b's inbox after its ADD event, copied, and marked ACCEPT before being sent
		// back as an ACCEPT request.
		PrivateTrade alleged = b.getDataModel().getInboxTrades().get(0).copy();
		alleged.setTradeState(PrivateTrade.TradeState.ACCEPT);
		send(b, new PrivateTradeWrap(alleged), RequestType.ACCEPT);
		// Lines for both users in one await: each is polled from its own user's queue, so a's
		// event may already be waiting when b's lines are matched.
		await("trader-b requestSuccessful SUCCESS", "trader-b tradeReceived ADD SINGLE_RECEIVE", "trader-a tradeReceived ADD SINGLE_RECEIVE");
		for (CFConnectionService s : List.of(a, b)) {
			// Both sides end with the same trade id in getTrades and with empty inbox and outbox.
			assertEquals(alleged.getTradeId(), s.getDataModel().getTrades().get(0).getTradeId());
			assertTrue(s.getDataModel().getInboxTrades().isEmpty());
			assertTrue(s.getDataModel().getOutboxTrades().isEmpty());
		}
		// Refused: an unknown instrument, an accept of a trade no longer alleged.
		send(a, twoPartyTrade("9999"), RequestType.NEW);
		await("trader-a requestFailed REJECTED 2");
		// alleged has already been accepted once, so the same accept is sent again for a trade no
		// longer alleged.
		send(b, new PrivateTradeWrap(alleged), RequestType.ACCEPT);
		await("trader-b requestFailed REJECTED 99");
	}

	@Test
	void financialStatusChangeOfAnInstrument() throws Exception {
		CFConnectionService a = login("trader-a");
		// 1001 is a known instrument and 9999 is not, as in the other tests. Both requests go out
		// before any wait.
		for (String id : List.of("1001", "9999")) {
			Instrument i = new Instrument();
			i.setId(id);
			InstrumentWrap w = new InstrumentWrap(i);
			w.setFinancialStatusDefinedByUser(UserSecurityFinancialStatus.KNOCK);
			send(a, w, RequestType.MODIFY);
		}
		// Both results land on trader-a's queue, so this await relies on the answer for 1001
		// arriving before the one for 9999.
		await("trader-a requestSuccessful SUCCESS", "trader-a requestFailed REJECTED 1");
	}

	@Test
	void snapshotBringsTheOrdersTradesAndQuotesKeptAcrossLogins() throws Exception {
		CFConnectionService a = login("trader-a");
		send(a, order("1001", 100), RequestType.NEW);
		send(a, quote(QuoteKey.generateNewQuoteKey(), "1002"), RequestType.NEW);
		send(a, twoPartyTrade("1003"), RequestType.NEW);
		// The three requests are sent before one await, which expects their replies in send order.
		await("trader-a orderReceived ADD SINGLE_REPLY", "trader-a quoteReceived ADD SINGLE_REPLY", "trader-a tradeReportReceived ADD SINGLE_REPLY");
		logout(a);
		// Removed so stop does not log this client out again.
		names.remove(a);
		// A new client of the user, on an empty storage directory, gets them from the snapshot.
		a = login("trader-a");
		DataModel dm = a.getDataModel();
		assertEquals(List.of("1001", "1002", "1003"),
				List.of(dm.getOrders().get(0).getOrderBookId(), dm.getQuotes().get(0).getOrderBookId(), dm.getOutboxTrades().get(0).getOrderBookId()));
		// The counterparty was not logged on: its inbox comes with its snapshot.
		assertEquals("1003", login("trader-b").getDataModel().getInboxTrades().get(0).getOrderBookId());
	}

	@Test
	void pushedFillAndQuoteRequestsReachTheClient() throws Exception {
		CFConnectionService a = login("trader-a");
		DataModel dm = a.getDataModel();
		send(a, order("1001", 100), RequestType.NEW);
		send(a, quote(QuoteKey.generateNewQuoteKey(), "1002"), RequestType.NEW);
		await("trader-a orderReceived ADD SINGLE_REPLY", "trader-a quoteReceived ADD SINGLE_REPLY");
		String orderId = dm.getOrders().get(0).getOrderId();
		// command returns whether the exchange accepted the line; here it fills 40 of the order's
		// 100.
		assertTrue(exchange.command("fill trader-a " + orderId + " 40"));
		await("trader-a orderReceived MODIFY SINGLE_RECEIVE", "trader-a tradeReceived ADD SINGLE_RECEIVE");
		// 40 of 100 filled leaves the order live as PARTIALLY_FILLED, and the fill also arrives as
		// a trade of volume 40.
		assertEquals(OrderStatus.PARTIALLY_FILLED, dm.getOrder(orderId).getStatus());
		assertEquals(40, dm.getTrades().get(0).getVolume());
		// The further 60 brings the fill to the full 100, so the order leaves getOrders and is
		// kept among deleted orders as FILLED.
		assertTrue(exchange.command("fill trader-a " + orderId + " 60"));
		await("trader-a orderReceived DELETE SINGLE_RECEIVE", "trader-a tradeReceived ADD SINGLE_RECEIVE");
		assertNull(dm.getOrder(orderId));
		assertEquals(OrderStatus.FILLED, dm.getDeletedOrder(orderId).getStatus());
		// A quote request is confirmed, or, when so set, answered by cancelling the quote.
		String quoteId = dm.getQuotes().get(0).getQuoteId();
		assertTrue(exchange.command("quoterequest trader-a " + quoteId));
		await("trader-a quoteReceived MODIFY SINGLE_RECEIVE");
		// The setting sits on the service, and the next request for the same quote id takes the
		// other path.
		a.setConfirmQuoteRequestReplay(false);
		assertTrue(exchange.command("quoterequest trader-a " + quoteId));
		await("trader-a quoteReceived DELETE SINGLE_RECEIVE");
		assertTrue(dm.getQuotes().isEmpty());
	}
}
