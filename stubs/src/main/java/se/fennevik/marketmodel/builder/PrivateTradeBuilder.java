// Stand-in for the maker's market model library: copies between trades and the trade capture messages.
package se.fennevik.marketmodel.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportAck;
import se.fennevik.fix.messages.TrdCapRptSide;
import se.fennevik.marketmodel.PrivateTrade;
import se.fennevik.marketmodel.PrivateTrade.MatchType;
import se.fennevik.marketmodel.PrivateTrade.TradeSide;
import se.fennevik.marketmodel.PrivateTrade.TradeState;
import se.fennevik.marketmodel.Side;

public class PrivateTradeBuilder {

	/**
	 * Where a built report goes.
	 */
	public enum TradeTarget {
		MARKET_PLACE
	}

	/**
	 * Where a copied report comes from.
	 */
	public enum TradeSource {
		MARKET_PLACE
	}

	// TradeReportTransType (487)
	private static final int TRANS_NEW = 0;
	private static final int TRANS_CANCEL = 1;
	private static final int TRANS_REPLACE = 2;
	// TradeReportType (856)
	private static final int TYPE_SUBMIT = 0;
	private static final int TYPE_ALLEGED = 1;
	private static final int TYPE_ACCEPT = 2;
	private static final int TYPE_DECLINE = 3;
	private static final int TYPE_CANCEL = 6;
	// MatchType (574)
	private static final int MATCH_INTERNAL = '1';
	private static final int MATCH_TWO_PARTY = '2';

	/**
	 * The trade's state gives the kind of report: CANCELLED a cancel; ACCEPT, DECLINE and ALLEGED
	 * the same report type as a replace of the received report; otherwise a submit, new when the
	 * trade has no report id yet and a replace of it when it has.
	 */
	public static void copyToTCR(PrivateTrade t, TradeCaptureReport msg, TradeTarget target) {
		msg.setTradeID(t.getTradeId());
		msg.setTradeReportID(t.getTradeReportId());
		msg.setSecurityID(t.getOrderBookId());
		msg.setLastPx(PriceQtyUtil.priceToFix(t.getPrice()));
		msg.setLastQty(t.getVolume());
		msg.setTransactTime(t.getExecutionTime());
		msg.setMatchTypeValue(matchTypeToFix(t.getMatchType()));
		TradeState state = t.getTradeState();
		if (state == TradeState.CANCELLED) {
			msg.setTradeReportTransTypeValue(TRANS_CANCEL);
			msg.setTradeReportTypeValue(TYPE_CANCEL);
		} else if (state == TradeState.ACCEPT || state == TradeState.DECLINE || state == TradeState.ALLEGED) {
			msg.setTradeReportTransTypeValue(TRANS_REPLACE);
			msg.setTradeReportTypeValue(state == TradeState.ACCEPT ? TYPE_ACCEPT
					: state == TradeState.DECLINE ? TYPE_DECLINE : TYPE_ALLEGED);
		} else {
			msg.setTradeReportTransTypeValue(t.getTradeReportId() == null ? TRANS_NEW : TRANS_REPLACE);
			msg.setTradeReportTypeValue(TYPE_SUBMIT);
		}
		List<TrdCapRptSide> sides = new ArrayList<>();
		sides.add(sideToFix(Side.BUY, t.getBuySide()));
		sides.add(sideToFix(Side.SELL, t.getSellSide()));
		msg.setSides(sides);
	}

	public static void copyFromTCR(TradeCaptureReport msg, PrivateTrade t, TradeSource source) {
		t.setTradeId(msg.getTradeID());
		t.setTradeReportId(msg.getTradeReportID());
		t.setReportingTime(msg.getSendingTime());
		copyTrade(t, msg.getLastPx(), msg.getLastQty(), msg.getTransactTime(), msg.getMatchTypeValue(),
				msg.getTradeReportTransTypeValue(), msg.getTradeReportTypeValue(), msg.getSides());
	}

	public static void copyFromTCR(TradeCaptureReportAck msg, PrivateTrade t) {
		t.setTradeId(msg.getTradeID());
		t.setTradeReportId(msg.getTradeReportID());
		t.setReportingTime(msg.getSendingTime());
		copyTrade(t, msg.getLastPx(), msg.getLastQty(), msg.getTransactTime(), msg.getMatchTypeValue(),
				msg.getTradeReportTransTypeValue(), msg.getTradeReportTypeValue(), msg.getSides());
	}

	/**
	 * A dummy report (TradeID "1") only closes an empty snapshot and carries no trade.
	 */
	public static boolean isDummy(TradeCaptureReport msg) {
		return BuilderUtil.DUMMY_ID.equals(msg.getTradeID());
	}

	/**
	 * With only one side in the report, the other one becomes the counter side still to be
	 * filled in (see PrivateTrade.getCounterSide); its data is kept.
	 */
	private static void copyTrade(PrivateTrade t, BigDecimal px, Long qty, Long time, Integer matchType,
			Integer transType, Integer reportType, List<TrdCapRptSide> sides) {
		t.setPrice(PriceQtyUtil.priceFromFix(px));
		t.setVolume(BuilderUtil.orZero(qty));
		t.setExecutionTime(BuilderUtil.orZero(time));
		t.setMatchType(matchTypeFromFix(matchType));
		t.setTradeState(tradeStateFromFix(transType, reportType));
		boolean buy = false;
		boolean sell = false;
		if (sides != null) {
			for (TrdCapRptSide s : sides) {
				Side side = EnumUtil.sideFromFix(s.getSideValue());
				if (side != null) {
					sideFromFix(s, t.getSide(side));
					buy |= side == Side.BUY;
					sell |= side == Side.SELL;
				}
			}
		}
		t.setCounterSide(buy == sell ? null : (buy ? Side.SELL : Side.BUY));
	}

	private static TrdCapRptSide sideToFix(Side side, TradeSide ts) {
		TrdCapRptSide s = new TrdCapRptSide();
		s.setSideValue(EnumUtil.sideToFix(side));
		s.setSideTradeReportID(ts.getTradeReportId());
		s.setTraderGroupID(ts.getTraderGroupId());
		s.setSubID(ts.getSubId());
		s.setPartyIDs(BuilderUtil.partiesToFix(ts.getPartyIds()));
		return s;
	}

	private static void sideFromFix(TrdCapRptSide s, TradeSide ts) {
		ts.setTradeReportId(s.getSideTradeReportID());
		ts.setTraderGroupId(s.getTraderGroupID());
		ts.setSubId(s.getSubID());
		ts.setPartyIds(BuilderUtil.partiesFromFix(s.getPartyIDs()));
	}

	private static TradeState tradeStateFromFix(Integer transType, Integer reportType) {
		if ((transType != null && transType == TRANS_CANCEL) || (reportType != null && reportType == TYPE_CANCEL)) {
			return TradeState.CANCELLED;
		}
		if (reportType == null) {
			return null;
		}
		switch (reportType) {
		case TYPE_SUBMIT:
			return TradeState.SUBMIT;
		case TYPE_ALLEGED:
			return TradeState.ALLEGED;
		case TYPE_ACCEPT:
			return TradeState.ACCEPT;
		case TYPE_DECLINE:
			return TradeState.DECLINE;
		default:
			return null;
		}
	}

	private static MatchType matchTypeFromFix(Integer v) {
		if (v == null) {
			return null;
		}
		return v == MATCH_INTERNAL ? MatchType.INTERNAL : v == MATCH_TWO_PARTY ? MatchType.TWO_PARTY_REPORT : null;
	}

	private static Integer matchTypeToFix(MatchType m) {
		if (m == null) {
			return null;
		}
		return m == MatchType.INTERNAL ? MATCH_INTERNAL : MATCH_TWO_PARTY;
	}
}
