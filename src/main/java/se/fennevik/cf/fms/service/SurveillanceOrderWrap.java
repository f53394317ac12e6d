/*
 * Wraps an order taken from an ExecutionReport for surveillance views and adds owner, symbol,
 * market and segment text that callers in the package set through update. Reads and writes of
 * these four fields are synchronized on the wrapper. updateStatus maps an OrderUpdateOp onto the
 * status of the wrapped order.
 */
package se.fennevik.cf.fms.service;

import java.util.Set;

import se.fennevik.cf.fms.common.OrderUpdateOp;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.marketmodel.OrderStatus;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;

public class SurveillanceOrderWrap extends PrivateOrderWrap {

	/**
	 * These fields start empty, and update turns a null argument into an empty string, so the
	 * getters never return null.
	 */
	private String owner = "";
	private String symbol = "";
	private String marketId = "";
	private String segmentId = "";

	SurveillanceOrderWrap(ExecutionReport msg, String channel) {
		super(msg, channel);
	}

	public synchronized String getOwner() {
		return owner;
	}

	public synchronized String getSymbol() {
		return symbol;
	}

	public synchronized String getMarketId() {
		return marketId;
	}

	public synchronized String getSegmentId() {
		return segmentId;
	}

	public String getOrderCapacityName() {
		return order.getOrderCapacity().name();
	}

	@Override
	public PartyIds<PartyId.ShortCode> getPartyIds() {
		return order.getPartyIds();
	}

	@Override
	public String toPresentationString() {
		return getSymbol() + " " + getParticipantId() + ": " + getSide() + " " + getOrderVolume() + "@" + getPrice() + " (" + getOrderId() + ")";
	}

	/**
	 * A null or empty set matches every order. A set such as {CANCELED} matches only orders whose
	 * current status is in it.
	 */
	synchronized boolean matchStatus(Set<OrderStatus> statusSet) {
		return statusSet == null || statusSet.size() == 0 || statusSet.contains(order.getStatus());
	}

	synchronized void update(String anOwner, String aSymbol, String aMarketId, String aSegmentId) {
		owner = anOwner != null ? anOwner : "";
		symbol = aSymbol != null ? aSymbol : "";
		marketId = aMarketId != null ? aMarketId : "";
		segmentId = aSegmentId != null ? aSegmentId : "";
	}

	synchronized void updateStatus(OrderUpdateOp op) {
		// The status starts as NEW, so ACTIVATE with no traded volume and any op not listed in the
		// switch both set NEW. ACTIVATE on an order with a traded volume of 5 sets
		// PARTIALLY_FILLED.
		OrderStatus status = OrderStatus.NEW;
		switch (op) {
		case SUSPEND:
			status = OrderStatus.SUSPENDED;
			break;
		case ACTIVATE:
			if (order.getTradedVolume() > 0)
				status = OrderStatus.PARTIALLY_FILLED;
			break;
		case CANCEL:
			status = OrderStatus.CANCELED;
			break;
		default:
			break;
		}
		order.setStatus(status);
	}

}
