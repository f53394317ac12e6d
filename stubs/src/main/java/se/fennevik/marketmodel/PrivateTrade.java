// Stand-in for the maker's market model library: a trade or trade report of the own trader group.
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PrivateTrade implements Serializable {

	/**
	 * FIX MatchType of a trade report.
	 */
	public enum MatchType {
		INTERNAL,
		TWO_PARTY_REPORT
	}

	public enum TradeState {
		SUBMIT,
		ALLEGED,
		ACCEPT,
		DECLINE,
		CANCELLED
	}

	public enum TradeType {
	}

	public enum SecondaryTradeType {
	}

	public enum OrderCategory {
	}

	public enum TradePriceCondition {
	}

	public enum TradeCondition {
	}

	/**
	 * One regulatory publication entry (type and reason) of a trade.
	 */
	public static class TradeRegPublication implements Serializable {
		private int type;
		private int reason;

		/**
		 * Writes the entries as "type:reason", separated by ';', e.g. "0:1;2:3"; an empty list
		 * gives "".
		 */
		public static String toDbString(List<TradeRegPublication> list) {
			StringBuilder sb = new StringBuilder();
			for (TradeRegPublication p : list) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(p.type).append(':').append(p.reason);
			}
			return sb.toString();
		}
	}

	/**
	 * The buy or sell side of a trade.
	 */
	public static class TradeSide implements Serializable {
		private String traderGroupId;
		private String subId;
		private String tradeReportId;
		private PartyIds<PartyId.ShortCode> partyIds;

		public String getParticipantId() {
			return PrivateOrder.participantOf(traderGroupId);
		}

		public String getTraderGroupId() {
			return traderGroupId;
		}

		public void setTraderGroupId(String traderGroupId) {
			this.traderGroupId = traderGroupId;
		}

		public String getSubId() {
			return subId;
		}

		public void setSubId(String subId) {
			this.subId = subId;
		}

		public String getTradeReportId() {
			return tradeReportId;
		}

		public void setTradeReportId(String tradeReportId) {
			this.tradeReportId = tradeReportId;
		}

		public PartyIds<PartyId.ShortCode> getPartyIds() {
			return partyIds;
		}

		public void setPartyIds(PartyIds<PartyId.ShortCode> partyIds) {
			this.partyIds = partyIds;
		}

		public void set(TradeSide s) {
			traderGroupId = s.traderGroupId;
			subId = s.subId;
			tradeReportId = s.tradeReportId;
			partyIds = s.partyIds;
		}
	}

	private final String orderBookId;
	private String tradeId;
	private String tradeReportId;
	private MatchType matchType;
	private TradeState tradeState;
	private TradeType tradeType;
	private SecondaryTradeType secondaryTradeType;
	private OrderCategory orderCategory;
	private TradePriceCondition tradePriceCondition;
	private int price;
	private long volume;
	private long executionTime;
	private long reportingTime;
	private long tradeTime;
	private boolean insideSpread;
	private Side activeSide;
	private Side counterSide;
	private final TradeSide buySide = new TradeSide();
	private final TradeSide sellSide = new TradeSide();
	private final Set<TradeCondition> tradeConditions = EnumSet.noneOf(TradeCondition.class);
	private final List<TradeRegPublication> tradeRegPublicationList = new ArrayList<>();

	public PrivateTrade(String orderBookId) {
		this.orderBookId = orderBookId;
	}

	public PrivateTrade(PrivateTrade t) {
		orderBookId = t.orderBookId;
		tradeId = t.tradeId;
		tradeReportId = t.tradeReportId;
		matchType = t.matchType;
		tradeState = t.tradeState;
		tradeType = t.tradeType;
		secondaryTradeType = t.secondaryTradeType;
		orderCategory = t.orderCategory;
		tradePriceCondition = t.tradePriceCondition;
		price = t.price;
		volume = t.volume;
		executionTime = t.executionTime;
		reportingTime = t.reportingTime;
		tradeTime = t.tradeTime;
		insideSpread = t.insideSpread;
		activeSide = t.activeSide;
		counterSide = t.counterSide;
		buySide.set(t.buySide);
		sellSide.set(t.sellSide);
		tradeConditions.addAll(t.tradeConditions);
		tradeRegPublicationList.addAll(t.tradeRegPublicationList);
	}

	public String getOrderBookId() {
		return orderBookId;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public String getTradeReportId() {
		return tradeReportId;
	}

	public void setTradeReportId(String tradeReportId) {
		this.tradeReportId = tradeReportId;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(MatchType matchType) {
		this.matchType = matchType;
	}

	public TradeState getTradeState() {
		return tradeState;
	}

	public void setTradeState(TradeState tradeState) {
		this.tradeState = tradeState;
	}

	public TradeType getTradeType() {
		return tradeType;
	}

	public SecondaryTradeType getSecondaryTradeType() {
		return secondaryTradeType;
	}

	public OrderCategory getOrderCategory() {
		return orderCategory;
	}

	public TradePriceCondition getTradePriceCondition() {
		return tradePriceCondition;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public long getReportingTime() {
		return reportingTime;
	}

	public void setReportingTime(long reportingTime) {
		this.reportingTime = reportingTime;
	}

	public long getTradeTime() {
		return tradeTime;
	}

	public boolean isInsideSpread() {
		return insideSpread;
	}

	public Side getActiveSide() {
		return activeSide;
	}

	public Side getCounterSide() {
		return counterSide;
	}

	public void setCounterSide(Side counterSide) {
		this.counterSide = counterSide;
	}

	public TradeSide getBuySide() {
		return buySide;
	}

	public TradeSide getSellSide() {
		return sellSide;
	}

	public TradeSide getSide(Side side) {
		return side == Side.BUY ? buySide : sellSide;
	}

	public Set<TradeCondition> getTradeConditions() {
		return tradeConditions;
	}

	public List<TradeRegPublication> getTradeRegPublicationList() {
		return tradeRegPublicationList;
	}
}
