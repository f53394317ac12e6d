// Stand-in for the maker's market model library: an order of the own trader group.
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import se.fennevik.fix.messages.enumeration.AuctionType;

public class PrivateOrder implements Serializable {

	public enum OrderType {
	}

	public enum RefreshMethod {
	}

	public enum RefreshWhen {
	}

	public enum TimeInForce {
	}

	private Object attachment;
	private String account;
	private long availVolume;
	private int averagePrice;
	private String clientOrderId;
	private long displayVolume;
	private long expireTime;
	private Lot lot;
	private long minVolume;
	private AuctionType auctionType;
	private boolean sweepOrderbook;
	private String orderBookId;
	private String orderId;
	private OrderType orderType;
	private long orderVolume;
	private String origClientOrderId;
	private String ownerSubId;
	private String ownerTraderGroupId;
	private String enteringTraderGroupId;
	private int price;
	private Long priority;
	private String publicId;
	private RefreshMethod refreshMethod;
	private long refreshVolumeFixed;
	private long refreshVolumeHigh;
	private long refreshVolumeInitial;
	private long refreshVolumeLow;
	private long refreshVolumeMinIncr;
	private long refreshVolumeSteps;
	private RefreshWhen refreshWhen;
	private Set<OrderRestriction> restrictions = EnumSet.noneOf(OrderRestriction.class);
	private Side side;
	private OrderStatus status;
	private TimeInForce timeInForce;
	private long timestamp;
	private long tradedVolume;
	private BigDecimal turnover;
	private UnmanagedOrderAction unmanagedOrderAction;
	private Map<OrderAttributeType, String> orderAttributes = new EnumMap<>(OrderAttributeType.class);
	private PartyIds<PartyId.ShortCode> partyIds;
	private OrderCapacity orderCapacity;
	private OrderOrigination orderOrigination;

	public PrivateOrder(String orderBookId) {
		this.orderBookId = orderBookId;
	}

	public PrivateOrder(PrivateOrder o) {
		attachment = o.attachment;
		account = o.account;
		availVolume = o.availVolume;
		averagePrice = o.averagePrice;
		clientOrderId = o.clientOrderId;
		displayVolume = o.displayVolume;
		expireTime = o.expireTime;
		lot = o.lot;
		minVolume = o.minVolume;
		auctionType = o.auctionType;
		sweepOrderbook = o.sweepOrderbook;
		orderBookId = o.orderBookId;
		orderId = o.orderId;
		orderType = o.orderType;
		orderVolume = o.orderVolume;
		origClientOrderId = o.origClientOrderId;
		ownerSubId = o.ownerSubId;
		ownerTraderGroupId = o.ownerTraderGroupId;
		enteringTraderGroupId = o.enteringTraderGroupId;
		price = o.price;
		priority = o.priority;
		publicId = o.publicId;
		refreshMethod = o.refreshMethod;
		refreshVolumeFixed = o.refreshVolumeFixed;
		refreshVolumeHigh = o.refreshVolumeHigh;
		refreshVolumeInitial = o.refreshVolumeInitial;
		refreshVolumeLow = o.refreshVolumeLow;
		refreshVolumeMinIncr = o.refreshVolumeMinIncr;
		refreshVolumeSteps = o.refreshVolumeSteps;
		refreshWhen = o.refreshWhen;
		restrictions = EnumSet.copyOf(o.restrictions);
		side = o.side;
		status = o.status;
		timeInForce = o.timeInForce;
		timestamp = o.timestamp;
		tradedVolume = o.tradedVolume;
		turnover = o.turnover;
		unmanagedOrderAction = o.unmanagedOrderAction;
		orderAttributes = new EnumMap<>(o.orderAttributes);
		partyIds = o.partyIds;
		orderCapacity = o.orderCapacity;
		orderOrigination = o.orderOrigination;
	}

	public Object getAttachment() {
		return attachment;
	}

	public String getAccount() {
		return account;
	}

	public long getAvailVolume() {
		return availVolume;
	}

	public void setAvailVolume(long availVolume) {
		this.availVolume = availVolume;
	}

	public int getAveragePrice() {
		return averagePrice;
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public void setClientOrderId(String clientOrderId) {
		this.clientOrderId = clientOrderId;
	}

	public long getDisplayVolume() {
		return displayVolume;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public Lot getLot() {
		return lot;
	}

	public long getMinVolume() {
		return minVolume;
	}

	public AuctionType getAuctionType() {
		return auctionType;
	}

	public boolean isSweepOrderbook() {
		return sweepOrderbook;
	}

	public String getOrderBookId() {
		return orderBookId;
	}

	public void setOrderBookId(String orderBookId) {
		this.orderBookId = orderBookId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public long getOrderVolume() {
		return orderVolume;
	}

	public void setOrderVolume(long orderVolume) {
		this.orderVolume = orderVolume;
	}

	public String getOrigClientOrderId() {
		return origClientOrderId;
	}

	public void setOrigClientOrderId(String origClientOrderId) {
		this.origClientOrderId = origClientOrderId;
	}

	public String getParticipantId() {
		return participantOf(ownerTraderGroupId);
	}

	/**
	 * The participant is the part of a trader group id before the first '-', e.g. "ABC-01" gives
	 * "ABC"; an id without '-' is the participant itself.
	 */
	static String participantOf(String traderGroupId) {
		int idx = traderGroupId != null ? traderGroupId.indexOf('-') : -1;
		return idx >= 0 ? traderGroupId.substring(0, idx) : traderGroupId;
	}

	public String getOwnerSubId() {
		return ownerSubId;
	}

	public void setOwnerSubId(String ownerSubId) {
		this.ownerSubId = ownerSubId;
	}

	public String getOwnerTraderGroupId() {
		return ownerTraderGroupId;
	}

	public void setOwnerTraderGroupId(String ownerTraderGroupId) {
		this.ownerTraderGroupId = ownerTraderGroupId;
	}

	public String getEnteringTraderGroupId() {
		return enteringTraderGroupId;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public Long getPriority() {
		return priority;
	}

	public String getPublicId() {
		return publicId;
	}

	public RefreshMethod getRefreshMethod() {
		return refreshMethod;
	}

	public long getRefreshVolumeFixed() {
		return refreshVolumeFixed;
	}

	public long getRefreshVolumeHigh() {
		return refreshVolumeHigh;
	}

	public long getRefreshVolumeInitial() {
		return refreshVolumeInitial;
	}

	public long getRefreshVolumeLow() {
		return refreshVolumeLow;
	}

	public long getRefreshVolumeMinIncr() {
		return refreshVolumeMinIncr;
	}

	public long getRefreshVolumeSteps() {
		return refreshVolumeSteps;
	}

	public RefreshWhen getRefreshWhen() {
		return refreshWhen;
	}

	public Set<OrderRestriction> getRestrictions() {
		return restrictions;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public OrderStatus getStatus() {
		return status;
	}

	public void setStatus(OrderStatus status) {
		this.status = status;
	}

	public TimeInForce getTimeInForce() {
		return timeInForce;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTradedVolume() {
		return tradedVolume;
	}

	public void setTradedVolume(long tradedVolume) {
		this.tradedVolume = tradedVolume;
	}

	public BigDecimal getTurnover() {
		return turnover;
	}

	public UnmanagedOrderAction getUnmanagedOrderAction() {
		return unmanagedOrderAction;
	}

	public Map<OrderAttributeType, String> getOrderAttributes() {
		return orderAttributes;
	}

	public PartyIds<PartyId.ShortCode> getPartyIds() {
		return partyIds;
	}

	public void setPartyIds(PartyIds<PartyId.ShortCode> partyIds) {
		this.partyIds = partyIds;
	}

	public OrderCapacity getOrderCapacity() {
		return orderCapacity;
	}

	public OrderOrigination getOrderOrigination() {
		return orderOrigination;
	}
}
