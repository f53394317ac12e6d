/*
 * Wraps one PrivateTrade for the service layer. Messages fill it: TradeCaptureReport and
 * TradeCaptureReportAck go through PrivateTradeBuilder, and createTCR turns the trade back into an
 * outgoing TradeCaptureReport. Locked getters read it. Package methods let session code filter
 * trades by organisation or trade condition, and change local state such as the relation, the
 * pending counter side and the trade state. The trade and its mutators share the wrap's lock,
 * while the relation is volatile and read without it.
 */
package se.fennevik.cf.fms.service;

import java.util.List;
import java.util.Set;

import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportAck;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;
import se.fennevik.marketmodel.PrivateTrade;
import se.fennevik.marketmodel.Side;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;

public class PrivateTradeWrap extends MarketModelWrap implements OrderBookIdProvider {
    /**
     * Assigned only in constructors; all later changes go into this same object through the
     * builder or its setters.
     */
    private PrivateTrade trade;
    private static final String shortDesc = "Internal Trade";

    public enum TradeRelation {
        MARKETPLACE,
        INITIATOR,
        ACCEPTOR;
    }
    /**
     * Null until updateRelation is called, so before that all three of the "Related" checks return
     * false.
     */
    private volatile TradeRelation relation;

    /**
     * Uses the superclass's no-argument constructor, and wraps the given trade object itself, so
     * later updates change it too.
     */
    public PrivateTradeWrap(PrivateTrade t) {
        trade = t;
    }

    PrivateTradeWrap(String orderBookId, TradeCaptureReport msg, PrivateTradeBuilder.TradeSource source, String channel) {
        super(channel);
        this.trade = new PrivateTrade(orderBookId);
        // Starts from an empty trade for the given order book and fills it from the report as read
        // for the given source.
        update(msg, source);
    }

    PrivateTradeWrap(String orderBookId, TradeCaptureReport msg, PrivateTradeBuilder.TradeSource source, String channel, String tradeId) {
        this(orderBookId, msg, source, channel);
        // Runs after the report is copied in, so the given ID replaces any report ID the message
        // set.
        trade.setTradeReportId(tradeId);
    }

    PrivateTradeWrap(String orderBookId, TradeCaptureReportAck msg, String channel) {
        super(channel);
        this.trade = new PrivateTrade(orderBookId);
        update(msg);
    }

    PrivateTradeWrap(PrivateTrade t, String id) {
        trade = t;
        // Sets the ID on the caller's trade object itself.
        trade.setTradeReportId(id);
    }

    public synchronized PrivateTrade copy() {
        // Taken under the lock through PrivateTrade's copy constructor.
        return new PrivateTrade(trade);
    }

    public synchronized Side getActiveSide() {
        return trade.getActiveSide();
    }

    public synchronized PrivateTrade.TradeSide getBuySide() {
        return trade.getBuySide();
    }

    public synchronized Side getCounterSide() {
        return trade.getCounterSide();
    }

    public synchronized long getExecutionTime() {
        return trade.getExecutionTime();
    }

    public synchronized  boolean isInsideSpread() {
        return trade.isInsideSpread();
    }

    public synchronized PrivateTrade.MatchType getMatchType() {
        return trade.getMatchType();
    }

    @Override
    public synchronized String getOrderBookId() {
        return trade.getOrderBookId();
    }

    public synchronized int getPrice() {
        return trade.getPrice();
    }

    public synchronized long getReportingTime() {
        return trade.getReportingTime();
    }

    public synchronized PrivateTrade.TradeSide getSellSide() {
        return trade.getSellSide();
    }

    public synchronized PrivateTrade.TradeSide getSide(Side s) {
        return trade.getSide(s);
    }

    public synchronized Set<PrivateTrade.TradeCondition> getTradeConditions() {
        return trade.getTradeConditions();
    }

    public synchronized String getTradeId() {
        return trade.getTradeId();
    }

    public synchronized String getTradeReportId() {
        return trade.getTradeReportId();
    }

    public synchronized void setTradeReportId(String tradeReportId) {
        trade.setTradeReportId(tradeReportId);
    }

    public synchronized PrivateTrade.TradeState getTradeState() {
        return trade.getTradeState();
    }

    public synchronized long getTradeTime() {
        return trade.getTradeTime();
    }

    public synchronized PrivateTrade.TradeType getTradeType() {
        return trade.getTradeType();
    }

    public synchronized  long getVolume() {
        return trade.getVolume();
    }

    public synchronized PrivateTrade.SecondaryTradeType getSecondaryTradeType() {
        return trade.getSecondaryTradeType();
    }

    public synchronized PrivateTrade.OrderCategory getOrderCategory() {
        return trade.getOrderCategory();
    }

    public synchronized PrivateTrade.TradePriceCondition getTradePriceCondition() {
        return trade.getTradePriceCondition();
    }

    public synchronized PartyIds<PartyId.ShortCode> getPartyIds(Side side) {
        // Any side other than SELL, null included, yields the buy side's party IDs.
        return side == Side.SELL ? trade.getSellSide().getPartyIds() : trade.getBuySide().getPartyIds();
    }

    public synchronized List<PrivateTrade.TradeRegPublication> getTradeRegPublicationGrps() {
        return trade.getTradeRegPublicationList();
    }

    public synchronized String getTradeRegPublication() {
        // Flattens the publication groups into one string through TradeRegPublication.toDbString.
        return PrivateTrade.TradeRegPublication.toDbString(getTradeRegPublicationGrps());
    }

    public TradeRelation getRelation() {
        // Read without the lock; the volatile field makes the latest value from updateRelation
        // visible.
        return relation;
    }

    public boolean isInitiatorRelated() {
        return relation == TradeRelation.INITIATOR;
    }

    public boolean isAcceptorRelated() {
        return relation == TradeRelation.ACCEPTOR;
    }

    public boolean isMarketplaceRelated() {
        return relation == TradeRelation.MARKETPLACE;
    }

    @Override
    public synchronized String toString() {
        String tradeId = getTradeId();
        // Falls back to the trade report ID when no trade ID is set.
        return tradeId != null ? tradeId : getTradeReportId();
    }

    @Override
    public String toLogString() {
        String tradeId = getTradeId();
        // A trade with volume 500 at price 120 logs as "<id>: 500@120", where the id follows the
        // same fallback as toString.
        return (tradeId != null ? tradeId : getTradeReportId()) + ": " + getVolume() + "@" + getPrice();
    }

    @Override
    public String toPresentationString() {
        String tradeId = getTradeId();
        return (tradeId != null ? tradeId : getTradeReportId()) + ": " + getVolume() + "@" + getPrice();
    }

    public String dbgDump() {
        // Reads the trade without taking the lock. Each attribute is written as "label=value, "; a
        // null match type or counter side prints "-", and other null strings print "null".
        PrivateTrade t = trade;
        PrivateTrade.MatchType mt = t.getMatchType();
        Side cs = t.getCounterSide();
        return "PrivateTrade: "
                + attr("tradeId", t.getTradeId())
                + attr("tradeReportId", t.getTradeReportId())
                + attr("matchType", mt != null ? mt.toString() : "-")
                + attr("tradeState", "" + t.getTradeState())
                + attr("tradeType", "" + t.getTradeType())
                + attr("price", "" + t.getPrice())
                + attr("volume", "" + t.getVolume())
                + attr("execTime", "" + t.getExecutionTime())
                + attr("rptTime", "" + t.getReportingTime())
                + attr("counterSide", cs!= null ? cs.toString() : "-")
                + attr("tradeConditions", t.getTradeConditions().toString())
                + dbgSide("Buy side", t.getBuySide())
                + dbgSide("Sell side", t.getSellSide());

    }

    private String dbgSide(String label, PrivateTrade.TradeSide s) {
        // Shows the side's sub ID as user and its trader group ID as tg.
        return label + ": " + attr("user", s.getSubId()) + attr("tg", s.getTraderGroupId());
    }

    private String attr(String label, String val) {
        return label + "=" + val + ", ";
    }

    /*
     * Methods for session side filtering
     */

    synchronized boolean matchOrg(String org, Side side) {
        // Defaults to a case-insensitive substring match on the participant ID.
        return matchOrg(org, side, false, false);
    }

    synchronized boolean matchOrg(String org, Side side, boolean exactMatch, boolean matchProvider) {
        // A null or blank filter matches every trade.
        if (org == null || org.trim().length() == 0) {
            return true;
        }
        // Only the filter is trimmed; both strings are lowercased, so matching ignores case.
        String filter = org.trim().toLowerCase();
        String matchStr;
        // matchProvider selects the side's trader group ID instead of its participant ID.
        if (matchProvider) {
            matchStr = trade.getSide(side).getTraderGroupId().toLowerCase();
        } else {
            matchStr = trade.getSide(side).getParticipantId().toLowerCase();
        }
        if (exactMatch) {
            return matchStr.equals(filter);
        }
        // Example: the filter " AB " becomes "ab", and the participant "XABY" lowercases to
        // "xaby", which contains it, so this returns true, while an exact match would return
        // false.
        return matchStr.contains(filter);
    }

    synchronized boolean matchTradeCondition(PrivateTrade.TradeCondition tradeCondition) {
        if (tradeCondition == null) {
            // No condition means no filtering.
            return true;
        }
        return trade.getTradeConditions().contains(tradeCondition);
    }

    /*
     * Methods for interaction with market model
     */

    synchronized TradeCaptureReport createTCR(PrivateTradeBuilder.TradeTarget target) {
        TradeCaptureReport msg = new TradeCaptureReport();
        PrivateTradeBuilder.copyToTCR(trade, msg, target);
        // Cleared after the builder copy, so the outgoing report carries no trade ID.
        msg.setTradeID(null);
        return msg;
    }

    /**
     * Update local state from external source
     */
    synchronized void update(TradeCaptureReport msg, PrivateTradeBuilder.TradeSource source) {
        // How the report's fields map onto the trade depends on the source passed in.
        PrivateTradeBuilder.copyFromTCR(msg, trade, source);
    }

    /**
     * Update local state from external source
     */
    synchronized void update(TradeCaptureReportAck msg) {
        PrivateTradeBuilder.copyFromTCR(msg, trade);
    }

    /**
     * Update local state
     */
    synchronized void updateRelation(TradeRelation value) {
        relation = value;
    }

    /**
     * Update local state
     */
    synchronized void updateSides(PrivateTradeWrap tw) {
        // A null counter side means no side is pending, and the call changes nothing.
        Side counterSide = trade.getCounterSide();
        if (counterSide == null) {
            return;
        }
        if (counterSide.equals(Side.BUY)) {
            // Copies only the counter side's details from the other wrap; this trade's other side
            // stays as it is.
            trade.getBuySide().set(tw.getBuySide());
        } else {
            trade.getSellSide().set(tw.getSellSide());
        }
        // Clearing the counter side makes any later call return early until a counter side is set
        // again.
        trade.setCounterSide(null);
    }

    /**
     * Update local state
     */
    synchronized void updateStatus(PrivateTrade.TradeState state) {
        trade.setTradeState(state);
    }

    public String getShortDescription() {
        return shortDesc;
    }
}
