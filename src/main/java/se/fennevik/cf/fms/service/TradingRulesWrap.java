/*
 * Exposes a TradingRules object through a wrapper whose methods all lock the wrapper before
 * reading. Each getter hands back whatever the wrapped rules return, and copy gives a separate
 * TradingRulesImpl. The lock is the wrapper's own monitor, not the wrapped object's, so it only
 * orders access that goes through this wrapper.
 */
package se.fennevik.cf.fms.service;

import java.util.EnumSet;
import java.util.List;

import se.fennevik.marketmodel.MarketDataRule;
import se.fennevik.marketmodel.MarketOrderRule;
import se.fennevik.marketmodel.PartyRule;
import se.fennevik.marketmodel.PriceType;
import se.fennevik.marketmodel.TickRule;
import se.fennevik.marketmodel.TradeReportRule;
import se.fennevik.marketmodel.TradingRules;
import se.fennevik.marketmodel.TradingRulesImpl;

/**
 * Wrapper for a trading rules.
 */
public class TradingRulesWrap extends MarketModelWrap {

    /**
     * Final, so the wrapper always points at the rules passed to its constructor, and changes made
     * to that object by its other holders show through the getters.
     */
    private final TradingRules tradingRules;

    /**
     * Leaves the channel to the superclass's no-argument constructor; the other constructor passes
     * a channel to the superclass.
     */
    public TradingRulesWrap(TradingRules tradingRules) {
        this.tradingRules = tradingRules;
    }
    
    public TradingRulesWrap(TradingRules tradingRules, String channel) {
        super(channel);
        this.tradingRules = tradingRules;
    }

    /**
     * Make a copy of this wrap into a trading rules.
     * @return trading rules.
     */
    public synchronized TradingRules copy() {
        // Fills a new TradingRulesImpl by copyTo while holding the lock, so the result comes from
        // one read through this wrapper.
        TradingRulesImpl tradingRulesCopy = new TradingRulesImpl();
        tradingRules.copyTo(tradingRulesCopy);
        return tradingRulesCopy;
    }
    
    public synchronized List<TickRule> getTickRules() {
        return tradingRules.getTickRules();
    }

    /**
     * Boxed result: assigning it to an int unboxes it, which throws NullPointerException if the
     * rules hold no value.
     */
    public synchronized Integer getMinTradeVolume() {
        return tradingRules.getMinTradeVolume();
    }

    public synchronized Long getMinReserveOrderEuroValue() {
        return tradingRules.getMinReserveOrderEuroValue();
    }

    public synchronized Boolean getAllowReserveOrder() {
        return tradingRules.getAllowReserveOrder();
    }

    /**
     * The EnumSet is returned as the wrapped rules give it, and the lock is released on return, so
     * later reads or changes to the set are not guarded by this wrapper.
     */
    public synchronized EnumSet<MarketOrderRule> getMarketOrderRules() {
        return tradingRules.getMarketOrderRules();
    }

    public synchronized EnumSet<MarketDataRule> getMarketDataRules() {
        return tradingRules.getMarketDataRules();
    }

    public synchronized EnumSet<PartyRule> getPartyRules() {
        return tradingRules.getPartyRules();
    }

    public synchronized EnumSet<TradeReportRule> getTradeReportRules() {
        return tradingRules.getTradeReportRules();
    }

    public synchronized Long getRoundLotSize() {
        return tradingRules.getRoundLotSize();
    }

    public synchronized String getInstrRegistry() {
        return tradingRules.getInstrRegistry();
    }

    public synchronized String getTradedCurrency() {
        return tradingRules.getTradedCurrency();
    }

    public synchronized PriceType getPriceType() {
        return tradingRules.getPriceType();
    }

    public synchronized Integer getMaxOrderExpireDurationSeconds() {
        return tradingRules.getMaxOrderExpireDurationSeconds();
    }

    public synchronized Integer getMaxTradeTransBkdTimeDiffSeconds() {
        return tradingRules.getMaxTradeTransBkdTimeDiffSeconds();
    }

    public synchronized Boolean getInternalizeContinuousTrading() {
        return tradingRules.getInternalizeContinuousTrading();
    }

    public synchronized Boolean getInternalizeCallAuction() {
        return tradingRules.getInternalizeCallAuction();
    }

    public synchronized Integer getOrderProtectionAuctionTimeMinMillis() {
        return tradingRules.getOrderProtectionAuctionTimeMinMillis();
    }

    public synchronized Integer getOrderProtectionAuctionTimeMaxMillis() {
        return tradingRules.getOrderProtectionAuctionTimeMaxMillis();
    }

    public synchronized Integer getMissingReferencePriceAuctionTimeMinMillis() {
        return tradingRules.getMissingReferencePriceAuctionTimeMinMillis();
    }

    public synchronized Integer getMissingReferencePriceAuctionTimeMaxMillis() {
        return tradingRules.getMissingReferencePriceAuctionTimeMaxMillis();
    }

}
