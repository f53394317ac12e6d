/*
 * Turns incoming private messages into trader-model updates and listener callbacks for the channel
 * each message came on. The constructor pairs each message class with an inner handler through the
 * inherited add. Most handlers first apply the message to the shared TraderModel, then pick a
 * notify method depending on whether the message answers a snapshot request, answers an own
 * request id, or is an unsolicited report. Notify methods call every listener registered for that
 * channel. They drop updates whose order, quote or trade is null, except on the last snapshot
 * entry. Reject and request notifications are sent even without such an object.
 */
package se.fennevik.cf.fms.service;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import se.fennevik.cf.fms.common.FIXField;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.BusinessMessageReject;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.OrderCancelReject;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportAck;
import se.fennevik.fix.messages.TradeCaptureReportRequestAck;
import se.fennevik.fix.messages.UserSecurityStatusUpdateResponse;
import se.fennevik.fix.messages.enumeration.FinancialStatusResult;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteStatus;
import se.fennevik.marketmodel.builder.PrivateOrderBuilder;
import se.fennevik.marketmodel.builder.PrivateQuoteBuilder;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;

class PrivateMessageReceiver extends MessageReceiver {

	/**
	 * The same object given to the superclass, kept here with its TraderModel type so handlers can
	 * apply updates and look up quotes.
	 */
	private final TraderModel traderModel;
	/**
	 * Listeners are grouped by channel id, so a message only reaches listeners registered for the
	 * channel it arrived on.
	 */
	private final ListenerMap<PrivateUpdateListener> updateListeners = new ListenerMap<PrivateUpdateListener>();

	public PrivateMessageReceiver(TraderModel model) {
		super(model);
		this.traderModel = model;

		// Eleven message classes are linked to handlers here.
		add(BusinessMessageReject.class, new BusinessMessageRejectHandler());
		add(ExecutionReport.class, new ExecutionReportHandler());
		add(TradeCaptureReport.class, new TradeCaptureReportHandler());
		add(TradeCaptureReportAck.class, new TradeCaptureReportAckHandler());
		add(TradeCaptureReportRequestAck.class, new TradeCaptureReportRequestAckHandler());
		add(OrderCancelReject.class, new OrderCancelRejectHandler());
		add(UserSecurityStatusUpdateResponse.class, new UserSecurityStatusUpdateResponseHandler());
		add(QuoteStatusReport.class, new QuoteStatusReportHandler());
		add(se.fennevik.fix.messages.QuoteRequest.class, new QuoteRequestHandler());
		add(Quote.class, new QuoteHandler());
		add(QuoteCancel.class, new QuoteCancelHandler());
	}

	/**
	 * Registers the one listener under every channel in the set.
	 */
	void addUpdateListener(Set<String> channels, PrivateUpdateListener listener) {
		updateListeners.add(channels, listener);
	}
	
	void addUpdateListener(String channel, PrivateUpdateListener listener) {
		updateListeners.add(channel, listener);
	}

	void removeUpdateListener(String channel, PrivateUpdateListener listener) {
		updateListeners.remove(channel, listener);
	}

	/**
	 * Drops the listeners of all channels at once.
	 */
	void removeUpdateListeners() {
		updateListeners.clear();
	}

	/**
	 * Each notify method iterates this list for the message's channel.
	 */
	private List<PrivateUpdateListener> getListeners(String channel) {
		return updateListeners.get(channel);
	}

	private class BusinessMessageRejectHandler implements MessageHandler<BusinessMessageReject> {
		public void received(BusinessMessageReject msg, String channel) {
			String reqId = msg.getBusinessRejectRefID();
			int reason = msg.getBusinessRejectReasonValue();
			String text = msg.getText();
			notifyBusinessMessageReject(reqId, reason, text, channel);
		}
	}

	/**
	 * For an order status report the request id comes from MassStatusReqID, otherwise from
	 * ClOrdID. A report that is not rejected updates the model, unless it is a dummy, which leaves
	 * the order null. It then goes out as a snapshot entry, as a response to a non-empty request
	 * id, or as an unsolicited report.
	 */
	private class ExecutionReportHandler implements MessageHandler<ExecutionReport> {
		public void received(ExecutionReport msg, String channel) {
			boolean isOrderStatus = FIXField.isOrderStatus(msg);
			String reqId = isOrderStatus ? msg.getMassStatusReqID() : msg.getClOrdID();			
			UpdateOp action = FIXField.extractUpdateOp(msg);
			
			if (!PrivateOrderBuilder.isRejected(msg)) {
				PrivateOrderWrap order = !PrivateOrderBuilder.isDummy(msg) ? 
						traderModel.updateOrder(msg, action, channel) : null;
				if (isOrderStatus) {
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyOrderSnapshotResponse(reqId, order, last, channel);
				} else if (reqId != null && reqId.length() > 0) {
					notifyOrderUpdateResponse(reqId, order, action, channel);
				} else {
					notifyOrderUpdateReport(order, action, channel);
				}
			} else {
				// Rejected reports never touch the model. For a rejected status report the request
				// id and ClOrdID passed here can differ.
				handleOrderReject(reqId, msg.getClOrdID(), action, msg.getOrdRejReasonValue(), msg.getText(), channel);
			}
		}
	}

	private class QuoteStatusReportHandler implements MessageHandler<QuoteStatusReport> {
		public void received(QuoteStatusReport msg, String channel) {
			// A rejected report goes to the last branch: the model drops the quote by QuoteMsgID,
			// then listeners get the reject.
			if (!FIXField.isRejected(msg)) {
				UpdateOp action = getQuoteAction(msg);
				PrivateQuoteWrap quote = null;

				if (!PrivateQuoteBuilder.isDummy(msg)) {
					quote = traderModel.updateQuote(msg, action, channel);
				}
				
				// A non-null SnapshotID marks a snapshot entry, which takes priority over
				// QuoteMsgID.
				if (msg.getSnapshotID() != null) {
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());	
					notifyQuoteSnapshotResponse(msg.getSnapshotID(), quote, last, channel);
				} else {
					String reqId = msg.getQuoteMsgID();
					if (reqId != null && reqId.length() > 0) {
						// A canceled-all status with no quote object needs its own callback, since
						// notifyQuoteUpdateResponse drops a null quote.
						if (quote == null && msg.getQuoteStatus() == QuoteStatus.CanceledAll) {
							notifyQuoteCanceledAllResponse(reqId, action, channel);
						} else {
							notifyQuoteUpdateResponse(reqId, quote, action, channel);
						}
					} else {
						notifyQuoteUpdateReport(quote, action, channel);
					}
				}
			} else {
				traderModel.rejectQuote(msg.getQuoteMsgID(), channel);
				handleQuoteReject(msg.getQuoteMsgID(), msg.getQuoteRejectReasonValue(), msg.getText(), channel);
			}
		}
		
		/**
		 * Maps the quote status to an operation. Accepted and Traded become ADD when the model has
		 * no such quote yet and MODIFY otherwise. For example, a second Accepted report for the
		 * same quote gives MODIFY. Statuses not listed fall back to ADD.
		 */
		private UpdateOp getQuoteAction(QuoteStatusReport msg) {
			UpdateOp result;
			switch (msg.getQuoteStatus()) {
				case Query: result = UpdateOp.ADD; break;
				case Accepted:
				case Traded:
					result = traderModel.getQuote(msg) == null ? UpdateOp.ADD : UpdateOp.MODIFY; 
					break;
				case Rejected: result = UpdateOp.REJECT; break;
				case TradedAndRemoved:
				case Canceled:
				case RemovedFromMarket:
				case Expired: result = UpdateOp.DELETE; break;
				case CanceledAll: result = UpdateOp.DELETE; break;
				default: result = UpdateOp.ADD;
			}
			return result;
		}
	}

	private class QuoteHandler implements MessageHandler<Quote> {
		public void received(Quote msg, String channel) {

			// A quote the model already holds is modified, any other is added.
			UpdateOp action = traderModel.getQuote(msg) != null ? UpdateOp.MODIFY : UpdateOp.ADD;
			try {
				PrivateQuoteWrap quote = traderModel.updateQuote(msg, action, channel);
				notifyQuoteUpdateResponse(msg.getQuoteMsgID(), quote, action, channel);
			} catch (RuntimeException e) {
				// Runtime exceptions from the model update or from a listener inside the try
				// become a quote reject with reason -1 and the exception text.
				handleQuoteReject(msg.getQuoteMsgID(), -1, "Internal error: " + e.getMessage(), channel);
			}
		}
	}

	private class QuoteCancelHandler implements MessageHandler<QuoteCancel> {
		public void received(QuoteCancel msg, String channel) {
			
			// Each quote returned by the model gets a DELETE response. Any cancel type other than
			// CancelSingleQuote then adds one canceled-all response, even when the list is empty.
			List<PrivateQuoteWrap> quotes = traderModel.updateQuotes(msg, channel);
			for (PrivateQuoteWrap quote : quotes) {
				notifyQuoteUpdateResponse(msg.getQuoteMsgID(), quote, UpdateOp.DELETE, channel);
			}
			if (msg.getQuoteCancelType() != QuoteCancelType.CancelSingleQuote) {
				notifyQuoteCanceledAllResponse(msg.getQuoteMsgID(), UpdateOp.DELETE, channel);
			}
		}
	}

	private class TradeCaptureReportHandler implements MessageHandler<TradeCaptureReport> {
		public void received(TradeCaptureReport msg, String channel) {

			// A dummy report skips the model and yields no actions.
			List<TraderModel.TradeAction> actions =  !PrivateTradeBuilder.isDummy(msg) ? 
					traderModel.updateTrade(msg, channel) : Collections.emptyList();
			boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
			String reqId = msg.getTradeRequestID();
			
			// A report carrying a trade request id is a snapshot entry, which only passes on a
			// trade when exactly one action came back. For example, two actions with last false
			// send nothing, while any count with last true still sends the end marker, with a null
			// trade.
			if (reqId != null && reqId.length() > 0) {				
				PrivateTradeWrap trade = actions != null && actions.size() == 1 ? 
						actions.get(0).trade : null;
				notifyTradeSnapshotResponse(reqId, trade, last, channel);
			} else {
				// Outside a snapshot, each action is a response when it carries its own request id
				// and an unsolicited report otherwise.
				for (TraderModel.TradeAction action : actions) {
					if (action.reqId != null) {
						notifyTradeUpdateResponse(action.reqId, action.trade, action.op, channel);
					} else {
						notifyTradeUpdateReport(action.trade, action.op, channel);
					}
				}
			}
		}
	}

	private class TradeCaptureReportAckHandler implements MessageHandler<TradeCaptureReportAck> {
		public void received(TradeCaptureReportAck msg, String channel) {
			// TradeReportID serves as the request id for both the accepted and the rejected path.
			String reqId = msg.getTradeReportID();			
			if (!FIXField.isRejected(msg)) {
				List<TraderModel.TradeAction> actions = traderModel.updateTrade(msg, channel);
				for (TraderModel.TradeAction action : actions) {
					notifyTradeUpdateResponse(reqId, action.trade, action.op, channel);
				}
			} else {
				// On reject, the initiator's two-party trade kept under this id is removed before
				// listeners hear of it. The reason may be null and is passed on as is.
				traderModel.removeTwoPartyInitiatorTrade(reqId);
				Integer reason = msg.getTradeReportRejectReasonValue();
				notifyTradeUpdateReject(reqId, reason, msg.getText(), channel);
			}
		}
	}

	private class TradeCaptureReportRequestAckHandler 
			implements MessageHandler<TradeCaptureReportRequestAck> {
		/**
		 * Every request ack is passed on as a snapshot reject, whatever its status and result
		 * values.
		 */
		public void received(TradeCaptureReportRequestAck msg, String channel) {
			String reqId = msg.getTradeRequestID();		
			int status = msg.getTradeRequestStatusValue();
			int result = msg.getTradeRequestResultValue();
			notifyTradeSnapshotReject(reqId, status, result, msg.getText(), channel);
		}
	}
	
	private class OrderCancelRejectHandler implements MessageHandler<OrderCancelReject> {
		public void received(OrderCancelReject msg, String channel) {
			// The cancel reject has only ClOrdID, so it fills both the request id and the order
			// id, with DELETE as the action.
			String reqId = msg.getClOrdID();
			String clOrdId = reqId;
			handleOrderReject(reqId, clOrdId, UpdateOp.DELETE, msg.getCxlRejReasonValue(), msg.getText(), channel);
		}
	}

	private class UserSecurityStatusUpdateResponseHandler 
			implements MessageHandler<UserSecurityStatusUpdateResponse> {
		public void received(UserSecurityStatusUpdateResponse msg, String channel) {
			String reqId = msg.getSecurityStatusUpdateRequestID();
			String securityId = msg.getSecurityID();
			handleUserSecurityStatusUpdateResponse(reqId, securityId, 
					msg.getFinancialStatusResult(), msg.getText(), channel);
		}
	}

	private class QuoteRequestHandler implements MessageHandler<se.fennevik.fix.messages.QuoteRequest> {
		public void received(se.fennevik.fix.messages.QuoteRequest msg, String channel) {
			PrivateQuoteWrap quote = traderModel.getQuote(msg);
			notifyQuoteRequest(quote, msg.getQuoteReqID(), channel);
		}
	}

	private void handleUserSecurityStatusUpdateResponse(String reqId, String securityId,
			FinancialStatusResult finStatResult, String text, String channel) {
		notifyUserSecurityStatusUpdateResponse(reqId, securityId, finStatResult, text, channel);
	}
	
	private void handleOrderReject(String reqId, String clOrdId, UpdateOp action, Integer rejectReason, String text, String channel) {
		// A missing reason becomes FIXField.CODE_REJECT_REASON_OTHER, so listeners always get an
		// int.
		int reason = rejectReason != null ? rejectReason : FIXField.CODE_REJECT_REASON_OTHER;
		notifyOrderUpdateReject(reqId, action, clOrdId, reason, text, channel);
	}

	private void notifyBusinessMessageReject(String reqId, int reason,
			String text, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotBusinessMessageReject(reqId, reason, text);
		}
	}
	
	private void notifyOrderSnapshotResponse(String reqId, PrivateOrderWrap order, 
			boolean last, String channel) {		
		// A null order is sent only with last set. For example, order null with last true calls
		// gotOrderSnapshotResponse(reqId, null, true), so a snapshot ending in a dummy entry still
		// signals its end.
		if (order != null || last) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotOrderSnapshotResponse(reqId, order, last);
			}
		}
	}

	private void notifyOrderUpdateResponse(String reqId, PrivateOrderWrap order, UpdateOp action, String channel) {
		// Responses with no order, from dummy reports, reach no listener.
		if (order != null) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotOrderUpdateResponse(reqId, order, action);
			}
		}
	}

	private void notifyOrderUpdateReport(PrivateOrderWrap order, UpdateOp action, String channel) {
		if (order != null) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotOrderUpdateReport(order, action);
			}
		}
	}

	private void notifyTradeSnapshotResponse(String reqId, PrivateTradeWrap trade, 
			boolean last, String channel) {
		// Same rule as order snapshots: a null trade goes out only on the last entry.
		if (trade != null || last) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotTradeSnapshotResponse(reqId, trade, last);
			}
		}
	}

	private void notifyTradeUpdateReport(PrivateTradeWrap trade, UpdateOp op, String channel) {
		if (trade != null) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotTradeUpdateReport(trade, op);
			}
		}
	}

	private void notifyTradeUpdateResponse(String reqId, PrivateTradeWrap trade, UpdateOp op, String channel) {
		if (trade != null) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotTradeUpdateResponse(reqId, trade, op);
			}
		}
	}

	/**
	 * Sent even without a trade, so the requester learns of the reject.
	 */
	private void notifyTradeUpdateReject(String reqId, Integer reason, String text, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotTradeUpdateReject(reqId, reason, text);
		}
	}

	private void notifyTradeSnapshotReject(String reqId, int status, int reason, String text, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotTradeSnapshotReject(reqId, status, reason, text);
		}
	}

	private void notifyOrderUpdateReject(String reqId, UpdateOp action, String clOrdId, 
			int reason, String text, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotOrderUpdateReject(reqId, action, clOrdId, reason, text);
		}
	}

	private void notifyUserSecurityStatusUpdateResponse(String reqId, String securityId,
			FinancialStatusResult finStatResult, String text, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotUserSecurityStatusUpdateResponse(reqId, securityId, finStatResult, text);
		}
	}

	private void notifyQuoteSnapshotResponse(String reqId, PrivateQuoteWrap quote,
			boolean last, String channel) {
		// Same rule as order snapshots: a null quote goes out only on the last entry.
		if (quote != null || last) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotQuoteSnapshotResponse(reqId, quote, last);
			}
		}
	}


	private void notifyQuoteUpdateResponse(String reqId, PrivateQuoteWrap quote, UpdateOp action, String channel) {
		if (quote != null) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotQuoteUpdateResponse(reqId, quote, action);
			}
		}
	}

	/**
	 * Carries no quote, so nothing here filters it out.
	 */
	private void notifyQuoteCanceledAllResponse(String reqId, UpdateOp action, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotQuoteCanceledAllResponse(reqId, action);
		}
	}

	private void notifyQuoteUpdateReport(PrivateQuoteWrap quote, UpdateOp action, String channel) {
		if (quote != null) {
			for (PrivateUpdateListener listener : getListeners(channel)) {
				listener.gotQuoteUpdateReport(quote, action);
			}
		}
	}

	/**
	 * Unlike the order path, the reason is passed as given, including -1 from QuoteHandler.
	 */
	private void handleQuoteReject(String reqId, int reason, String text, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotQuoteUpdateReject(reqId, reason, text);
		}
	}

	/**
	 * The quote from the model is passed on whether or not it is null.
	 */
	private void notifyQuoteRequest(PrivateQuoteWrap quote, String reqId, String channel) {
		for (PrivateUpdateListener listener : getListeners(channel)) {
			listener.gotQuoteRequest(quote, reqId);
		}
	}
}
