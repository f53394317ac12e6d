/*
 * Holds one PrivateOrder and guards every access to it with the wrapper's own lock. The getters
 * and the message-creating methods are synchronized, and so is update, which copies an
 * ExecutionReport into the same order object, so a reader never sees an order half-way through an
 * update. The order comes either from a caller or, when made from an ExecutionReport, is built by
 * PrivateOrderBuilder and tagged with its channel through MarketModelWrap. The package-private
 * create methods turn the current order into new, replace or cancel FIX requests for
 * PrivateMessageSender.
 */
package se.fennevik.cf.fms.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.OrderCancelRequest;
import se.fennevik.fix.messages.enumeration.AuctionType;
import se.fennevik.marketmodel.Lot;
import se.fennevik.marketmodel.OrderAttributeType;
import se.fennevik.marketmodel.OrderCapacity;
import se.fennevik.marketmodel.OrderOrigination;
import se.fennevik.marketmodel.OrderRestriction;
import se.fennevik.marketmodel.OrderStatus;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;
import se.fennevik.marketmodel.PrivateOrder;
import se.fennevik.marketmodel.Side;
import se.fennevik.marketmodel.UnmanagedOrderAction;
import se.fennevik.marketmodel.builder.PrivateOrderBuilder;

public class PrivateOrderWrap extends MarketModelWrap implements OrderBookIdProvider {

    /**
     * Changed only inside synchronized methods of this class; update writes into this object
     * itself instead of replacing the reference.
     */
    protected PrivateOrder order;

    /**
     * Wraps an existing order without passing a channel to MarketModelWrap, unlike the
     * ExecutionReport constructor below.
     */
    public PrivateOrderWrap(final PrivateOrder order) {
        this.order = order;
    }

    /**
     * Builds the order from an ExecutionReport received on the given channel; later reports for
     * the same order go through update.
     */
    PrivateOrderWrap(final ExecutionReport msg, final String channel) {
        super(channel);
        this.order = createOrder(msg);
    }

    /**
     * Returns a new PrivateOrder made from the current state under the lock, so the caller gets a
     * snapshot that later updates do not write into.
     */
    public synchronized PrivateOrder copy() {
        return new PrivateOrder(order);
    }

    public synchronized Object getAttachment() {
        return order.getAttachment();
    }

    public synchronized String getAccount() {
        return order.getAccount();
    }

    public synchronized long getAvailVolume() {
        return order.getAvailVolume();
    }

    public synchronized int getAveragePrice() {
        return order.getAveragePrice();
    }

    public synchronized String getClientOrderId() {
        return order.getClientOrderId();
    }

    public synchronized long getDisplayVolume() {
        return order.getDisplayVolume();
    }

    public synchronized long getExpireTime() {
        return order.getExpireTime();
    }

    public synchronized Lot getLot() {
        return order.getLot();
    }

    public synchronized long getMinVolume() {
        return order.getMinVolume();
    }

    public synchronized AuctionType getAuctionType() {
        return order.getAuctionType();
    }

    public synchronized boolean isSweepOrderbook() {
        return order.isSweepOrderbook();
    }

    @Override
    public synchronized String getOrderBookId() {
        return order.getOrderBookId();
    }

    public synchronized String getOrderId() {
        return order.getOrderId();
    }

    public synchronized PrivateOrder.OrderType getOrderType() {
        return order.getOrderType();
    }

    public synchronized long getOrderVolume() {
        return order.getOrderVolume();
    }

    public synchronized String getOrigClientOrderId() {
        return order.getOrigClientOrderId();
    }

    public synchronized String getParticipantId() {
        return order.getParticipantId();
    }

    public synchronized String getOwnerSubId() {
        return order.getOwnerSubId();
    }

    public synchronized String getOwnerTraderGroupId() {
        return order.getOwnerTraderGroupId();
    }

    public synchronized String getEnteringTraderGroupId() {
        return order.getEnteringTraderGroupId();
    }

    public synchronized int getPrice() {
        return order.getPrice();
    }

    public synchronized Long getPriority() {
        return order.getPriority();
    }

    public synchronized String getPublicId() {
        return order.getPublicId();
    }

    public synchronized PrivateOrder.RefreshMethod getRefreshMethod() {
        return order.getRefreshMethod();
    }

    public synchronized long getRefreshVolumeFixed() {
        return order.getRefreshVolumeFixed();
    }

    public synchronized long getRefreshVolumeHigh() {
        return order.getRefreshVolumeHigh();
    }

    public synchronized long getRefreshVolumeInitial() {
        return order.getRefreshVolumeInitial();
    }

    public synchronized long getRefreshVolumeLow() {
        return order.getRefreshVolumeLow();
    }

    public synchronized long getRefreshVolumeMinIncr() {
        return order.getRefreshVolumeMinIncr();
    }

    public synchronized long getRefreshVolumeSteps() {
        return order.getRefreshVolumeSteps();
    }

    public synchronized PrivateOrder.RefreshWhen getRefreshWhen() {
        return order.getRefreshWhen();
    }

    /**
     * Returns a new HashSet holding the current restrictions, so a caller can change or iterate it
     * without holding this lock.
     */
    public synchronized Set<OrderRestriction> getRestrictions() {
        return new HashSet<OrderRestriction>(order.getRestrictions());
    }

    public synchronized Side getSide() {
        return order.getSide();
    }

    public synchronized OrderStatus getStatus() {
        return order.getStatus();
    }

    public synchronized PrivateOrder.TimeInForce getTimeInForce() {
        return order.getTimeInForce();
    }

    public synchronized long getTimestamp() {
        return order.getTimestamp();
    }

    public synchronized long getTradedVolume() {
        return order.getTradedVolume();
    }

    public synchronized BigDecimal getTurnover() {
        return order.getTurnover();
    }

    public synchronized UnmanagedOrderAction getUnmanagedOrderAction() {
        return order.getUnmanagedOrderAction();
    }

    /**
     * Returns what the order gives back for its attributes, with no new collection created here,
     * unlike getRestrictions.
     */
    public synchronized Map<OrderAttributeType, String> getOrderAttributes() {
        return order.getOrderAttributes();
    }

    public synchronized PartyIds<PartyId.ShortCode> getPartyIds() {
        return order.getPartyIds();
    }

    public synchronized OrderCapacity getOrderCapacity() {
        return order.getOrderCapacity();
    }

    public synchronized OrderOrigination getOrderOrigination() {
        return order.getOrderOrigination();
    }

    @Override
    public synchronized String toString() {
        // Identifies the wrapper by order id only.
        return getOrderId();
    }

    @Override
    public String toLogString() {
        // Not synchronized itself: each getter takes the lock on its own, so the id, side, volume
        // and price are read in four separate locked calls. Example: id O1, side BUY, volume 100,
        // price 250 gives "O1: BUY 100@250".
        return getOrderId() + ": " + getSide() + " " + getOrderVolume() + "@" + getPrice();
    }

    @Override
    public String toPresentationString() {
        // Uses the same format as toLogString.
        return getOrderId() + ": " + getSide() + " " + getOrderVolume() + "@" + getPrice();
    }

    /**
     * The builder reads the current order state under the lock; PrivateMessageSender then sets the
     * ClOrdID to its request id.
     */
    synchronized NewOrderSingle createNewOrderSingle() {
        return PrivateOrderBuilder.createNewOrderSingle(order);
    }

    /**
     * The ClOrdID in the built request is later moved to OrigClOrdID by PrivateMessageSender,
     * which then puts in its own request id.
     */
    synchronized OrderCancelReplaceRequest createOrderCancelReplaceRequest() {
        return PrivateOrderBuilder.createOrderCancelReplaceRequest(order);
    }

    synchronized OrderCancelRequest createOrderCancelRequest() {
        return PrivateOrderBuilder.createOrderCancelRequest(order);
    }

    synchronized void update(final ExecutionReport msg) {
        // Writes the report's fields into the existing order, so any caller still holding this
        // wrapper sees the new state.
        PrivateOrderBuilder.copyToPrivateOrder(msg, order);
    }

    /**
     * Builds the order from the report; called only from the ExecutionReport constructor.
     */
    private PrivateOrder createOrder(final ExecutionReport msg) {
        return PrivateOrderBuilder.createPrivateOrder(msg);
    }
}
