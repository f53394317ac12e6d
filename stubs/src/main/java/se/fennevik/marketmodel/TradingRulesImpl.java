// Stand-in for the maker's market model library: the trading rules held by a segment or an instrument.
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TradingRulesImpl implements TradingRules, Serializable {

	private List<TickRule> tickRules;
	private Integer minTradeVolume;
	private Long minReserveOrderEuroValue;
	private Boolean allowReserveOrder;
	private EnumSet<MarketOrderRule> marketOrderRules;
	private EnumSet<MarketDataRule> marketDataRules;
	private EnumSet<PartyRule> partyRules;
	private EnumSet<TradeReportRule> tradeReportRules;
	private Long roundLotSize;
	private String instrRegistry;
	private String tradedCurrency;
	private PriceType priceType;
	private Integer maxOrderExpireDurationSeconds;
	private Integer maxTradeTransBkdTimeDiffSeconds;
	private Boolean internalizeContinuousTrading;
	private Boolean internalizeCallAuction;
	private Integer orderProtectionAuctionTimeMinMillis;
	private Integer orderProtectionAuctionTimeMaxMillis;
	private Integer missingReferencePriceAuctionTimeMinMillis;
	private Integer missingReferencePriceAuctionTimeMaxMillis;

	@Override
	public List<TickRule> getTickRules() {
		return tickRules;
	}

	@Override
	public Integer getMinTradeVolume() {
		return minTradeVolume;
	}

	public void setMinTradeVolume(Integer minTradeVolume) {
		this.minTradeVolume = minTradeVolume;
	}

	@Override
	public Long getMinReserveOrderEuroValue() {
		return minReserveOrderEuroValue;
	}

	@Override
	public Boolean getAllowReserveOrder() {
		return allowReserveOrder;
	}

	@Override
	public EnumSet<MarketOrderRule> getMarketOrderRules() {
		return marketOrderRules;
	}

	@Override
	public EnumSet<MarketDataRule> getMarketDataRules() {
		return marketDataRules;
	}

	@Override
	public EnumSet<PartyRule> getPartyRules() {
		return partyRules;
	}

	@Override
	public EnumSet<TradeReportRule> getTradeReportRules() {
		return tradeReportRules;
	}

	@Override
	public Long getRoundLotSize() {
		return roundLotSize;
	}

	public void setRoundLotSize(Long roundLotSize) {
		this.roundLotSize = roundLotSize;
	}

	@Override
	public String getInstrRegistry() {
		return instrRegistry;
	}

	@Override
	public String getTradedCurrency() {
		return tradedCurrency;
	}

	public void setTradedCurrency(String tradedCurrency) {
		this.tradedCurrency = tradedCurrency;
	}

	@Override
	public PriceType getPriceType() {
		return priceType;
	}

	@Override
	public Integer getMaxOrderExpireDurationSeconds() {
		return maxOrderExpireDurationSeconds;
	}

	@Override
	public Integer getMaxTradeTransBkdTimeDiffSeconds() {
		return maxTradeTransBkdTimeDiffSeconds;
	}

	@Override
	public Boolean getInternalizeContinuousTrading() {
		return internalizeContinuousTrading;
	}

	@Override
	public Boolean getInternalizeCallAuction() {
		return internalizeCallAuction;
	}

	@Override
	public Integer getOrderProtectionAuctionTimeMinMillis() {
		return orderProtectionAuctionTimeMinMillis;
	}

	@Override
	public Integer getOrderProtectionAuctionTimeMaxMillis() {
		return orderProtectionAuctionTimeMaxMillis;
	}

	@Override
	public Integer getMissingReferencePriceAuctionTimeMinMillis() {
		return missingReferencePriceAuctionTimeMinMillis;
	}

	@Override
	public Integer getMissingReferencePriceAuctionTimeMaxMillis() {
		return missingReferencePriceAuctionTimeMaxMillis;
	}

	@Override
	public void copyTo(TradingRulesImpl t) {
		t.tickRules = tickRules != null ? new ArrayList<>(tickRules) : null;
		t.minTradeVolume = minTradeVolume;
		t.minReserveOrderEuroValue = minReserveOrderEuroValue;
		t.allowReserveOrder = allowReserveOrder;
		t.marketOrderRules = marketOrderRules != null ? EnumSet.copyOf(marketOrderRules) : null;
		t.marketDataRules = marketDataRules != null ? EnumSet.copyOf(marketDataRules) : null;
		t.partyRules = partyRules != null ? EnumSet.copyOf(partyRules) : null;
		t.tradeReportRules = tradeReportRules != null ? EnumSet.copyOf(tradeReportRules) : null;
		t.roundLotSize = roundLotSize;
		t.instrRegistry = instrRegistry;
		t.tradedCurrency = tradedCurrency;
		t.priceType = priceType;
		t.maxOrderExpireDurationSeconds = maxOrderExpireDurationSeconds;
		t.maxTradeTransBkdTimeDiffSeconds = maxTradeTransBkdTimeDiffSeconds;
		t.internalizeContinuousTrading = internalizeContinuousTrading;
		t.internalizeCallAuction = internalizeCallAuction;
		t.orderProtectionAuctionTimeMinMillis = orderProtectionAuctionTimeMinMillis;
		t.orderProtectionAuctionTimeMaxMillis = orderProtectionAuctionTimeMaxMillis;
		t.missingReferencePriceAuctionTimeMinMillis = missingReferencePriceAuctionTimeMinMillis;
		t.missingReferencePriceAuctionTimeMaxMillis = missingReferencePriceAuctionTimeMaxMillis;
	}

	/**
	 * Returns new rules in which every rule not set here is taken from the defaults (which may be
	 * null). Lists and sets set at neither level come out empty, never null.
	 */
	TradingRulesImpl withDefaults(TradingRules d) {
		TradingRulesImpl r = new TradingRulesImpl();
		if (d != null) {
			d.copyTo(r);
		}
		r.tickRules = pick(tickRules, r.tickRules, new ArrayList<>());
		r.minTradeVolume = pick(minTradeVolume, r.minTradeVolume, null);
		r.minReserveOrderEuroValue = pick(minReserveOrderEuroValue, r.minReserveOrderEuroValue, null);
		r.allowReserveOrder = pick(allowReserveOrder, r.allowReserveOrder, null);
		r.marketOrderRules = pick(marketOrderRules, r.marketOrderRules, EnumSet.noneOf(MarketOrderRule.class));
		r.marketDataRules = pick(marketDataRules, r.marketDataRules, EnumSet.noneOf(MarketDataRule.class));
		r.partyRules = pick(partyRules, r.partyRules, EnumSet.noneOf(PartyRule.class));
		r.tradeReportRules = pick(tradeReportRules, r.tradeReportRules, EnumSet.noneOf(TradeReportRule.class));
		r.roundLotSize = pick(roundLotSize, r.roundLotSize, null);
		r.instrRegistry = pick(instrRegistry, r.instrRegistry, null);
		r.tradedCurrency = pick(tradedCurrency, r.tradedCurrency, null);
		r.priceType = pick(priceType, r.priceType, null);
		r.maxOrderExpireDurationSeconds = pick(maxOrderExpireDurationSeconds, r.maxOrderExpireDurationSeconds, null);
		r.maxTradeTransBkdTimeDiffSeconds = pick(maxTradeTransBkdTimeDiffSeconds, r.maxTradeTransBkdTimeDiffSeconds, null);
		r.internalizeContinuousTrading = pick(internalizeContinuousTrading, r.internalizeContinuousTrading, null);
		r.internalizeCallAuction = pick(internalizeCallAuction, r.internalizeCallAuction, null);
		r.orderProtectionAuctionTimeMinMillis = pick(orderProtectionAuctionTimeMinMillis, r.orderProtectionAuctionTimeMinMillis, null);
		r.orderProtectionAuctionTimeMaxMillis = pick(orderProtectionAuctionTimeMaxMillis, r.orderProtectionAuctionTimeMaxMillis, null);
		r.missingReferencePriceAuctionTimeMinMillis = pick(missingReferencePriceAuctionTimeMinMillis,
				r.missingReferencePriceAuctionTimeMinMillis, null);
		r.missingReferencePriceAuctionTimeMaxMillis = pick(missingReferencePriceAuctionTimeMaxMillis,
				r.missingReferencePriceAuctionTimeMaxMillis, null);
		return r;
	}

	private static <T> T pick(T own, T dflt, T none) {
		return own != null ? own : (dflt != null ? dflt : none);
	}
}
