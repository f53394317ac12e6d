// Stand-in for the maker's market model library: a market segment with its trading rules and phase.
package se.fennevik.marketmodel;

import java.io.Serializable;

public class MarketSegment implements Serializable {

	private String marketId;
	private String segmentId;
	private String parentSegmentId;
	private String description;
	private int revision;
	private TradingPhase tradingSessionStatus;
	private HaltReason haltReason;
	private final TradingRulesImpl tradingRules = new TradingRulesImpl();

	public MarketSegment() {
	}

	public MarketSegment(MarketSegment s) {
		marketId = s.marketId;
		segmentId = s.segmentId;
		parentSegmentId = s.parentSegmentId;
		description = s.description;
		revision = s.revision;
		tradingSessionStatus = s.tradingSessionStatus;
		haltReason = s.haltReason;
		s.tradingRules.copyTo(tradingRules);
	}

	public String getMarketId() {
		return marketId;
	}

	public void setMarketId(String marketId) {
		this.marketId = marketId;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public String getParentSegmentId() {
		return parentSegmentId;
	}

	public void setParentSegmentId(String parentSegmentId) {
		this.parentSegmentId = parentSegmentId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public TradingPhase getTradingSessionStatus() {
		return tradingSessionStatus;
	}

	public void setTradingSessionStatus(TradingPhase tradingSessionStatus) {
		this.tradingSessionStatus = tradingSessionStatus;
	}

	public HaltReason getHaltReason() {
		return haltReason;
	}

	public void setHaltReason(HaltReason haltReason) {
		this.haltReason = haltReason;
	}

	/**
	 * The rules set on the segment itself.
	 */
	public TradingRulesImpl getTradingRules() {
		return tradingRules;
	}

	/**
	 * The segment's rules as the defaults of its instruments; a segment has no level above it, so
	 * only unset lists and sets differ (empty instead of null).
	 */
	public TradingRules getTradingRulesWithDefaults() {
		return tradingRules.withDefaults(null);
	}

	@Deprecated
	public String getTradedCurrency() {
		return tradingRules.getTradedCurrency();
	}
}
