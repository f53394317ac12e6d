// Stand-in for the maker's market model library: copies between orders and the order messages.
package se.fennevik.marketmodel.builder;

import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.OrderCancelRequest;
import se.fennevik.marketmodel.PrivateOrder;

public class PrivateOrderBuilder {

	private static final int EXEC_TYPE_REJECTED = '8';

	public static NewOrderSingle createNewOrderSingle(PrivateOrder o) {
		NewOrderSingle msg = new NewOrderSingle();
		msg.setClOrdID(o.getClientOrderId());
		msg.setSecurityID(o.getOrderBookId());
		msg.setSideValue(EnumUtil.sideToFix(o.getSide()));
		msg.setOrderQty(o.getOrderVolume());
		msg.setPrice(PriceQtyUtil.priceToFix(o.getPrice()));
		msg.setPartyIDs(BuilderUtil.partiesToFix(o.getPartyIds()));
		return msg;
	}

	public static OrderCancelReplaceRequest createOrderCancelReplaceRequest(PrivateOrder o) {
		OrderCancelReplaceRequest msg = new OrderCancelReplaceRequest();
		msg.setOrderID(o.getOrderId());
		msg.setClOrdID(o.getClientOrderId());
		msg.setSecurityID(o.getOrderBookId());
		msg.setSideValue(EnumUtil.sideToFix(o.getSide()));
		msg.setOrderQty(o.getOrderVolume());
		msg.setPrice(PriceQtyUtil.priceToFix(o.getPrice()));
		msg.setPartyIDs(BuilderUtil.partiesToFix(o.getPartyIds()));
		return msg;
	}

	public static OrderCancelRequest createOrderCancelRequest(PrivateOrder o) {
		OrderCancelRequest msg = new OrderCancelRequest();
		msg.setOrderID(o.getOrderId());
		msg.setClOrdID(o.getClientOrderId());
		msg.setSecurityID(o.getOrderBookId());
		msg.setSideValue(EnumUtil.sideToFix(o.getSide()));
		return msg;
	}

	public static PrivateOrder createPrivateOrder(ExecutionReport msg) {
		PrivateOrder o = new PrivateOrder(msg.getSecurityID());
		copyToPrivateOrder(msg, o);
		return o;
	}

	/**
	 * The report's owner is the trader group and user it is sent to. ClOrdID and OrigClOrdID are
	 * kept when the report carries none (unsolicited reports).
	 */
	public static void copyToPrivateOrder(ExecutionReport msg, PrivateOrder o) {
		o.setOrderId(msg.getOrderID());
		if (msg.getClOrdID() != null && msg.getClOrdID().length() > 0) {
			o.setClientOrderId(msg.getClOrdID());
		}
		if (msg.getOrigClOrdID() != null) {
			o.setOrigClientOrderId(msg.getOrigClOrdID());
		}
		o.setOrderBookId(msg.getSecurityID());
		o.setSide(EnumUtil.sideFromFix(msg.getSideValue()));
		o.setOrderVolume(BuilderUtil.orZero(msg.getOrderQty()));
		o.setPrice(PriceQtyUtil.priceFromFix(msg.getPrice()));
		o.setAvailVolume(BuilderUtil.orZero(msg.getLeavesQty()));
		o.setTradedVolume(BuilderUtil.orZero(msg.getCumQty()));
		o.setStatus(EnumUtil.orderStatusFromFix(msg.getOrdStatus()));
		o.setTimestamp(BuilderUtil.orZero(msg.getTransactTime()));
		o.setOwnerTraderGroupId(msg.getTargetCompID());
		o.setOwnerSubId(msg.getTargetSubID());
		o.setPartyIds(BuilderUtil.partiesFromFix(msg.getPartyIDs()));
	}

	/**
	 * Rejected: ExecType Rejected ('8').
	 */
	public static boolean isRejected(ExecutionReport msg) {
		Integer execType = msg.getExecTypeValue();
		return execType != null && execType == EXEC_TYPE_REJECTED;
	}

	/**
	 * A dummy report (OrderID "1") only closes an empty snapshot and carries no order.
	 */
	public static boolean isDummy(ExecutionReport msg) {
		return BuilderUtil.DUMMY_ID.equals(msg.getOrderID());
	}
}
