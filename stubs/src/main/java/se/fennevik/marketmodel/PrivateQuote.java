// Stand-in for the maker's market model library: a two-sided quote of the own trader group.
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.util.Set;

public class PrivateQuote implements Serializable {

	/**
	 * One side (buy or sell) of the quote.
	 */
	public static class QuoteSide implements Serializable {
		private int price;
		private long totalVolume;
		private long availVolume;
		private String publicOrderId;
		private Long priority;

		public Long getPriority() {
			return priority;
		}

		public void setPriority(Long priority) {
			this.priority = priority;
		}
	}

	private final String orderBookId;
	private final QuoteSide buy = new QuoteSide();
	private final QuoteSide sell = new QuoteSide();
	private QuoteStatus status;
	private QuoteRejectReason rejectReason;
	private String account;
	private long timestamp;
	private String ownerTraderGroupId;
	private String ownerSubId;
	private String quoteId;
	private String msgId;
	private String origMsgId;
	private boolean quoteValidation;
	private boolean paused;
	private boolean marketMaker;
	private Object attachment;
	private PartyIds<PartyId.ShortCode> partyIds;
	private Set<OrderRestriction> restrictions;

	public PrivateQuote(String orderBookId) {
		this.orderBookId = orderBookId;
	}

	public String getOrderBookId() {
		return orderBookId;
	}

	public QuoteSide getBuy() {
		return buy;
	}

	public QuoteSide getSell() {
		return sell;
	}

	public int getBuyPrice() {
		return buy.price;
	}

	public void setBuyPrice(int price) {
		buy.price = price;
	}

	public long getTotalBuyVolume() {
		return buy.totalVolume;
	}

	public void setTotalBuyVolume(long volume) {
		buy.totalVolume = volume;
	}

	public long getAvailBuyVolume() {
		return buy.availVolume;
	}

	public void setAvailBuyVolume(long volume) {
		buy.availVolume = volume;
	}

	public String getPublicBuyOrderId() {
		return buy.publicOrderId;
	}

	public void setPublicBuyOrderId(String id) {
		buy.publicOrderId = id;
	}

	public int getSellPrice() {
		return sell.price;
	}

	public void setSellPrice(int price) {
		sell.price = price;
	}

	public long getTotalSellVolume() {
		return sell.totalVolume;
	}

	public void setTotalSellVolume(long volume) {
		sell.totalVolume = volume;
	}

	public long getAvailSellVolume() {
		return sell.availVolume;
	}

	public void setAvailSellVolume(long volume) {
		sell.availVolume = volume;
	}

	public String getPublicSellOrderId() {
		return sell.publicOrderId;
	}

	public void setPublicSellOrderId(String id) {
		sell.publicOrderId = id;
	}

	public QuoteStatus getStatus() {
		return status;
	}

	public void setStatus(QuoteStatus status) {
		this.status = status;
	}

	public QuoteRejectReason getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(QuoteRejectReason rejectReason) {
		this.rejectReason = rejectReason;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getParticipantId() {
		return PrivateOrder.participantOf(ownerTraderGroupId);
	}

	public String getOwnerTraderGroupId() {
		return ownerTraderGroupId;
	}

	public void setOwnerTraderGroupId(String ownerTraderGroupId) {
		this.ownerTraderGroupId = ownerTraderGroupId;
	}

	public String getOwnerSubId() {
		return ownerSubId;
	}

	public void setOwnerSubId(String ownerSubId) {
		this.ownerSubId = ownerSubId;
	}

	public String getQuoteId() {
		return quoteId;
	}

	public void setQuoteId(String quoteId) {
		this.quoteId = quoteId;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getOrigMsgId() {
		return origMsgId;
	}

	public void setOrigMsgId(String origMsgId) {
		this.origMsgId = origMsgId;
	}

	public boolean isQuoteValidation() {
		return quoteValidation;
	}

	public void setQuoteValidation(boolean quoteValidation) {
		this.quoteValidation = quoteValidation;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isMarketMaker() {
		return marketMaker;
	}

	public void setMarketMaker(boolean marketMaker) {
		this.marketMaker = marketMaker;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public PartyIds<PartyId.ShortCode> getPartyIds() {
		return partyIds;
	}

	public void setPartyIds(PartyIds<PartyId.ShortCode> partyIds) {
		this.partyIds = partyIds;
	}

	public void setRestrictions(Set<OrderRestriction> restrictions) {
		this.restrictions = restrictions;
	}
}
