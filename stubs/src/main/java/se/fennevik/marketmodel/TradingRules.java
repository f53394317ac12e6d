// Stand-in for the maker's market model library: the trading rules of a segment or an instrument.
package se.fennevik.marketmodel;

import java.util.EnumSet;
import java.util.List;

/**
 * A null value means the rule is not set at this level.
 */
public interface TradingRules {

	List<TickRule> getTickRules();

	Integer getMinTradeVolume();

	Long getMinReserveOrderEuroValue();

	Boolean getAllowReserveOrder();

	EnumSet<MarketOrderRule> getMarketOrderRules();

	EnumSet<MarketDataRule> getMarketDataRules();

	EnumSet<PartyRule> getPartyRules();

	EnumSet<TradeReportRule> getTradeReportRules();

	Long getRoundLotSize();

	String getInstrRegistry();

	String getTradedCurrency();

	PriceType getPriceType();

	Integer getMaxOrderExpireDurationSeconds();

	Integer getMaxTradeTransBkdTimeDiffSeconds();

	Boolean getInternalizeContinuousTrading();

	Boolean getInternalizeCallAuction();

	Integer getOrderProtectionAuctionTimeMinMillis();

	Integer getOrderProtectionAuctionTimeMaxMillis();

	Integer getMissingReferencePriceAuctionTimeMinMillis();

	Integer getMissingReferencePriceAuctionTimeMaxMillis();

	/**
	 * Copies every rule into the target.
	 */
	void copyTo(TradingRulesImpl target);
}
