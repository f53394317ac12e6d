/*
 * Drives one TraderService through its public and private channels against an in-process exchange
 * end. A dynamic proxy records every listener call into a shared queue, and the Exchange class
 * queues every message that arrives and can push messages back. Tests send requests built from
 * order and quote wraps, read them at the exchange with next, answer with reports, and wait with
 * await for the matching listener call. The service, exchange, call queue and thread map are
 * static and shared by all tests, so every wait skips unrelated entries instead of expecting an
 * empty queue. A few tests use a fresh TraderModel or a wrap directly, without the connection.
 */
package se.fennevik.cf.fms.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.CorporateActionReport;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.MarketDefinition;
import se.fennevik.fix.messages.MarketDefinitionRequest;
import se.fennevik.fix.messages.MarketSegment;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.OrderCancelRequest;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.RelatedSym;
import se.fennevik.fix.messages.SecurityList;
import se.fennevik.fix.messages.SecurityListRequest;
import se.fennevik.fix.messages.SecurityMassStatusRequest;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.enumeration.OrdStatus;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;
import se.fennevik.marketmodel.MktSegmKey;
import se.fennevik.marketmodel.PrivateOrder;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.QuoteStatus;
import se.fennevik.marketmodel.Side;

/**
 * A TraderService made and configured as the connection service does it, logged in to an exchange
 * end on loopback that speaks the engine's wire: serialized messages on one TCP connection per
 * channel, each side writing its stream header first.
 */
class TraderServiceTest {

	/**
	 * Each entry is the listener method's name followed by its arguments; entries from all tests
	 * pile up here, and await throws away the ones it does not want.
	 */
	private static final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
	/**
	 * Maps a listener method name to the thread of its most recent call, so a check sees only the
	 * last delivery of that method.
	 */
	private static final Map<String, String> threads = new ConcurrentHashMap<String, String>();
	private static Exchange exchange;
	private static TraderService service;

	/**
	 * Runs once for the class: the exchange must exist before config reads its port, and the
	 * listeners are added before login so no early call is missed.
	 */
	@BeforeAll
	static void login(@TempDir Path dir) throws Exception {
		exchange = new Exchange();
		service = new TraderService("test", "", false, dir.toFile(), null, null);
		service.setPublicChannels(List.of(config("pub", "PUB")));
		service.setPrivateChannels(List.of(config("prv", "PRV")));
		// Records every call on the listeners as its method name followed by its arguments, and the
		// thread of each method's last call.
		Object listener = Proxy.newProxyInstance(TraderServiceTest.class.getClassLoader(),
				new Class<?>[] { PublicUpdateListener.class, PrivateUpdateListener.class, ChannelListener.class },
				(p, m, a) -> {
					// Object methods are answered without recording so the service can compare and
					// hash the proxy in its listener lists: equals is identity, hashCode a
					// constant 0 and toString "listener".
					if (m.getDeclaringClass() == Object.class)
						return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "listener";
					threads.put(m.getName(), Thread.currentThread().getName());
					calls.add(concat(m.getName(), a));
					return null;
				});
		service.addPublicUpdateListener((PublicUpdateListener) listener);
		service.addPrivateUpdateListener((PrivateUpdateListener) listener);
		service.addChannelListener((ChannelListener) listener);
		service.login(null, true);
		// Waits twice because two channels are set up; await skips anything else recorded in
		// between.
		await("connected");
		await("connected");
	}

	@AfterAll
	static void close() throws IOException {
		// Closing the server socket makes accept throw, which ends the accept thread quietly
		// inside daemon.
		service.disconnect();
		service.close();
		exchange.server.close();
	}

	@Test
	void sendersBuildEachRequestFromTheWraps() throws Exception {
		PrivateMessageSender sender = service.getPrivateMessageSender();
		PrivateOrderWrap order = order("O1", "C1");

		// ADD becomes a NewOrderSingle whose ClOrdID is the request id; price 1500 arrives as
		// 0.1500 and side BUY as '1', and the header carries the channel's local name PRV as
		// sender, trader as sub id and EXCH as target.
		Request add = sender.createOrderUpdateRequest(order, UpdateOp.ADD);
		add.send("prv");
		NewOrderSingle nos = exchange.next(NewOrderSingle.class);
		assertEquals(List.of(add.id, "SEC1", (int) '1', 100L, new BigDecimal("0.1500"), "PRV", "trader", "EXCH"),
				List.of(nos.getClOrdID(), nos.getSecurityID(), nos.getSideValue(), nos.getOrderQty(), nos.getPrice(),
						nos.getSenderCompID(), nos.getSenderSubID(), nos.getTargetCompID()));

		// MODIFY and DELETE refer to the order by its current client id C1 as OrigClOrdID and by
		// its exchange id O1, each with a fresh ClOrdID taken from the request.
		Request modify = sender.createOrderUpdateRequest(order, UpdateOp.MODIFY);
		modify.send("prv");
		OrderCancelReplaceRequest ocrr = exchange.next(OrderCancelReplaceRequest.class);
		assertEquals(List.of(modify.id, "C1", "O1", 100L), List.of(ocrr.getClOrdID(), ocrr.getOrigClOrdID(), ocrr.getOrderID(), ocrr.getOrderQty()));

		Request delete = sender.createOrderUpdateRequest(order, UpdateOp.DELETE);
		delete.send("prv");
		OrderCancelRequest ocr = exchange.next(OrderCancelRequest.class);
		assertEquals(List.of(delete.id, "C1", "O1"), List.of(ocr.getClOrdID(), ocr.getOrigClOrdID(), ocr.getOrderID()));

		// REJECT has no outgoing message, so building a request for it throws.
		assertThrows(FMSException.class, () -> sender.createOrderUpdateRequest(order, UpdateOp.REJECT));

		// A bid price of 1400 goes out as 0.1400, the same four-decimal scaling as orders, and the
		// quote asks for every quote to be acknowledged.
		EditableQuoteWrap wrap = new EditableQuoteWrap(QuoteKey.generateNewQuoteKey(), new PrivateQuote("SEC1"));
		wrap.setBuyPrice(1400);
		wrap.setTotalBuyVolume(10);
		Request quote = sender.createQuoteUpdateRequest(wrap, UpdateOp.ADD);
		quote.send("prv");
		Quote q = exchange.next(Quote.class);
		assertEquals(List.of(quote.id, "SEC1", new BigDecimal("0.1400"), 10L, QuoteResponseLevel.AcknowledgeAllQuotes.getValue()),
				List.of(q.getQuoteMsgID(), q.getSecurityID(), q.getBidPx(), q.getBidSize(), q.getQuoteResponseLevelValue()));

		// Public requests go over pub, so their sender id is PUB.
		Request segments = service.getPublicMessageSender().createMarketSegmentSnapshotRequest();
		segments.send("pub");
		MarketDefinitionRequest mdr = exchange.next(MarketDefinitionRequest.class);
		assertEquals(List.of(segments.id, SubscriptionRequestType.Snapshot, "PUB"),
				List.of(mdr.getMarketReqID(), mdr.getSubscriptionRequestType(), mdr.getSenderCompID()));

		Request statuses = service.getPublicMessageSender().createInstrumentStatusSnapshotRequest();
		statuses.send("pub");
		SecurityMassStatusRequest smsr = exchange.next(SecurityMassStatusRequest.class);
		// Arrays.asList rather than List.of, which throws on a null element, so a missing field
		// fails the comparison instead of throwing.
		assertEquals(Arrays.asList(statuses.id, SubscriptionRequestType.Snapshot),
				Arrays.asList(smsr.getSecurityStatusReqID(), smsr.getSubscriptionRequestType()));
	}

	@Test
	void executionReportsUpdateTheModelAndTellTheListeners() throws Exception {
		// The order has no ids yet, so the exchange's ClOrdID is the request id; the report echoes
		// it with order id O7, ExecType '0' and status New.
		Request add = service.getPrivateMessageSender().createOrderUpdateRequest(order(null, null), UpdateOp.ADD);
		add.send("prv");
		exchange.send("PRV", report(exchange.next(NewOrderSingle.class).getClOrdID(), "O7", '0', OrdStatus.New));
		// By the recorder's layout, response[1] is the request id, [2] the order wrap and [3] the
		// operation.
		Object[] response = await("gotOrderUpdateResponse");
		// The report's order id keys the model, and the stored order takes the request id as its
		// client id.
		PrivateOrderWrap order = service.getModel().getOrder("O7");
		assertNotNull(order);
		assertEquals(List.of(add.id, UpdateOp.ADD, add.id, 100L), List.of(response[1], response[3], order.getClientOrderId(), order.getOrderVolume()));
		assertSame(order, response[2]);
		// The private channels were set by setPrivateChannels: their messages still come through
		// the batch handler's timer thread.
		assertTrue(threads.get("gotOrderUpdateResponse").startsWith("Timer-"), threads.get("gotOrderUpdateResponse"));

		// A second order is rejected with ExecType '8', reason 5 and a text; the reject call
		// carries the request id, a null order, the request id again, the reason and the text, and
		// no order is kept for O8.
		Request rejected = service.getPrivateMessageSender().createOrderUpdateRequest(order(null, null), UpdateOp.ADD);
		rejected.send("prv");
		ExecutionReport reject = report(exchange.next(NewOrderSingle.class).getClOrdID(), "O8", '8', OrdStatus.Rejected);
		reject.setOrdRejReasonValue(5);
		reject.setText("Price out of range");
		exchange.send("PRV", reject);
		assertEquals(Arrays.asList("gotOrderUpdateReject", rejected.id, null, rejected.id, 5, "Price out of range"),
				Arrays.asList(await("gotOrderUpdateReject")));
		assertNull(service.getModel().getOrder("O8"));
	}

	@Test
	void securityListFillsTheInstruments() throws Exception {
		// The SecurityList answers the request through its id, and LastFragment 'Y' marks it
		// complete, so the response reports 2 instruments and true.
		Request req = service.getPublicMessageSender().createInstrumentSnapshotRequest();
		req.send("pub");
		SecurityList list = new SecurityList();
		list.setSecurityReqID(exchange.next(SecurityListRequest.class).getSecurityReqID());
		// Both instruments belong to market M1 segment S1, which the model then exposes as their
		// market and segment ids.
		list.setRelatedSym(List.of(instrument("SEC1"), instrument("SEC2")));
		list.setLastFragmentValue((int) 'Y');
		exchange.send("PUB", list);
		assertEquals(List.of("gotInstrumentSnapshotResponse", req.id, 2, true), List.of(await("gotInstrumentSnapshotResponse")));
		InstrumentWrap instrument = service.getModel().getInstrument("SEC2");
		assertEquals(List.of("M1", "S1"), List.of(instrument.getMarketId(), instrument.getMarketSegmentId()));
		assertNotNull(service.getModel().getInstrument("SEC1"));
	}

	@Test
	void aDummyTradeReportWithoutRequestIdIsSkipped() {
		TradeCaptureReport dummy = new TradeCaptureReport();
		dummy.setTradeID("1"); // the dummy trade id of the message library
		// A report that carries no request id must be passed over without throwing, even on an
		// empty model.
		assertDoesNotThrow(() -> new PrivateMessageReceiver(new TraderModel()).incoming(dummy, "prv"));
	}

	@Test
	void quoteWrapsTakeNoRestrictionsAndKeepTheirDataOnACancel() {
		// Null restrictions must be accepted; a QuoteCancel marks the wrap CANCELED and gives it
		// quote id Q1, while price 1400 and volume 10 stay.
		EditableQuoteWrap wrap = new EditableQuoteWrap(QuoteKey.generateNewQuoteKey(), new PrivateQuote("SEC1"));
		wrap.setBuyPrice(1400);
		wrap.setTotalBuyVolume(10);
		assertDoesNotThrow(() -> wrap.setRestrictions(null));
		QuoteCancel cancel = new QuoteCancel();
		cancel.setQuoteID("Q1");
		wrap.update(cancel);
		assertEquals(List.of(QuoteStatus.CANCELED, "Q1", 1400, 10L),
				List.of(wrap.getStatus(), wrap.getQuoteId(), wrap.getBuyPrice(), wrap.getTotalBuyVolume()));
	}

	@Test
	void eachModelKeepsItsCorporateActionsAndMarketsApart() {
		// Two separate models, with the other one's update made to run inside the first one's
		// update.
		TraderModel model = new TraderModel();
		TraderModel other = new TraderModel();
		CorporateActionReport second = new CorporateActionReport();
		second.setCorpActionID("CA2");
		// The override triggers the other model's update on its first call only, so both updates
		// overlap; the first result must still carry SEC1 and revision 1, not the SEC2 and 2 of
		// the other.
		CorporateActionReport first = new CorporateActionReport() {
			boolean interleaved;

			@Override
			public String getCorpActionID() {
				// The other model's update runs in the middle of this one, as it can on another thread.
				if (!interleaved) {
					interleaved = true;
					other.updateCorporateAction(second, 2, "SEC2", UpdateOp.ADD, "pub");
				}
				return "CA1";
			}
		};
		CorporateActionWrap ca = model.updateCorporateAction(first, 1, "SEC1", UpdateOp.ADD, "pub");
		assertEquals(List.of("SEC1", 1), List.of(ca.getOrderbookId(), ca.getRevision()));

		// Segment ids repeat across markets: S1 exists in both M1 and M2, and S2 names parent S1
		// within M2, so M2's S1 has one child and M1's S1 has none.
		model.updateMarketSegment(segment("M1", "S1", null), UpdateOp.ADD, "pub");
		model.updateMarketSegment(segment("M2", "S1", null), UpdateOp.ADD, "pub");
		model.updateMarketSegment(segment("M2", "S2", "S1"), UpdateOp.ADD, "pub");
		assertEquals(List.of(), model.getSegmentChildren(model.getSegment(new MktSegmKey("M1", "S1"))));
		assertEquals(1, model.getSegmentChildren(model.getSegment(new MktSegmKey("M2", "S1"))).size());
	}

	private static MarketDefinition segment(String marketId, String segmentId, String parentId) {
		MarketDefinition msg = new MarketDefinition();
		msg.setMarketID(marketId);
		msg.setMarketSegmentID(segmentId);
		msg.setParentMktSegmID(parentId);
		return msg;
	}

	/**
	 * Both channels point at the exchange's port on loopback, with the local name as sender id,
	 * EXCH as target and trader as user.
	 */
	private static ChannelConfig config(String id, String localName) {
		return new ChannelConfig(id, List.of(new ChannelConfig.Address("127.0.0.1", exchange.server.getLocalPort())),
				localName, "EXCH", "trader", "secret", false, true);
	}

	/**
	 * A buy of 100 at 1500 in SEC1; the ids may be null for an order the exchange has not yet
	 * seen.
	 */
	private static PrivateOrderWrap order(String orderId, String clOrdId) {
		PrivateOrder order = new PrivateOrder("SEC1");
		order.setOrderId(orderId);
		order.setClientOrderId(clOrdId);
		order.setSide(Side.BUY);
		order.setOrderVolume(100);
		order.setPrice(1500);
		return new PrivateOrderWrap(order);
	}

	/**
	 * Every report is for SEC1, side '1', with all 100 of the quantity still open.
	 */
	private static ExecutionReport report(String clOrdId, String orderId, char execType, OrdStatus status) {
		ExecutionReport report = new ExecutionReport();
		report.setClOrdID(clOrdId);
		report.setOrderID(orderId);
		report.setExecTypeValue((int) execType);
		report.setOrdStatus(status);
		report.setSecurityID("SEC1");
		report.setSideValue((int) '1');
		report.setOrderQty(100L);
		report.setLeavesQty(100L);
		return report;
	}

	private static RelatedSym instrument(String id) {
		MarketSegment segment = new MarketSegment();
		segment.setMarketID("M1");
		segment.setMarketSegmentID("S1");
		RelatedSym sym = new RelatedSym();
		sym.setSecurityID(id);
		sym.setMarketSegments(List.of(segment));
		return sym;
	}

	/**
	 * The recorded call: the method name at index 0 and the arguments shifted up by one.
	 */
	private static Object[] concat(String name, Object[] args) {
		Object[] res = new Object[args.length + 1];
		res[0] = name;
		System.arraycopy(args, 0, res, 1, args.length);
		return res;
	}

	/**
	 * The next listener call of that method, skipping others; fails after 5 s.
	 */
	private static Object[] await(String method) throws InterruptedException {
		// The 5 s limit applies to each poll, so a steady stream of unwanted calls can keep it
		// waiting longer; skipped calls are lost for good.
		for (Object[] call; (call = calls.poll(5, TimeUnit.SECONDS)) != null;)
			if (call[0].equals(method))
				return call;
		throw new AssertionError("No call of " + method);
	}

	/**
	 * The exchange end: answers each Logon with a Logon, numbers what it sends per connection and
	 * queues what arrives.
	 */
	private static class Exchange {
		/**
		 * Port 0 picks a free port; backlog 5, bound to loopback only.
		 */
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		/**
		 * Keyed by the SenderCompID of each connection's Logon, so PUB and PRV each get their own
		 * stream and sequence count.
		 */
		final Map<String, ObjectOutputStream> outs = new ConcurrentHashMap<String, ObjectOutputStream>();
		final Map<String, Integer> seqNums = new ConcurrentHashMap<String, Integer>();
		final BlockingQueue<StandardHeader> received = new LinkedBlockingQueue<StandardHeader>();

		/**
		 * The accept loop runs in a daemon thread and each connection in another, so neither keeps
		 * the JVM alive at exit.
		 */
		Exchange() throws IOException {
			daemon(() -> {
				while (true) {
					Socket s = server.accept();
					daemon(() -> serve(s));
				}
			});
		}

		private void serve(Socket s) throws Exception {
			// The stream header is written and flushed before the input stream is made, because
			// ObjectInputStream's constructor blocks until it reads the peer's header; if both
			// ends waited first, they would deadlock.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			// The first object must be a Logon, and its sender id names the connection.
			String peer = ((Logon) in.readObject()).getSenderCompID();
			outs.put(peer, out);
			// The count starts at 0, so the Logon reply gets number 1.
			seqNums.put(peer, 0);
			send(peer, new Logon());
			// Everything after the Logon is queued for next, in arrival order across all
			// connections.
			while (true)
				received.add((StandardHeader) in.readObject());
		}

		/**
		 * Synchronized so a test's send and a connection thread's Logon reply never interleave on
		 * a stream; merge adds 1 and returns the new count, e.g. 1 for the Logon and 2 for the
		 * next message.
		 */
		synchronized void send(String peer, StandardHeader msg) throws IOException {
			msg.setMsgSeqNum(seqNums.merge(peer, 1, Integer::sum));
			msg.setTargetCompID(peer);
			outs.get(peer).writeObject(msg);
			outs.get(peer).flush();
		}

		/**
		 * The next arrived message of that type, skipping others; fails after 5 s.
		 */
		<T> T next(Class<T> type) throws InterruptedException {
			// Messages of other types are dropped, so a test must ask for messages in the order it
			// expects them.
			for (StandardHeader msg; (msg = received.poll(5, TimeUnit.SECONDS)) != null;)
				if (type.isInstance(msg))
					return type.cast(msg);
			throw new AssertionError("No " + type.getSimpleName());
		}

		/**
		 * Like Runnable, but may throw checked exceptions, which daemon swallows.
		 */
		private interface Job {
			void run() throws Exception;
		}

		private static void daemon(Job job) {
			Thread t = new Thread(() -> {
				try {
					job.run();
				} catch (Exception e) {
					// connection or server closed
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}
}
