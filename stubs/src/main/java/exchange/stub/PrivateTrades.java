// The exchange stand-in: the private channel's trade reports and trades (two-party reports, their acceptance, the trades of fills).
package exchange.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportAck;
import se.fennevik.fix.messages.TrdCapRptSide;
import se.fennevik.fix.messages.enumeration.TradeHandlingInstr;

/**
 * The trades the stand-in keeps, shared by the users on their sides, used under the lock of its
 * {@link PrivateHandler}. A two-party report (MatchType '2') names the counterparty by the trader
 * group (a user's {@code local}) of its other side: the reporter gets an ack with the new TradeID
 * and an alleged report that refers to its report, the counterparty an alleged report in its
 * inbox. The counterparty's accept (ReportType 2, TradeReportRefID = the TradeID) is acked, and
 * both get the trade confirmation. A fill's trade is confirmed at once. Refused: an unknown
 * instrument or counterparty, an accept of no trade alleged to the user, any other report.
 */
final class PrivateTrades {

	// TradeReportTransType (487), TradeReportType (856), MatchType (574)
	private static final int TRANS_NEW = 0;
	private static final int TRANS_REPLACE = 2;
	private static final int SUBMIT = 0;
	private static final int ALLEGED = 1;
	private static final int ACCEPT = 2;
	private static final int TWO_PARTY = '2';
	// TradeReportRejectReason (751)
	private static final int INVALID_PARTY = 1;
	private static final int UNKNOWN_INSTRUMENT = 2;
	private static final int OTHER = 99;

	/** A trade: a fill's (no counterparty, confirmed) or a two-party report's. */
	private static final class KeptTrade {
		final String id;
		final String securityId;
		final BigDecimal px;
		final long qty;
		final long time = System.currentTimeMillis();
		final Integer matchType;
		final List<TrdCapRptSide> sides;
		final String initiator;
		final String counterparty;
		/** The initiator's TradeReportID. */
		final String reportId;
		boolean confirmed;

		KeptTrade(String id, String securityId, BigDecimal px, long qty, Integer matchType, List<TrdCapRptSide> sides, String initiator,
				String counterparty, String reportId) {
			this.id = id;
			this.securityId = securityId;
			this.px = px;
			this.qty = qty;
			this.matchType = matchType;
			this.sides = sides;
			this.initiator = initiator;
			this.counterparty = counterparty;
			this.reportId = reportId;
		}
	}

	private final PrivateHandler handler;
	private final Map<String, KeptTrade> trades = new LinkedHashMap<String, KeptTrade>();

	PrivateTrades(PrivateHandler handler) {
		this.handler = handler;
	}

	void report(Conn conn, TradeCaptureReport req) {
		Integer trans = req.getTradeReportTransTypeValue();
		Integer type = req.getTradeReportTypeValue();
		Integer match = req.getMatchTypeValue();
		if (type != null && type == ACCEPT)
			accept(conn, req);
		else if (trans != null && trans == TRANS_NEW && type != null && type == SUBMIT && match != null && match == TWO_PARTY)
			submit(conn, req);
		else
			refuse(conn, req, OTHER, "Only two-party reports and their acceptance are taken");
	}

	private void submit(Conn conn, TradeCaptureReport req) {
		ExchangeStub exchange = conn.getExchange();
		String own = conn.getUser().get("local");
		ExchangeData.Rec counterparty = null;
		if (req.getSides() != null)
			for (TrdCapRptSide s : req.getSides())
				if (!own.equals(s.getTraderGroupID()))
					counterparty = exchange.data.find("user", "local", s.getTraderGroupID());
		if (!PrivateHandler.instrument(exchange, req.getSecurityID())) {
			refuse(conn, req, UNKNOWN_INSTRUMENT, "Unknown instrument " + req.getSecurityID());
		} else if (counterparty == null) {
			refuse(conn, req, INVALID_PARTY, "No counterparty among the sides");
		} else {
			KeptTrade t = new KeptTrade(handler.newId("T"), req.getSecurityID(), req.getLastPx(), req.getLastQty(), req.getMatchTypeValue(),
					req.getSides(), conn.getUser().get("name"), counterparty.get("name"), req.getTradeReportID());
			trades.put(t.id, t);
			conn.send(ack(t, req.getTradeReportID(), TRANS_NEW, SUBMIT));
			conn.send(report(t, TradeHandlingInstr.OnePartyReportForPassThrough, ALLEGED, t.reportId));
			exchange.push(t.counterparty, report(t, TradeHandlingInstr.OnePartyReportForPassThrough, ALLEGED, null));
		}
	}

	private void accept(Conn conn, TradeCaptureReport req) {
		String user = conn.getUser().get("name");
		KeptTrade t = trades.get(req.getTradeReportRefID());
		if (t == null || t.confirmed || !user.equals(t.counterparty)) {
			refuse(conn, req, OTHER, "No trade " + req.getTradeReportRefID() + " alleged to " + user);
			return;
		}
		t.confirmed = true;
		TradeCaptureReportAck ack = ack(t, req.getTradeReportID(), TRANS_REPLACE, ACCEPT);
		ack.setTradeReportRefID(t.id);
		conn.send(ack);
		conn.send(report(t, TradeHandlingInstr.TradeConfirmation, SUBMIT, req.getTradeReportID()));
		conn.getExchange().push(t.initiator, report(t, TradeHandlingInstr.TradeConfirmation, SUBMIT, t.reportId));
	}

	private static void refuse(Conn conn, TradeCaptureReport req, int reason, String text) {
		TradeCaptureReportAck ack = new TradeCaptureReportAck();
		ack.setTradeReportID(req.getTradeReportID());
		ack.setTradeReportRejectReasonValue(reason);
		ack.setText(text);
		conn.send(ack);
	}

	/** The confirmed trade of a fill of an order: one side, the order's. */
	void fill(ExchangeStub exchange, ExchangeData.Rec user, PrivateHandler.KeptOrder o, long qty) {
		TrdCapRptSide side = new TrdCapRptSide();
		side.setSideValue(o.side);
		side.setTraderGroupID(user.get("local"));
		side.setSubID(user.get("name"));
		side.setPartyIDs(o.parties);
		KeptTrade t = new KeptTrade(handler.newId("T"), o.securityId, o.price, qty, null, List.of(side), user.get("name"), null, null);
		t.confirmed = true;
		trades.put(t.id, t);
		exchange.push(t.initiator, report(t, TradeHandlingInstr.TradeConfirmation, SUBMIT, null));
	}

	/** The user's trades: confirmations, and alleged reports of those not yet accepted. */
	void snapshot(Conn conn, String reqId) {
		String user = conn.getUser().get("name");
		List<TradeCaptureReport> list = new ArrayList<TradeCaptureReport>();
		for (KeptTrade t : trades.values()) {
			if (!user.equals(t.initiator) && !user.equals(t.counterparty))
				continue;
			TradeCaptureReport r = t.confirmed ? report(t, TradeHandlingInstr.TradeConfirmation, SUBMIT, null)
					: report(t, TradeHandlingInstr.OnePartyReportForPassThrough, ALLEGED, user.equals(t.initiator) ? t.reportId : null);
			r.setTradeRequestID(reqId);
			list.add(r);
		}
		TradeCaptureReport dummy = new TradeCaptureReport();
		dummy.setTradeRequestID(reqId);
		dummy.setTradeID(PrivateHandler.DUMMY_ID);
		PrivateHandler.snapshot(conn, list, dummy, r -> r.setLastRptRequestedValue(PrivateHandler.LAST));
	}

	private static TradeCaptureReportAck ack(KeptTrade t, String reportId, int trans, int type) {
		TradeCaptureReportAck ack = new TradeCaptureReportAck();
		ack.setTradeReportID(reportId);
		ack.setTradeID(t.id);
		ack.setTradeHandlingInstr(TradeHandlingInstr.OnePartyReportForPassThrough);
		ack.setTradeReportTransTypeValue(trans);
		ack.setTradeReportTypeValue(type);
		ack.setSecurityID(t.securityId);
		ack.setLastPx(t.px);
		ack.setLastQty(t.qty);
		ack.setTransactTime(t.time);
		ack.setMatchTypeValue(t.matchType);
		ack.setSides(t.sides);
		return ack;
	}

	/** A new report of the trade (its TradeID is also its TradeReportID). */
	private static TradeCaptureReport report(KeptTrade t, TradeHandlingInstr thi, int type, String refId) {
		TradeCaptureReport r = new TradeCaptureReport();
		r.setTradeID(t.id);
		r.setTradeReportID(t.id);
		r.setTradeReportRefID(refId);
		r.setTradeHandlingInstr(thi);
		r.setTradeReportTransTypeValue(TRANS_NEW);
		r.setTradeReportTypeValue(type);
		r.setSecurityID(t.securityId);
		r.setLastPx(t.px);
		r.setLastQty(t.qty);
		r.setTransactTime(t.time);
		r.setMatchTypeValue(t.matchType);
		r.setSides(t.sides);
		return r;
	}
}
