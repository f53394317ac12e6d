// The exchange stand-in: answers of the private channel's requests (orders, quotes, financial status, snapshots) and its private commands.
package exchange.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReject;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.OrderCancelRequest;
import se.fennevik.fix.messages.OrderMassStatusRequest;
import se.fennevik.fix.messages.Party;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteRequest;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.QuoteStatusRequest;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportRequest;
import se.fennevik.fix.messages.UserSecurityStatusUpdateRequest;
import se.fennevik.fix.messages.UserSecurityStatusUpdateResponse;
import se.fennevik.fix.messages.enumeration.FinancialStatusResult;
import se.fennevik.fix.messages.enumeration.OrdStatus;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteStatus;

/**
 * The private requests, answered from the request and from what the stand-in keeps for each user
 * in its session's attributes, across logins: the open orders and the standing quotes (trade
 * reports and trades are kept by {@link PrivateTrades}). Its checks: an unknown instrument, a
 * non-positive order volume, an unknown order or quote. With QuoteResponseLevel
 * AcknowledgeErroneousQuotes only refusals of quotes are answered (the client replies to itself).
 * A snapshot request is answered by the user's open orders, trades or quotes, the last flagged
 * 'Y'; an empty one by a dummy message (id "1"). No matching engine: the commands
 * {@code fill <user> <OrderID> <qty>} and {@code quoterequest <user> <QuoteID>} push a fill of an
 * order and a quote request on a quote.
 */
public final class PrivateHandler implements Handler {

	private static final Logger log = LoggerFactory.getLogger(PrivateHandler.class.getName());
	static final String DUMMY_ID = "1";
	static final int LAST = 'Y';
	// ExecType (150)
	private static final int NEW = '0';
	private static final int CANCELED = '4';
	private static final int REPLACED = '5';
	private static final int REJECTED = '8';
	private static final int TRADE = 'F';
	private static final int ORDER_STATUS = 'I';
	// OrdRejReason (103), CxlRejReason (102), QuoteRejectReason (300)
	private static final int UNKNOWN_SYMBOL = 1;
	private static final int INCORRECT_QUANTITY = 13;
	private static final int CXL_UNKNOWN_ORDER = 1;
	private static final int UNKNOWN_QUOTE = 5;
	// QuoteResponseLevel (301)
	private static final int ACKNOWLEDGE_ALL = 2;

	/** An open order as the stand-in keeps it. */
	static final class KeptOrder {
		final String id;
		final String securityId;
		final Integer side;
		final List<Party> parties;
		String clOrdId;
		long qty;
		BigDecimal price;
		long cum;

		KeptOrder(String id, NewOrderSingle req) {
			this.id = id;
			securityId = req.getSecurityID();
			side = req.getSideValue();
			parties = req.getPartyIDs();
			clOrdId = req.getClOrdID();
			qty = req.getOrderQty();
			price = req.getPrice();
		}
	}

	/** A standing quote as the stand-in keeps it. */
	private static final class KeptQuote {
		final String id;
		final String securityId;
		String msgId;
		BigDecimal bidPx;
		Long bidSize;
		BigDecimal offerPx;
		Long offerSize;
		List<Party> parties;

		KeptQuote(String id, String securityId) {
			this.id = id;
			this.securityId = securityId;
		}
	}

	private final PrivateTrades trades = new PrivateTrades(this);
	private long lastId;

	/** A new id of the stand-in, e.g. "O7"; never the dummy id. */
	String newId(String prefix) {
		return prefix + ++lastId;
	}

	static boolean instrument(ExchangeStub exchange, String securityId) {
		return exchange.data.find("instrument", "SecurityID", securityId) != null;
	}

	@SuppressWarnings("unchecked")
	private static <T> Map<String, T> kept(UserSession s, String what) {
		return (Map<String, T>) s.attributes.computeIfAbsent(what, k -> new LinkedHashMap<String, T>());
	}

	private static Map<String, KeptOrder> orders(UserSession s) {
		return kept(s, "orders");
	}

	private static Map<String, KeptQuote> quotes(UserSession s) {
		return kept(s, "quotes");
	}

	@Override
	public synchronized boolean handle(Conn conn, StandardHeader msg) {
		Class<?> c = msg.getClass();
		if (c == NewOrderSingle.class)
			newOrder(conn, (NewOrderSingle) msg);
		else if (c == OrderCancelReplaceRequest.class)
			modifyOrder(conn, (OrderCancelReplaceRequest) msg);
		else if (c == OrderCancelRequest.class)
			cancelOrder(conn, (OrderCancelRequest) msg);
		else if (c == Quote.class)
			quote(conn, (Quote) msg);
		else if (c == QuoteCancel.class)
			cancelQuote(conn, (QuoteCancel) msg);
		else if (c == TradeCaptureReport.class)
			trades.report(conn, (TradeCaptureReport) msg);
		else if (c == UserSecurityStatusUpdateRequest.class)
			financialStatus(conn, (UserSecurityStatusUpdateRequest) msg);
		else if (c == OrderMassStatusRequest.class)
			orderSnapshot(conn, ((OrderMassStatusRequest) msg).getMassStatusReqID());
		else if (c == TradeCaptureReportRequest.class)
			trades.snapshot(conn, ((TradeCaptureReportRequest) msg).getTradeRequestID());
		else if (c == QuoteStatusRequest.class)
			quoteSnapshot(conn, ((QuoteStatusRequest) msg).getQuoteStatusReqID());
		else
			return false;
		return true;
	}

	@Override
	public synchronized boolean command(ExchangeStub exchange, String[] words) {
		if (words.length == 4 && words[0].equals("fill") && words[3].matches("\\d+"))
			fill(exchange, words[1], words[2], Long.parseLong(words[3]));
		else if (words.length == 3 && words[0].equals("quoterequest"))
			quoteRequest(exchange, words[1], words[2]);
		else
			return false;
		return true;
	}

	private void newOrder(Conn conn, NewOrderSingle req) {
		Long qty = req.getOrderQty();
		int reason = !instrument(conn.getExchange(), req.getSecurityID()) ? UNKNOWN_SYMBOL : qty == null || qty <= 0 ? INCORRECT_QUANTITY : 0;
		if (reason != 0) {
			ExecutionReport er = new ExecutionReport();
			er.setClOrdID(req.getClOrdID());
			er.setExecTypeValue(REJECTED);
			er.setOrdStatus(OrdStatus.Rejected);
			er.setOrdRejReasonValue(reason);
			er.setText(reason == UNKNOWN_SYMBOL ? "Unknown instrument " + req.getSecurityID() : "Volume must be positive");
			conn.send(er);
			return;
		}
		KeptOrder o = new KeptOrder(newId("O"), req);
		orders(conn.getSession()).put(o.id, o);
		ExecutionReport er = report(o, NEW, OrdStatus.New);
		er.setClOrdID(req.getClOrdID());
		conn.send(er);
	}

	private void modifyOrder(Conn conn, OrderCancelReplaceRequest req) {
		KeptOrder o = orders(conn.getSession()).get(req.getOrderID());
		Long qty = req.getOrderQty();
		if (o == null || qty == null || qty <= 0) {
			cancelReject(conn, req.getClOrdID(), o == null ? "Unknown order " + req.getOrderID() : "Volume must be positive");
			return;
		}
		o.clOrdId = req.getClOrdID();
		o.qty = qty;
		o.price = req.getPrice();
		OrdStatus status = status(o);
		if (status == OrdStatus.Filled)
			orders(conn.getSession()).remove(o.id);
		ExecutionReport er = report(o, REPLACED, status);
		er.setClOrdID(req.getClOrdID());
		er.setOrigClOrdID(req.getOrigClOrdID());
		conn.send(er);
	}

	private void cancelOrder(Conn conn, OrderCancelRequest req) {
		KeptOrder o = orders(conn.getSession()).remove(req.getOrderID());
		if (o == null) {
			cancelReject(conn, req.getClOrdID(), "Unknown order " + req.getOrderID());
			return;
		}
		ExecutionReport er = report(o, CANCELED, OrdStatus.Canceled);
		er.setClOrdID(req.getClOrdID());
		er.setOrigClOrdID(req.getOrigClOrdID());
		conn.send(er);
	}

	private static void cancelReject(Conn conn, String clOrdId, String text) {
		OrderCancelReject r = new OrderCancelReject();
		r.setClOrdID(clOrdId);
		r.setCxlRejReasonValue(CXL_UNKNOWN_ORDER);
		r.setText(text);
		conn.send(r);
	}

	private static OrdStatus status(KeptOrder o) {
		return o.cum == 0 ? OrdStatus.New : o.cum < o.qty ? OrdStatus.PartiallyFilled : OrdStatus.Filled;
	}

	/** An execution report of the order, without ClOrdID (unsolicited). */
	private static ExecutionReport report(KeptOrder o, int execType, OrdStatus status) {
		ExecutionReport er = new ExecutionReport();
		er.setExecTypeValue(execType);
		er.setOrdStatus(status);
		er.setOrderID(o.id);
		er.setSecurityID(o.securityId);
		er.setSideValue(o.side);
		er.setOrderQty(o.qty);
		er.setPrice(o.price);
		er.setCumQty(o.cum);
		er.setLeavesQty(status == OrdStatus.Canceled ? 0 : o.qty - o.cum);
		er.setTransactTime(System.currentTimeMillis());
		er.setPartyIDs(o.parties);
		return er;
	}

	private void fill(ExchangeStub exchange, String user, String orderId, long qty) {
		UserSession s = exchange.session(user);
		KeptOrder o = s == null ? null : orders(s).get(orderId);
		if (o == null || qty <= 0) {
			log.warn("fill: {} has no open order {}, or the volume is not positive", user, orderId);
			return;
		}
		long filled = Math.min(qty, o.qty - o.cum);
		o.cum += filled;
		OrdStatus status = status(o);
		if (status == OrdStatus.Filled)
			orders(s).remove(o.id);
		boolean pushed = exchange.push(user, report(o, TRADE, status));
		trades.fill(exchange, s.user, o, filled);
		log.info("fill: {} of order {} of {}, {}", filled, orderId, user, pushed ? "reported" : "kept for the snapshot");
	}

	private void quote(Conn conn, Quote req) {
		Map<String, KeptQuote> quotes = quotes(conn.getSession());
		boolean modify = req.getQuoteID() != null || req.getOrigQuoteMsgID() != null;
		KeptQuote q = find(quotes, req.getQuoteID(), req.getOrigQuoteMsgID());
		if (!instrument(conn.getExchange(), req.getSecurityID()) || modify && q == null) {
			quoteReject(conn, req.getQuoteMsgID(), req.getSecurityID(), modify ? req.getQuoteID() : null);
			return;
		}
		if (q == null) {
			q = new KeptQuote(newId("Q"), req.getSecurityID());
			quotes.put(q.id, q);
		}
		q.msgId = req.getQuoteMsgID();
		q.bidPx = req.getBidPx();
		q.bidSize = req.getBidSize();
		q.offerPx = req.getOfferPx();
		q.offerSize = req.getOfferSize();
		if (req.getPartyIDs() != null)
			q.parties = req.getPartyIDs();
		if (req.getQuoteReqID() != null)
			log.info("{} confirmed quote request {} with quote {}", conn.getUser().get("name"), req.getQuoteReqID(), q.id);
		if (acknowledgesAll(req.getQuoteResponseLevelValue())) {
			QuoteStatusReport r = report(q, QuoteStatus.Accepted);
			r.setQuoteMsgID(req.getQuoteMsgID());
			r.setOrigQuoteMsgID(req.getOrigQuoteMsgID());
			conn.send(r);
		}
	}

	private void cancelQuote(Conn conn, QuoteCancel req) {
		Map<String, KeptQuote> quotes = quotes(conn.getSession());
		QuoteCancelType type = req.getQuoteCancelType();
		boolean ack = acknowledgesAll(req.getQuoteResponseLevelValue());
		if (type == QuoteCancelType.CancelForASecurity || type == QuoteCancelType.CancelAllQuotes) {
			if (type == QuoteCancelType.CancelForASecurity && !instrument(conn.getExchange(), req.getSecurityID())) {
				quoteReject(conn, req.getQuoteMsgID(), req.getSecurityID(), null);
				return;
			}
			quotes.values().removeIf(q -> type == QuoteCancelType.CancelAllQuotes || q.securityId.equals(req.getSecurityID()));
			if (ack) {
				QuoteStatusReport r = new QuoteStatusReport();
				r.setQuoteStatus(QuoteStatus.CanceledAll);
				r.setQuoteMsgID(req.getQuoteMsgID());
				r.setSecurityID(req.getSecurityID());
				conn.send(r);
			}
			return;
		}
		KeptQuote q = find(quotes, req.getQuoteID(), req.getOrigQuoteMsgID());
		if (q == null) {
			quoteReject(conn, req.getQuoteMsgID(), req.getSecurityID(), req.getQuoteID());
			return;
		}
		quotes.remove(q.id);
		if (req.getQuoteReqID() != null)
			log.info("{} cancelled quote {} on quote request {}", conn.getUser().get("name"), q.id, req.getQuoteReqID());
		if (ack) {
			QuoteStatusReport r = report(q, QuoteStatus.Canceled);
			r.setQuoteMsgID(req.getQuoteMsgID());
			r.setOrigQuoteMsgID(req.getOrigQuoteMsgID());
			conn.send(r);
		}
	}

	private static boolean acknowledgesAll(Integer responseLevel) {
		return responseLevel == null || responseLevel == ACKNOWLEDGE_ALL;
	}

	/** The quote by its QuoteID, else by its last QuoteMsgID; null if none. */
	private static KeptQuote find(Map<String, KeptQuote> quotes, String quoteId, String msgId) {
		if (quoteId != null)
			return quotes.get(quoteId);
		for (KeptQuote q : quotes.values())
			if (q.msgId != null && q.msgId.equals(msgId))
				return q;
		return null;
	}

	/** Refuses a quote or a quote cancel: of an unknown quote if the quote id is given, else of an unknown instrument. */
	private static void quoteReject(Conn conn, String msgId, String securityId, String quoteId) {
		boolean unknownSymbol = !instrument(conn.getExchange(), securityId);
		QuoteStatusReport r = new QuoteStatusReport();
		r.setQuoteStatus(QuoteStatus.Rejected);
		r.setQuoteMsgID(msgId);
		r.setSecurityID(securityId);
		r.setQuoteRejectReasonValue(unknownSymbol ? UNKNOWN_SYMBOL : UNKNOWN_QUOTE);
		r.setText(unknownSymbol ? "Unknown instrument " + securityId : "Unknown quote " + quoteId);
		conn.send(r);
	}

	private static QuoteStatusReport report(KeptQuote q, QuoteStatus status) {
		boolean standing = status == QuoteStatus.Accepted;
		QuoteStatusReport r = new QuoteStatusReport();
		r.setQuoteStatus(status);
		r.setQuoteID(q.id);
		r.setSecurityID(q.securityId);
		r.setBidPx(q.bidPx);
		r.setBidSize(q.bidSize);
		r.setLeavesBidSize(standing ? q.bidSize : Long.valueOf(0));
		r.setOfferPx(q.offerPx);
		r.setOfferSize(q.offerSize);
		r.setLeavesOfferSize(standing ? q.offerSize : Long.valueOf(0));
		r.setTransactTime(System.currentTimeMillis());
		r.setPartyIDs(q.parties);
		return r;
	}

	private void quoteRequest(ExchangeStub exchange, String user, String quoteId) {
		UserSession s = exchange.session(user);
		KeptQuote q = s == null ? null : quotes(s).get(quoteId);
		if (q == null) {
			log.warn("quoterequest: {} has no quote {}", user, quoteId);
			return;
		}
		QuoteRequest r = new QuoteRequest();
		r.setQuoteReqID(newId("R"));
		r.setQuoteID(q.id);
		log.info("quoterequest {} on quote {} of {}: {}", r.getQuoteReqID(), quoteId, user, exchange.push(user, r) ? "sent" : "not logged on");
	}

	private static void financialStatus(Conn conn, UserSecurityStatusUpdateRequest req) {
		boolean known = instrument(conn.getExchange(), req.getSecurityID());
		UserSecurityStatusUpdateResponse r = new UserSecurityStatusUpdateResponse();
		r.setSecurityStatusUpdateRequestID(req.getSecurityStatusUpdateRequestID());
		r.setSecurityID(req.getSecurityID());
		r.setFinancialStatusResult(known ? FinancialStatusResult.Success : FinancialStatusResult.UnknownSecurityId);
		if (!known)
			r.setText("Unknown instrument " + req.getSecurityID());
		conn.send(r);
	}

	private static void orderSnapshot(Conn conn, String reqId) {
		List<ExecutionReport> list = new ArrayList<ExecutionReport>();
		for (KeptOrder o : orders(conn.getSession()).values()) {
			ExecutionReport er = report(o, ORDER_STATUS, status(o));
			er.setClOrdID(o.clOrdId);
			er.setMassStatusReqID(reqId);
			list.add(er);
		}
		ExecutionReport dummy = new ExecutionReport();
		dummy.setExecTypeValue(ORDER_STATUS);
		dummy.setOrdStatus(OrdStatus.New);
		dummy.setOrderID(DUMMY_ID);
		dummy.setMassStatusReqID(reqId);
		snapshot(conn, list, dummy, er -> er.setLastRptRequestedValue(LAST));
	}

	/** The request id goes into SnapshotID, under which the client takes snapshot entries. */
	private static void quoteSnapshot(Conn conn, String reqId) {
		List<QuoteStatusReport> list = new ArrayList<QuoteStatusReport>();
		for (KeptQuote q : quotes(conn.getSession()).values()) {
			QuoteStatusReport r = report(q, QuoteStatus.Accepted);
			r.setQuoteMsgID(q.msgId);
			r.setSnapshotID(reqId);
			list.add(r);
		}
		QuoteStatusReport dummy = new QuoteStatusReport();
		dummy.setQuoteStatus(QuoteStatus.Accepted);
		dummy.setQuoteID(DUMMY_ID);
		dummy.setSnapshotID(reqId);
		snapshot(conn, list, dummy, r -> r.setLastRptRequestedValue(LAST));
	}

	/** Sends a snapshot: the messages, or the dummy if there are none, the last one flagged by {@code last}. */
	static <M extends StandardHeader> void snapshot(Conn conn, List<M> list, M dummy, Consumer<M> last) {
		if (list.isEmpty())
			list.add(dummy);
		last.accept(list.get(list.size() - 1));
		list.forEach(conn::send);
	}
}
