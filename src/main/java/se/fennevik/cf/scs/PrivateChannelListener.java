/*
 * Receives private-channel updates, each with the source channel, the operation, the affected wrap
 * and an EventType for its single, reply or snapshot position. On modelCleared, references held
 * from before the clear are to be dropped.
 */
package se.fennevik.cf.scs;

import java.util.EventListener;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;

public interface PrivateChannelListener extends EventListener {

	/**
	 * DataModel's implementation checks for a null order on DELETE before using it.
	 */
	public void orderReceived(PrivateChannel source, UpdateOp operation, PrivateOrderWrap order, EventType eventType);

	public void tradeReceived(PrivateChannel source, UpdateOp operation, PrivateTradeWrap trade, EventType eventType);

	public void tradeReportReceived(PrivateChannel source, UpdateOp operation, PrivateTradeWrap trade, EventType eventType);

	public void quoteReceived(PrivateChannel source, UpdateOp operation, PrivateQuoteWrap quote, EventType eventType);
	/*
	 * The model was just cleared, do not keep references to any MarketModelWraps, instead
	 * get new references using: NGMConnectionService.getDataModel()
	 */
	public void modelCleared(PrivateChannel source);

}
