// Stand-in for the maker's market model library: an instrument (order book) with its trading rules and status.
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class Instrument implements Serializable {

	/**
	 * The trading status of an instrument.
	 */
	public static class Status implements Serializable {
		private TradingPhase securityState;
		private HaltReason haltReason;
		private EnumSet<FinancialStatus> financialStatus = EnumSet.noneOf(FinancialStatus.class);
		private EnumSet<CorporateActionStatus> corporateActions = EnumSet.noneOf(CorporateActionStatus.class);
		private boolean dueToRelated;
		private boolean inViewOfCommon;

		public TradingPhase getSecurityState() {
			return securityState;
		}

		public void setSecurityState(TradingPhase securityState) {
			this.securityState = securityState;
		}

		public HaltReason getHaltReason() {
			return haltReason;
		}

		public void setHaltReason(HaltReason haltReason) {
			this.haltReason = haltReason;
		}

		public EnumSet<FinancialStatus> getFinancialStatus() {
			return financialStatus;
		}

		public void setFinancialStatus(EnumSet<FinancialStatus> financialStatus) {
			this.financialStatus = financialStatus;
		}

		public EnumSet<CorporateActionStatus> getCorporateActions() {
			return corporateActions;
		}

		public boolean isDueToRelated() {
			return dueToRelated;
		}

		public void setDueToRelated(boolean dueToRelated) {
			this.dueToRelated = dueToRelated;
		}

		public boolean isInViewOfCommon() {
			return inViewOfCommon;
		}

		public void setInViewOfCommon(boolean inViewOfCommon) {
			this.inViewOfCommon = inViewOfCommon;
		}

		void set(Status s) {
			securityState = s.securityState;
			haltReason = s.haltReason;
			financialStatus = EnumSet.copyOf(s.financialStatus);
			corporateActions = EnumSet.copyOf(s.corporateActions);
			dueToRelated = s.dueToRelated;
			inViewOfCommon = s.inViewOfCommon;
		}
	}

	private String id;
	private String marketId;
	private String marketSegmentId;
	private String xml;
	private final Map<SecurityIdSource, String> altIds = new EnumMap<>(SecurityIdSource.class);
	private final TradingRulesImpl tradingRules = new TradingRulesImpl();
	private TradingRules tradingRulesDefaults;
	private final Status status = new Status();

	public Instrument() {
	}

	public Instrument(Instrument i) {
		id = i.id;
		marketId = i.marketId;
		marketSegmentId = i.marketSegmentId;
		xml = i.xml;
		altIds.putAll(i.altIds);
		i.tradingRules.copyTo(tradingRules);
		tradingRulesDefaults = i.tradingRulesDefaults;
		status.set(i.status);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMarketId() {
		return marketId;
	}

	public void setMarketId(String marketId) {
		this.marketId = marketId;
	}

	public String getMarketSegmentId() {
		return marketSegmentId;
	}

	public void setMarketSegmentId(String marketSegmentId) {
		this.marketSegmentId = marketSegmentId;
	}

	public String getXML() {
		return xml;
	}

	public void setXML(String xml) {
		this.xml = xml;
	}

	/**
	 * The instrument's own map, changed in place by the builder.
	 */
	public Map<SecurityIdSource, String> getAltIds() {
		return altIds;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The rules set on the instrument itself.
	 */
	public TradingRulesImpl getTradingRules() {
		return tradingRules;
	}

	/**
	 * The instrument's own rules, each one not set there taken from the defaults (its segment's
	 * rules).
	 */
	public TradingRules getTradingRulesWithDefaults() {
		return tradingRules.withDefaults(tradingRulesDefaults);
	}

	public void setTradingRulesDefaults(TradingRules defaults) {
		this.tradingRulesDefaults = defaults;
	}

	@Deprecated
	public String getInstrRegistry() {
		return getTradingRulesWithDefaults().getInstrRegistry();
	}

	@Deprecated
	public long getRoundLotSize() {
		Long v = getTradingRulesWithDefaults().getRoundLotSize();
		return v != null ? v : 0;
	}

	@Deprecated
	public int getMinTradeVolume() {
		Integer v = getTradingRulesWithDefaults().getMinTradeVolume();
		return v != null ? v : 0;
	}

	/**
	 * True when any market order rule applies.
	 */
	@Deprecated
	public boolean getAllowMarketOrder() {
		return !getTradingRulesWithDefaults().getMarketOrderRules().isEmpty();
	}

	@Deprecated
	public boolean getAllowReserveOrder() {
		return Boolean.TRUE.equals(getTradingRulesWithDefaults().getAllowReserveOrder());
	}

	/**
	 * True while the instrument is in order protection mode.
	 */
	@Deprecated
	public boolean getOrderProtection() {
		return status.getFinancialStatus().contains(FinancialStatus.ORDER_PROTECTION_MODE);
	}

	@Deprecated
	public PriceType getPriceType() {
		return getTradingRulesWithDefaults().getPriceType();
	}

	@Deprecated
	public List<TickRule> getTickRules() {
		return getTradingRulesWithDefaults().getTickRules();
	}

	@Deprecated
	public String getTradedCurrency() {
		return getTradingRulesWithDefaults().getTradedCurrency();
	}
}
