/*
 * Turns changes to private orders, quotes, manual trades and instrument financial statuses into
 * outgoing FIX messages, each wrapped in a Request whose generated id is written into the
 * message's own request or client id field. Most methods create the Request first so that its id
 * exists, then build or fill in the message and attach it, sometimes through setMessage
 * afterwards. Order and quote updates go through a switch on UpdateOp to private builders that
 * replace the builder's client id with the request id and keep the old one as the original id.
 * Two-party manual trades use an inner Request subclass that records the trade id in the trader
 * model around sending.
 */
package se.fennevik.cf.fms.service;

import java.util.LinkedList;
import java.util.List;

import se.fennevik.cf.fms.common.FIXField;
import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.FinancialStatusUpdate;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.OrderCancelRequest;
import se.fennevik.fix.messages.OrderMassStatusRequest;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteStatusRequest;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportRequest;
import se.fennevik.fix.messages.UserSecurityStatusUpdateRequest;
import se.fennevik.fix.messages.enumeration.FinancialStatusUpdateType;
import se.fennevik.fix.messages.enumeration.FinancialStatusUpdateValue;
import se.fennevik.fix.messages.enumeration.MassStatusReqType;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;
import se.fennevik.fix.messages.enumeration.TradeRequestType;
import se.fennevik.marketmodel.FinancialStatus;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;

public class PrivateMessageSender extends MessageSender {

    /**
     * Used for the model shared with QuoteRequest and with the two-party trade bookkeeping in
     * TwoPartyRequest.
     */
    private final TraderService traderService;

    PrivateMessageSender(final List<Channel> channels, final TraderService traderService) {
        super(channels);
        this.traderService = traderService;
    }

    public Request createOrderUpdateRequest(final PrivateOrderWrap order, final UpdateOp action)
        throws FMSException {

        StandardHeader msg = null;

        // The Request is made with no message so its id can be generated first; the message built
        // below needs that id as its ClOrdID and is attached afterwards.
        final Request req = new Request(null, this, Request.IdType.GROUP);

        switch (action) {
        case ADD:
            msg = sendOrderNew(order, req.id);
            break;
        case MODIFY:
            msg = sendOrderModify(order, req.id);
            break;
        case DELETE:
            msg = sendOrderCancel(order, req.id);
            break;
        default:
            // Any UpdateOp other than ADD, MODIFY or DELETE is refused before a message is
            // attached.
            throw new FMSException("Illegal order update action: " + action, null);
        }
        req.setMessage(msg);

        return req;
    }

    public Request createOrderSnapshotRequest() {

        final OrderMassStatusRequest msg = new OrderMassStatusRequest();

        // The message is built before the Request, and its request id field is filled from req.id
        // right after.
        final Request req = new Request(msg, this);

        msg.setMassStatusReqID(req.id);
        // Requests the status of every order, not a subset.
        msg.setMassStatusReqType(MassStatusReqType.StatusForAllOrders);

        return req;
    }

    public Request createTradeSnapshotRequest() {
        final TradeCaptureReportRequest msg = new TradeCaptureReportRequest();

        final Request req = new Request(msg, this);

        msg.setTradeRequestID(req.id);
        msg.setTradeRequestType(TradeRequestType.AllTrades);

        return req;
    }

    public Request createManualTradeRequest(final PrivateTradeWrap trade) {

        // The report is built for the market place from the trade's current state.
        final TradeCaptureReport msg = trade.createTCR(PrivateTradeBuilder.TradeTarget.MARKET_PLACE);

        // Two-party manual trades get a TwoPartyRequest, so the trade id is recorded in the model
        // before sending; all others use a plain group Request.
        final Request req =
            FIXField.isTwoPartyManulTrade(msg) ? new TwoPartyRequest(msg, this, Request.IdType.GROUP) : new Request(msg, this,
                Request.IdType.GROUP);

        // The builder's report id is kept as the reference id, and the report id itself becomes
        // the new request id, so a response can be matched to this Request.
        msg.setTradeReportRefID(msg.getTradeReportID());
        msg.setTradeReportID(req.id);

        return req;
    }

    public Request createManualTradeAccept(final PrivateTradeWrap trade) {

        final TradeCaptureReport msg = trade.createTCR(PrivateTradeBuilder.TradeTarget.MARKET_PLACE);

        final Request req = new Request(msg, this, Request.IdType.GROUP);

        // Same id swap as for a manual trade request, but an accept always uses a plain Request
        // with no two-party bookkeeping.
        msg.setTradeReportRefID(msg.getTradeReportID());
        msg.setTradeReportID(req.id);

        return req;
    }

    public Request createInstrumentFinStatChangeRequest(final InstrumentWrap instrument) {

        final UserSecurityStatusUpdateRequest msg = new UserSecurityStatusUpdateRequest();
        // The list is created up front so the code below can add to it; it stays empty if the
        // instrument has no statuses left after filtering.
        msg.setFinancialStatusUpdates(new LinkedList<FinancialStatusUpdate>());

        // A user-defined update type takes priority: it yields one element that enables that type,
        // and the instrument's current statuses are then ignored.
        final FinancialStatusUpdateType updateType = instrument.getFinancialStatusDefinedByUser().getFinancialStatusUpdateType();

        if (updateType != null)
        {
            final FinancialStatusUpdate updateElement = new FinancialStatusUpdate();
            updateElement.setFinancialStatusUpdateType(updateType);
            updateElement.setFinancialStatusUpdateValue(FinancialStatusUpdateValue.Enable);
            msg.getFinancialStatusUpdates().add(updateElement);
        }
        else
        {
            // Without a user-defined type, one element that clears its status is added for each of
            // the instrument's financial statuses, except the four excluded below.
            for (final FinancialStatus financialStatus : instrument.getFinancialStatuses())
            {
                if (financialStatus != FinancialStatus.UNDER_OBSERVATION &&
                    financialStatus != FinancialStatus.ORDER_PROTECTION_AUCTION &&
                    financialStatus != FinancialStatus.CIRCUIT_BREAKER_DYNAMIC &&
                    financialStatus != FinancialStatus.CIRCUIT_BREAKER_STATIC)
                {
                    final FinancialStatusUpdate updateElement = new FinancialStatusUpdate();
                    // KNOCK_OUT_BUYBACK and KNOCK_OUT both map to Knock, so an instrument holding
                    // both produces two Knock clear elements.
                    switch (financialStatus)
                    {
                    case BUYBACK:
                        updateElement.setFinancialStatusUpdateType(FinancialStatusUpdateType.Buyback);
                        break;
                    case DISTRIBUTION:
                        updateElement.setFinancialStatusUpdateType(FinancialStatusUpdateType.Distribution);
                        break;
                    case KNOCK_OUT_BUYBACK:
                        updateElement.setFinancialStatusUpdateType(FinancialStatusUpdateType.Knock);
                        break;
                    case KNOCK_OUT:
                        updateElement.setFinancialStatusUpdateType(FinancialStatusUpdateType.Knock);
                        break;
                    case KNOCK_OUT_SOFT:
                        updateElement.setFinancialStatusUpdateType(FinancialStatusUpdateType.SoftKnock);
                        break;
                    case ORDER_PROTECTION_MODE:
                        updateElement.setFinancialStatusUpdateType(FinancialStatusUpdateType.Protection);
                        break;
                    }
                    updateElement.setFinancialStatusUpdateValue(FinancialStatusUpdateValue.Clear);
                    msg.getFinancialStatusUpdates().add(updateElement);
                }
            }
        }

        msg.setSecurityID(instrument.getId());

        // The Request is created only after the message is complete, and its id is then copied
        // into the message's request id.
        final Request req = new Request(msg, this, Request.IdType.GROUP);
        msg.setSecurityStatusUpdateRequestID(req.id);
        return req;
    }

    private StandardHeader sendOrderNew(final PrivateOrderWrap order, final String reqId) {

        final NewOrderSingle msg = order.createNewOrderSingle();
        msg.setClOrdID(reqId);

        return msg;
    }

    private StandardHeader sendOrderModify(final PrivateOrderWrap order, final String reqId) {

        final OrderCancelReplaceRequest msg = order.createOrderCancelReplaceRequest();
        // The builder's ClOrdID is read before it is overwritten, so it becomes the OrigClOrdID
        // that names the order being replaced.
        msg.setOrigClOrdID(msg.getClOrdID());
        msg.setClOrdID(reqId);

        return msg;
    }

    private StandardHeader sendOrderCancel(final PrivateOrderWrap order, final String reqId) {

        final OrderCancelRequest msg = order.createOrderCancelRequest();
        // Same ordering as for a modify: the old client id is saved as the original before the new
        // request id replaces it.
        msg.setOrigClOrdID(msg.getClOrdID());
        msg.setClOrdID(reqId);

        return msg;
    }

    public Request createQuoteUpdateRequest(final PrivateQuoteWrap quote, final UpdateOp action)
        throws FMSException {

        StandardHeader msg = null;

        // Quote updates use a QuoteRequest, which gets the trader service and the quote as well as
        // this sender.
        final Request req = new QuoteRequest(traderService, quote, this);

        switch (action) {
        case ADD:
            msg = createQuoteNewMsg(quote, req.id);
            break;
        case MODIFY:
            // A null quote request id marks a plain modify or delete that does not answer a quote
            // request.
            msg = createQuoteModifyMsg(quote, req.id, null);
            break;
        case DELETE:
            msg = createQuoteCancelMsg(quote, req.id, null);
            break;
        default:
            throw new FMSException("Illegal quote update action: " + action, null);
        }
        req.setMessage(msg);

        return req;
    }

    public Request createQuoteRequestReplyConfirmation(final PrivateQuoteWrap quote, final String requestId) {

        final Request req = new Request(null, this, Request.IdType.GROUP);
        // requestId links this replace to the quote request it confirms; the message id is still
        // the new Request's id.
        final StandardHeader msg = createQuoteModifyMsg(quote, req.id, requestId);

        req.setMessage(msg);

        return req;
    }

    public Request createQuoteRequestReplyCancel(final PrivateQuoteWrap quote, final String requestId) {

        final Request req = new Request(null, this, Request.IdType.GROUP);
        // Same as a confirmation, but answers the quote request by cancelling the quote.
        final StandardHeader msg = createQuoteCancelMsg(quote, req.id, requestId);

        req.setMessage(msg);

        return req;
    }

    private StandardHeader createQuoteNewMsg(final PrivateQuoteWrap quote, final String reqId) {

        Quote msg;

        msg = quote.createNewQuoteSingle();

        msg.setQuoteMsgID(reqId);

        return msg;
    }

    private StandardHeader createQuoteModifyMsg(final PrivateQuoteWrap quote, final String msgId, final String reqId) {

        Quote msg;

        msg = quote.createQuoteReplaceRequest();

        // The builder's message id is saved as the original id before it is replaced by msgId.
        msg.setOrigQuoteMsgID(msg.getQuoteMsgID());

        msg.setQuoteMsgID(msgId);
        msg.setQuoteReqID(reqId);
        // Party ids are removed from every replace message built here.
        msg.setPartyIDs(null);

        return msg;
    }

    private StandardHeader createQuoteCancelMsg(final PrivateQuoteWrap quote, final String msgId, final String reqId) {
        QuoteCancel msg;

        msg = quote.createQuoteCancelRequest();
        final QuoteCancelType quoteCancelType = quote.getQuoteCancelType();

        // With no cancel type or a single-quote cancel, the message names one quote through its
        // original id; any other type is sent as the cancel type and the original id is left as
        // built.
        if ( quoteCancelType == null || quoteCancelType == QuoteCancelType.CancelSingleQuote) {
            msg.setOrigQuoteMsgID(msg.getQuoteMsgID());
        }
        else {
            msg.setQuoteCancelType(quoteCancelType);
        }
        msg.setQuoteMsgID(msgId);
        msg.setQuoteReqID(reqId);

        return msg;
    }

    public Request createQuoteSnapshotRequest() {

        final QuoteStatusRequest msg = new QuoteStatusRequest();

        final Request req = new Request(msg, this);

        msg.setQuoteStatusReqID(req.id);
        // Asks for a one-time snapshot of quote status rather than a subscription.
        msg.setSubscriptionRequestType(SubscriptionRequestType.Snapshot);

        return req;
    }

    /**
     * A Request for a two-party manual trade whose request id is kept in the trader model while it
     * is being sent.
     */
    private class TwoPartyRequest extends Request {

        TwoPartyRequest(final StandardHeader msg, final MessageSender sender, final IdType type) {
            super(msg, sender, type);
        }

        @Override
        public void send(final String channel) throws FMSException {
            // The id is added before sending so it is already recorded when a reply arrives; if
            // sending throws, it is removed and the same exception is thrown again, so a failed
            // send leaves no entry behind.
            traderService.getModel().addTwoPartyInitiatorTrade(id);
            try {
                super.send(channel);
            } catch (final FMSException e) {
                traderService.getModel().removeTwoPartyInitiatorTrade(id);
                throw e;
            }
        }

    }
}
