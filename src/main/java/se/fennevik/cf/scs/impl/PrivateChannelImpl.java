/*
 * Relays a trader's private orders, trades and quotes from the trader service to this channel's
 * listeners, and tracks each client request until the exchange answers it. A RequesterImpl built
 * by createRequester registers itself in requestMapper under its request id. The trader-service
 * callbacks look that id up, complete the requester with success or rejection, and remove it. They
 * then fire the data event as SINGLE_REPLY, or as SINGLE_RECEIVE when no requester matched.
 * Snapshots run through a separate PrivateSnapshotRequest listener that reports completion to the
 * channel state, and request outcomes reach both channel-wide and per-request callbacks.
 */
package se.fennevik.cf.scs.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.EventListenerList;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateMessageSender;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.fms.service.PrivateUpdateListener;
import se.fennevik.cf.fms.service.Request;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;
import se.fennevik.cf.scs.ChannelState;
import se.fennevik.cf.scs.EventType;
import se.fennevik.cf.scs.PrivateChannel;
import se.fennevik.cf.scs.PrivateChannelListener;
import se.fennevik.cf.scs.RequestCallback;
import se.fennevik.cf.scs.RequestType;
import se.fennevik.cf.scs.Requester;
import se.fennevik.fix.messages.enumeration.FinancialStatusResult;
import se.fennevik.marketmodel.PrivateTrade;

/**
 * This class is the implementation of the PrivateChannel
 */
class PrivateChannelImpl extends ChannelImpl implements PrivateUpdateListener, PrivateChannel {

    // Indexes into Snapshot Snapshot Request array
    private static final int ORDER_DATA = 0;
    private static final int TRADE_DATA = 1;
    private static final int QUOTE_DATA = 2;
    /**
     * Snapshot slots are indexed 0 to 2 by the constants above, so this count, handed to the base
     * constructor, must stay one more than the highest index.
     */
    private static final int COUNT_OF_SNAPSHOT_REQUESTS = 3;

    /**
     * Pending requests keyed by their Request id. A RequesterImpl adds itself when its request is
     * built, and it is removed on success, rejection, send failure or resynchronisation. The map
     * is a plain HashMap, so every read and write in this class synchronizes on the map itself.
     */
    private final HashMap<String, RequesterImpl> requestMapper = new HashMap<String, RequesterImpl>();

    /**
     * Channel-wide callbacks that receive every requester's sent, success and failure events in
     * addition to that requester's own callbacks. The copy-on-write list lets the fire loops
     * iterate while callbacks are added or removed on other threads.
     */
    final List<RequestCallback> rrListenerList = new CopyOnWriteArrayList<RequestCallback>();

    /**
     * Passes three snapshot slots (order, trade, quote) to the base channel.
     */
    PrivateChannelImpl(String channelID, Connector connector) {
        super(channelID, connector, COUNT_OF_SNAPSHOT_REQUESTS);
    }

    /**
     * Listeners are stored in the base listener list under the PrivateChannelListener key. The
     * order, trade and quote fire methods below deliver only to entries that are instances of that
     * interface.
     */
    @Override
    public void addPrivateChannelListener(PrivateChannelListener tl) {
        log.trace("Registering Private Channel Listener {}", tl);
        addListener(PrivateChannelListener.class, tl);
    }

    @Override
    public void removePrivateChannelListener(PrivateChannelListener tl) {
        log.trace("Removing Private Channel Listener {}", tl);
        removeListener(PrivateChannelListener.class, tl);
    }

    /**
     * The contains check skips a callback that is already present, so registering the same one
     * twice still yields one notification per event.
     */
    @Override
    public void addRequestListener(RequestCallback callback) {
        if (!rrListenerList.contains(callback)) {
            rrListenerList.add(callback);
        }
    }

    /**
     * Removing a callback that was never added leaves the list unchanged.
     */
    @Override
    public void removeRequestListener(RequestCallback callback) {
        rrListenerList.remove(callback);
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    @Override
    public boolean isPrivate() {
        return true;
    }

    /**
     * Prepends four model counters to the base status lines. With three base lines the result has
     * seven entries: indexes 0 to 3 hold the order and trade counts, and indexes 4 to 6 hold the
     * base lines in their original order.
     */
    @Override
    public String[] getFullStatus() {
        String[] fS = super.getFullStatus();
        String[] myFullStatus = new String[fS.length + 4];

        myFullStatus[0] = "Total Orders:" + connector.getTraderService().getModel().getOrders().size();
        myFullStatus[1] = "Total Confirmed Trades:" + connector.getTraderService().getModel().getTradeIDs().size();
        myFullStatus[2] = "Total Outbox Trades:" + connector.getTraderService().getModel().getInitiatorTradeIDs().size();
        myFullStatus[3] = "Total Inbox Trades:" + connector.getTraderService().getModel().getAcceptorTradeIDs().size();

        // The offset of four shifts the base lines down: position 4 takes fS[0], position 5 takes
        // fS[1], and so on to the end.
        for (int i = 4; i < myFullStatus.length; i++) {
            myFullStatus[i] = fS[i - 4];
        }
        return myFullStatus;
    }

    /**
     * Registers this channel with the trader service under its channel id so the got... callbacks
     * below start arriving; stopListening reverses it.
     */
    @Override
    protected void startListening() {
        connector.getTraderService().addPrivateUpdateListener(channelID, this);
    }

    @Override
    protected void stopListening() {
        connector.getTraderService().removePrivateUpdateListener(channelID, this);
    }

    @Override
    public List<Channel> getChildChannels() {
        return Collections.emptyList();
    }

    @Override
    public boolean isLeafChannel() {
        return true;
    }

    /**
     * Runs the base disconnect first, then unregisters from the trader service; the null check
     * skips unregistering when the connector has no trader service at that point.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        TraderService ts = connector.getTraderService();
        if (ts != null) {
            ts.removePrivateUpdateListener(channelID, this);
        }
    }

    /**
     * Fails every request still in requestMapper with the resynchronisation reason, leaving the
     * map empty.
     */
    @Override
    void killPendingRequests() {
        // Complete any pending requests

        final ChannelState cs = getState();
        // The assertion only runs when the JVM has assertions enabled; otherwise the method
        // proceeds in any state.
        assert (cs == ChannelState.CONNECTED) : "killPendingRequest called when we are not in CONNECTED state";
        // The lock is held across the whole loop, so no response handler can complete one of these
        // requests while it is being failed.
        synchronized (requestMapper) {
            log.info("We have {} pending requests", requestMapper.size());
            // The ids are copied first because entries are removed inside the loop; iterating the
            // key set directly while removing would throw ConcurrentModificationException.
            List<String> pendingIDs = new ArrayList<String>(requestMapper.keySet());
            for (String reqID : pendingIDs) {
                RequesterImpl req = requestMapper.remove(reqID);
                // requestRejected turns this reason into the MISSING_DUE_TO_RESYNC status rather
                // than REJECTED. The failure callbacks run while the map lock is still held.
                req.requestRejected(reqID, RequestCallback.STILL_PENDING_WHEN_RESYNCRONIZING_CHANNEL, "No answer recieved from server");
            }
        }
    }

    /**
     * Runs on the calling thread: the new handler registers itself, sends the three snapshot
     * requests and returns, and the replies then arrive through its own callbacks.
     */
    @Override
    void makeSnapshot() {
        PrivateSnapshotRequest request = new PrivateSnapshotRequest();
        request.run();
    }

    //
    // Methods that recieve callbacks from the trader service
    // these need to fire event to the listeners in this class
    //
    @Override
    public void gotOrderUpdateResponse(final String reqId, final PrivateOrderWrap order, final UpdateOp action) {
        // Handles the exchange's answer to an order request. A null order is turned into a reject
        // for the same id, with reason -1 and client order id "???". A waiting requester therefore
        // gets a failure instead of staying pending, and no listener event is fired.
        if (order == null) {
            //should never happen
            log.error("gotOrderUpdateResponse called with order argument null. Event will be ignored");
            gotOrderUpdateReject(reqId, action, "???", -1, "Internal Error gotOrderUpdateResponse with null argument");
            return;
        }
        logIncoming("gotOrderUpdateResponse", order, action, reqId);
        boolean wasReply = false;
        synchronized (requestMapper) {
            // A matching requester is completed and removed before listeners hear of the order,
            // and wasReply marks the event SINGLE_REPLY. An unknown id is still passed on, as
            // SINGLE_RECEIVE.
            RequesterImpl or = requestMapper.get(reqId);
            if (or == null) {
                log.trace(
                        "gotOrderUpdateResponse with unknown requestID {} action is {}. Event will be passed on anyway.",
                        reqId, action);
            }
            if (or != null) { //this requester started the request. send message directly to requester object
                or.requestSucess(order);
                requestMapper.remove(reqId);
                wasReply = true;
            }
        }
        // Listeners are notified outside the requestMapper lock, so a slow listener does not hold
        // up other threads completing requests.
        fireOrderReceived(order, action, wasReply);
    }

    /**
     * Unsolicited order reports carry no request id, so they are always fired as SINGLE_RECEIVE.
     */
    @Override
    public void gotOrderUpdateReport(final PrivateOrderWrap order, final UpdateOp action) {
        logIncoming("gotOrderUpdateReport", order, action, null);
        fireOrderReceived(order, action, false);
    }

    @Override
    public void gotOrderSnapshotResponse(final String reqId, final PrivateOrderWrap order, final boolean last) {
        // Snapshot replies are handled by PrivateSnapshotRequest
    }

    /**
     * A reject completes and removes the matching requester but, unlike a response, fires no order
     * event to listeners; a reject for an unknown id is only logged.
     */
    @Override
    public void gotOrderUpdateReject(final String reqId, final UpdateOp action, final String clientOrderId,
            final int reason, final String description) {
        log.debug("gotOrderUpdateReject on reqId{} ClientOrderId:{} reason{} description:{}", reqId, clientOrderId,
                reason, description);
        // A null id is only logged; the lookup still runs because HashMap accepts a null key.
        if (reqId == null) {
            log.warn("gotOrderUpdateReject with requestID null");
        }
        synchronized (requestMapper) {
            RequesterImpl or = requestMapper.get(reqId);
            if (or != null) {
                or.requestRejected(reqId, reason, description);
                requestMapper.remove(reqId);
            }
        }
    }

    /**
     * A null trade is logged and still passed on; fireTradeHelp then drops it unless the event
     * type's isLast() is true.
     */
    @Override
    public void gotTradeUpdateReport(PrivateTradeWrap trade, final UpdateOp operation) {
        if (trade != null) {
            logIncoming("gotTradeUpdateReport", trade, operation, null);
        } else {
            log.error("\ngotTradeUpdateReport called with trade argument null. Operation {}", operation);
        }
        // The guard keeps the model size queries from running when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("We have {} inbox requests in model", connector.getTraderService().getModel().getAcceptorTrades()
                    .size());
            log.debug("We have {} outbox requests in model", connector.getTraderService().getModel()
                    .getInitiatorTrades().size());
        }
        fireTradeReceived(trade, operation, false);
    }

    /**
     * Follows the same pattern as the order response, but a null trade is only logged. No reject
     * is generated, so a requester waiting on reqId stays in requestMapper until another answer
     * for that id or a resynchronisation removes it.
     */
    @Override
    public void gotTradeUpdateResponse(final String reqId, final PrivateTradeWrap trade, final UpdateOp action) {
        if (trade != null) {
            logIncoming("gotTradeUpdateResponse", trade, action, reqId);
            if (log.isDebugEnabled()) {
                log.debug("We have {} inbox requests in model", connector.getTraderService().getModel()
                        .getAcceptorTrades().size());
                log.debug("We have {} outbox request in model", connector.getTraderService().getModel()
                        .getInitiatorTrades().size());
            }
            boolean wasReply = false;
            synchronized (requestMapper) {
                RequesterImpl or = requestMapper.get(reqId);
                if (or == null) {
                    log.debug("gotTradeUpdateResponse with unknown requestID {}. "
                            + "Request may come from another client in our trader group. ", reqId);
                }
                if (or != null) {
                    or.requestSucess(trade);
                    requestMapper.remove(reqId);
                    wasReply = true;
                }
            }
            fireTradeReceived(trade, action, wasReply);
        } else {
            //should never happen
            log.error("gotTradeUpdateRespone called with trade = null. Event will be ignored");
        }
    }

    /**
     * rejectReason arrives boxed and may be null. It becomes -1 because requestRejected takes an
     * int, and unboxing null would throw NullPointerException.
     */
    @Override
    public void gotTradeUpdateReject(String reqId, Integer rejectReason, String text) {
        if (rejectReason == null) {
            rejectReason = -1;
        }
        log.debug("gotTradeUpdateReject reqId:{} Error:{} {}", reqId, rejectReason, text);
        if (reqId == null) {
            log.warn("gotTradeUpdateReject with requestID is null");
        }
        RequesterImpl or;
        synchronized (requestMapper) {
            // Unlike the order and quote rejects, the requester is removed under the lock but its
            // failure callbacks run after the lock is released.
            or = requestMapper.remove(reqId);
        }
        if (or != null) {
            or.requestRejected(reqId, rejectReason, text);
        } else {
            log.trace("No matching trade request found for requestID:{} in requestMapper", reqId);
        }
    }

    @Override
    public void gotTradeSnapshotReject(String reqId, int tradeRequestStatus, int tradeRequestResult, String errorMessage) {
        // Snapshot replies are handled by PrivateSnapshotRequest
    }

    @Override
    public void gotTradeSnapshotResponse(String reqId, PrivateTradeWrap trade, boolean last) {
        // Snapshot replies are handled by PrivateSnapshotRequest
    }

    /**
     * The lookup is by id alone, so a business reject fails whichever kind of request was waiting
     * on that id, with the given reason and text.
     */
    @Override
    public void gotBusinessMessageReject(String reqID, int reason, String text) {
        log.debug("Received gotBusinessMessageReject. with reqID {} reason={} msg={}", reqID, reason, text);
        synchronized (requestMapper) {
            RequesterImpl ri = requestMapper.remove(reqID);
            if (ri != null) {
                ri.requestRejected(reqID, reason, text);
            }
        }
    }

    /**
     * Answers an instrument financial status change. The requester is removed before the result is
     * examined, so a result outside the listed cases leaves it removed without any callback.
     */
    @Override
    public void gotUserSecurityStatusUpdateResponse(final String reqId, final String securityId,
            final FinancialStatusResult finStatResult, final String text) {
        log.debug("Received gotUserSecurityStatusUpdateResponse. with reqID {} "
                + "FinancialStatusResult={} msg={}", reqId, finStatResult, text);

        synchronized (requestMapper) {
            RequesterImpl ri = requestMapper.remove(reqId);
            if (ri != null) {
                // Success uses the no-argument requestSucess, which does not call confirmed() on
                // the request. Every listed failure is reported with the result's value as reason
                // and the placeholder id "notUsed".
                switch (finStatResult) {
                case Success:
                    ri.requestSucess();
                    break;
                case UnknownSecurityId:
                case InvalidFinancialStatus:
                case InsufficientRigths:
                case ILLEGAL_VALUE:
                case Other:
                    ri.requestRejected("notUsed", finStatResult.getValue(), text);
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void gotQuoteSnapshotResponse(String reqId, PrivateQuoteWrap quote, boolean last) {
        // Snapshot replies are handled by PrivateSnapshotRequest
    }

    /**
     * Quote reports are always SINGLE_RECEIVE since no request id is supplied.
     */
    @Override
    public void gotQuoteUpdateReport(final PrivateQuoteWrap quote, final UpdateOp action) {
        logIncoming("gotQuoteUpdateReport", quote, action, null);
        fireQuoteReceived(quote, action, false);
    }

    /**
     * Completes and removes a waiting quote requester with the given reason; no quote event
     * reaches listeners.
     */
    @Override
    public void gotQuoteUpdateReject(final String reqId, final int reason, final String description) {
        log.debug("gotQuoteUpdateReject on reqId:{} Error:{} {}", reqId, reason, description);
        if (reqId == null) {
            log.warn("gotQuoteUpdateReject with requestID null");
        }
        synchronized (requestMapper) {
            RequesterImpl or = requestMapper.get(reqId);
            if (or != null) {
                or.requestRejected(reqId, reason, description);
                requestMapper.remove(reqId);
            }
        }
    }

    /**
     * A null quote becomes a reject with reason -1 for the same id, so a waiting requester fails
     * rather than staying pending.
     */
    @Override
    public void gotQuoteUpdateResponse(final String reqId, final PrivateQuoteWrap quote, final UpdateOp action) {
        if (quote == null) {
            //should never happen
            log.error("gotQuoteUpdateResponse called with quote argument null. Event will be ignored");
            gotQuoteUpdateReject(reqId, -1, "Internal Error gotQuoteUpdateResponse with null argument");
            return;
        }
        logIncoming("gotQuoteUpdateResponse", quote, action, reqId);
        boolean wasReply = false;
        synchronized (requestMapper) {
            RequesterImpl or = requestMapper.get(reqId);
            if (or == null) {
                log.trace(
                        "gotQuoteUpdateResponse with unknown requestID {} action is {}."
                                + " Event will be passed on anyway.", reqId, action);
            }
            if (or != null) { //this requester started the request. send message directly to requester object
                // Here the entry is removed only when requestSucess returns true, that is when
                // cfRequest.confirmed accepted the response. Otherwise the requester stays mapped,
                // and a later response for the same id reaches it again. Because the first success
                // set its own callbacks to null, that repeat success goes only to the channel-wide
                // callbacks.
                if (or.requestSucess(quote)) {
                    requestMapper.remove(reqId);
                }
                wasReply = true;
            }
        }
        fireQuoteReceived(quote, action, wasReply);
    }

    /**
     * Completes a cancel-all request with a null response object. No quote event is fired to
     * listeners, since there is no quote to report.
     */
    @Override
    public void gotQuoteCanceledAllResponse(final String reqId, final UpdateOp action) {
        logIncoming("gotQuoteCanceledAllResponse", null, action, reqId);
        synchronized (requestMapper) {
            RequesterImpl or = requestMapper.get(reqId);
            if (or != null) { //this requester started the request. send message directly to requester object
                or.requestSucess(null);
                requestMapper.remove(reqId);
            }
        }
    }

    /**
     * Answers an incoming quote request automatically, choosing between a confirmation and a
     * cancel from the trader service setting. The incoming quote is logged as a MODIFY.
     */
    @Override
    public void gotQuoteRequest(PrivateQuoteWrap quote, String reqId) {
        logIncoming("gotQuoteRequest", quote, UpdateOp.MODIFY, reqId);
        final TraderService traderService = connector.getTraderService();
        final PrivateMessageSender privateSender = traderService.getPrivateMessageSender();

        // A null quote is only logged and the request is not answered.
        if (quote == null) {
            log.warn("Quote is null in gotQuoteRequest, the request " + reqId + " is not responded.");
            return;
        }

        try {
            final Request cfReq;
            if (traderService.getConfirmQuoteRequestReplay()) {
                cfReq = privateSender.createQuoteRequestReplyConfirmation(quote, reqId);
            } else {
                cfReq = privateSender.createQuoteRequestReplyCancel(quote, reqId);
            }
            String respID = cfReq.id;
            cfReq.send(channelID);
            // The reply is logged under the "Quote Data" label that the quote snapshot request
            // also uses.
            logOutgoingSSRequest(requestIndexToString(QUOTE_DATA), respID);
        } catch (FMSException e) {
            log.warn("Failed to send QuoteRequest response {}", e.getMessage());
        }
    }

    /**
     * The requester registers itself in requestMapper while being constructed, but nothing goes to
     * the exchange until send is called. A requester that is never sent stays mapped until an
     * answer for its id or a resynchronisation removes it.
     */
    @Override
    public Requester createRequester(MarketModelWrap target, RequestType type, RequestCallback callback) {
        return new RequesterImpl(target, type, callback);
    }

    /**
     * The implementation of the requestHandler.
     */
    private class RequesterImpl implements Requester {
        /**
         * Callbacks for this request only. The field is set to null after the first success or
         * failure. Later add and remove calls then do nothing, and later events go only to the
         * channel-wide callbacks.
         */
        private EventListenerList rcListeners = new EventListenerList();

        private final MarketModelWrap originalObject;
        private MarketModelWrap responseObject = null;
        private final RequestType type;
        private final Request cfRequest;
        /**
         * Set by send. The success and failure paths compute (end - start) / 1000000 by unboxing
         * start, so they rely on send having run first.
         */
        private Long start;
        private Long end = null;
        /**
         * Moves from NOT_SENT to PENDING_RESPONSE in send, then to SUCCESS, REJECTED,
         * MISSING_DUE_TO_RESYNC or ERROR_SENDING; ERROR_CREATING marks an object whose request
         * could not be built.
         */
        private Requester.Status status = Requester.Status.NOT_SENT;

        private RequesterImpl(MarketModelWrap originalObject, RequestType type, RequestCallback sender) {
            if (originalObject == null) {
                throw new IllegalArgumentException("originalObject is null in Requester constructor");
            }

            // Only the four wrapper types accepted here have a branch in createCFRequest; any
            // other type is refused before a request is built.
            if (!(originalObject instanceof PrivateTradeWrap) && !(originalObject instanceof PrivateOrderWrap)
                    && !(originalObject instanceof InstrumentWrap) && !(originalObject instanceof PrivateQuoteWrap)) {
                throw new IllegalArgumentException("Only PrivateTrade and PrivateOrders are supported");
            }

            this.originalObject = originalObject;
            this.responseObject = null;
            this.type = type;
            Request req;
            // If building the request fails, the caller's callback is told directly, with a null
            // requester and FAILED_TO_CREATE_REQUEST. The object is then neither registered nor
            // given the callback. Its cfRequest stays null, so a later send throws
            // IllegalStateException to the caller.
            try {
                req = createCFRequest();
            } catch (FMSException e) {
                log.warn("Failed to create request", e);
                status = Requester.Status.ERROR_CREATING; // DUD OBJECT
                sender.requestFailed(null, Requester.Status.ERROR_CREATING, RequestCallback.FAILED_TO_CREATE_REQUEST,
                        "Failed to create request:" + e.getMessage(),
                        -1L);
                cfRequest = null;
                return; // DUD OBJECT
            }
            cfRequest = req;
            // store reference in requestMapper

            synchronized (requestMapper) {
                // Registration happens before send, so an answer arriving right after the send
                // already finds this requester.
                requestMapper.put(cfRequest.id, this);
            }

            addRequestCallback(sender);
        }

        @Override
        public String toString() {
            return type + " on " + originalObject.toPresentationString();
        }

        @Override
        public Requester.Status getStatus() {
            return status;
        }

        @Override
        public MarketModelWrap getObject() {
            return originalObject;
        }

        @Override
        public MarketModelWrap getResponseObject() {
            return responseObject;
        }

        @Override
        public String getRequestID() {
            return cfRequest.id;
        }

        @Override
        public RequestType getRequestType() {
            return type;
        }

        /**
         * The null check covers a requester that has already completed, whose callback list has
         * been released.
         */
        @Override
        public final void addRequestCallback(RequestCallback rc) {
            if (rcListeners != null) {
                rcListeners.add(RequestCallback.class, rc);
            }
        }

        @Override
        public void removeRequestCallback(RequestCallback rc) {
            if (rcListeners != null) {
                rcListeners.remove(RequestCallback.class, rc);
            }
        }

        /**
         * Creates the request matching the type of the original object and the request type.
         */
        private Request createCFRequest() throws FMSException {
            // Picks the request by the runtime type of the original object. Orders and quotes map
            // the request type through toUpdateOp, and an instrument ignores it. Anything else is
            // a PrivateTradeWrap: NEW, MODIFY, DELETE and REJECT share the manual trade request,
            // and ACCEPT uses the accept. An unsupported type throws IllegalArgumentException,
            // which the constructor does not catch.
            final PrivateMessageSender pms = connector.getTraderService().getPrivateMessageSender();
            if ((originalObject instanceof PrivateOrderWrap)) {
                return pms.createOrderUpdateRequest((PrivateOrderWrap) originalObject, type.toUpdateOp());
            } else if ((originalObject instanceof PrivateQuoteWrap)) {
                return pms.createQuoteUpdateRequest((PrivateQuoteWrap) originalObject, type.toUpdateOp());
            } else if ((originalObject instanceof InstrumentWrap)) {
                return pms.createInstrumentFinStatChangeRequest((InstrumentWrap) originalObject);
            } else {
                switch (type) {
                case NEW:
                case MODIFY:
                case DELETE:
                case REJECT:
                    return pms.createManualTradeRequest((PrivateTradeWrap) originalObject);
                case ACCEPT:
                    return pms.createManualTradeAccept((PrivateTradeWrap) originalObject);
                default:
                    throw new IllegalArgumentException("RequestType " + type + " is not suppported");
                }
            }
        }

        @Override
        public void send() {
            try {
                if (cfRequest == null) {
                    throw new IllegalStateException("Can't call send on failed object, "
                            + "cfRequest failed to create in constructor");
                }
                // The start time and the pending status are set before the send, so an answer for
                // this id can compute its elapsed time.
                start = Long.valueOf(System.nanoTime());
                status = Requester.Status.PENDING_RESPONSE;
                cfRequest.send(channelID);
                logOutgoing(originalObject, type, cfRequest.id);
                // This local end shadows the field and measures only the send call. For example,
                // 2,500,000 ns elapsed logs 2 ms, because the division truncates.
                final long end = System.nanoTime();
                log.debug("Call took {} ms", (end - start.longValue()) / 1000000);
                log.debug("Sent {} on:{}", type, originalObject);
                fireRequestSent(this, Requester.Status.PENDING_RESPONSE, rcListeners);
                // A request may ask to answer itself: with a delay the reply runs later through a
                // scheduled task, otherwise at once. reply only acts while the id is still in
                // requestMapper.
                if (cfRequest.getAutoReply()) {
                    if (cfRequest.getDelayReply()) {
                        scheduleReply();
                    } else {
                        reply();
                    }
                }
            } catch (NullPointerException e) {
                status = Requester.Status.ERROR_SENDING;
                log.warn("NullPointer sending request, probably because request have been sent previously");
                failedHelp(cfRequest.id, Requester.Status.ERROR_SENDING, RequestCallback.REQUEST_ALREADY_SENT, "Send error: " + e.getMessage());
                synchronized (requestMapper) {
                    requestMapper.remove(cfRequest.id);
                }
                throw new IllegalStateException("Request have already been sent");
            } catch (FMSException e) {
                status = Requester.Status.ERROR_SENDING;
                synchronized (requestMapper) {
                    requestMapper.remove(cfRequest.id);
                }
                failedHelp(cfRequest.id, Requester.Status.ERROR_SENDING, RequestCallback.FAILED_TO_SEND, "Send error: " + e.getMessage());
            }
        }

        /**
         * Replies on the request, but only while it is still pending in the requestMapper.
         *
         * @throws FMSException if the reply could not be made
         */
        private void reply() throws FMSException {
            // The request may already have been completed or removed from the requestMapper,
            // in which case no reply is made.
            boolean isRequestActive;
            // The lock is held only for the lookup; the reply itself runs without it.
            synchronized (requestMapper) {
                isRequestActive = requestMapper.containsKey(cfRequest.id);
            }
            if (isRequestActive) {
                try {
                    cfRequest.reply(channelID);
                } catch (RuntimeException e) {
                    throw new FMSException("Cannot update data. " + e.getMessage(), e);
                }
            }
        }

        /**
         * Schedules the reply to run after a delay.
         */
        private void scheduleReply() {
            // The task runs later through the trader service's scheduler, so its failure cannot
            // reach send's caller; it repeats send's FMSException handling itself.
            Runnable task = () -> {
                try {
                    reply();
                } catch (FMSException e) {
                    status = Requester.Status.ERROR_SENDING;
                    synchronized (requestMapper) {
                        requestMapper.remove(cfRequest.id);
                    }
                    failedHelp(cfRequest.id, Requester.Status.ERROR_SENDING, RequestCallback.FAILED_TO_SEND,
                            "Cannot update data: " + e.getMessage());
                }
            };
            connector.getTraderService().scheduleTask(task, 1000L);
        }

        /**
         * The request was successful. Fire of the callback and finally call confirmed on the CF request object.
         * 
         * @param response the object returned from the exchange
         * @return true if request was confirmed and if the request needs to be removed from the requestMapper
         */
        private boolean requestSucess(MarketModelWrap response) {
            // Callbacks fire first, then this requester's own callback list is released, and only
            // then is the request confirmed. The returned value decides removal only in
            // gotQuoteUpdateResponse; the other callers remove the entry regardless. Elapsed time
            // is in milliseconds, e.g. 45,000,000 ns gives 45.
            responseObject = response;
            status = Requester.Status.SUCCESS;
            end = System.nanoTime();
            final long time = (end - start) / 1000000;
            fireRequestSuccessful(this, Requester.Status.SUCCESS, time, rcListeners);
            rcListeners = null;
            return cfRequest.confirmed(response, channelID);
        }

        /**
         * Variant for answers without a response object: responseObject keeps its value and
         * confirmed is not called.
         */
        private void requestSucess() {
            status = Requester.Status.SUCCESS;
            end = System.nanoTime();
            final long time = (end - start) / 1000000;
            fireRequestSuccessful(this, Requester.Status.SUCCESS, time, rcListeners);
            rcListeners = null;
        }

        /**
         * Only the resynchronisation reason yields MISSING_DUE_TO_RESYNC; every other reason,
         * including -1, yields REJECTED.
         */
        private void requestRejected(String clientOrderID, int reason, String description) {
            Requester.Status atThisTime;
            if (reason == RequestCallback.STILL_PENDING_WHEN_RESYNCRONIZING_CHANNEL) {
                atThisTime = Requester.Status.MISSING_DUE_TO_RESYNC;
            } else {
                atThisTime = Requester.Status.REJECTED;
            }

            status = atThisTime;
            log.debug("Request Failed reason={} description={}", reason, description);
            failedHelp(clientOrderID, status, reason, description);
        }

        /**
         * Shared end of every failure path. It records the end time and logs details for order,
         * trade and quote objects; instruments get no extra line. It then fires requestFailed to
         * both callback sets and releases this requester's own callbacks, so they hear no further
         * events.
         */
        private void failedHelp(String clientOrderID, Requester.Status status, int reason, String description) {

            end = System.nanoTime();
            if (originalObject instanceof PrivateOrderWrap) {
                PrivateOrderWrap o = (PrivateOrderWrap) originalObject;
                log.debug("Order Request Failed on OrderID={} [errorCode={}] {}", o.getOrderId(), reason, description);
                log.debug("Orginal Order was: InstrumentID:{}{}", o.getOrderBookId(), originalObject.toLogString());
            } else if (originalObject instanceof PrivateTradeWrap) {
                log.debug("Trade Request Failed on TradeID={} [errorCode={}] {}", ((PrivateTradeWrap) originalObject)
                        .getTradeId(), reason, description);
            } else if (originalObject instanceof PrivateQuoteWrap) {
                log.debug("Quote Request Failed on QuoteID={} [errorCode={}] {}", ((PrivateQuoteWrap) originalObject)
                        .getQuoteKey(), reason, description);
            }
            final long time = (end - start) / 1000000;
            fireRequestFailed(this, status, reason, description, time, rcListeners);
            rcListeners = null;
        }
    }

    /**
     * The method notifies all listeners that the model has been cleared down. Listeners are then expected to remove
     * any state relevant to the model (e.g.) OrderBookWrap and re-initialise so as to be ready for the possible new
     * model state, to come.
     * 
     * @param c - the channel that fired the event
     */
    @Override
    protected void fireModelCleared(Channel c) {
        // Each listener is checked against both interfaces, so one that is an instance of both is
        // told twice. An exception from one listener is handed to handleNotificationException, and
        // the loop continues with the next.
        log.trace("fireModelCleared to all listeners");

        for (EventListener l : listenerList) {
            try {
                if (l instanceof PrivateChannelListener) {
                    ((PrivateChannelListener) l).modelCleared(this);
                }

                if (l instanceof ChannelListener) {
                    ((ChannelListener) l).modelCleared(this);
                }

            } catch (Exception e) {
                handleNotificationException(e, null, "modelCleared", null, null, l);
            }
        }
    }

    /**
     * The last flag selects SNAPSHOT_LAST over SNAPSHOT_ONE_IN_LIST. The snapshot handler lets a
     * last message carry a null order, which reaches listeners unchanged.
     */
    private void fireSnapshotOrder(PrivateOrderWrap order, boolean last, int msgSeq) {
        log.trace("Firing snapshotOrder we have {} listeners", listenerList.size());
        final EventType type = last ? EventType.SNAPSHOT_LAST : EventType.SNAPSHOT_ONE_IN_LIST;
        for (EventListener l : listenerList) {
            if (l instanceof PrivateChannelListener) {
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("fireSnapshotOrder to listener {}", l);
                    }
                    ((PrivateChannelListener) l).orderReceived(this, UpdateOp.ADD, order, type);
                } catch (Exception e) {
                    handleNotificationException(e, order, "orderReceived", UpdateOp.ADD, type, l);
                }
            }
        }
    }

    /**
     * Snapshot trades always go out as ADD, tagged SNAPSHOT_LAST or SNAPSHOT_ONE_IN_LIST.
     */
    private void fireSnapshotTrade(PrivateTradeWrap trade, boolean last, int msgSeq) {
        final EventType type = last ? EventType.SNAPSHOT_LAST : EventType.SNAPSHOT_ONE_IN_LIST;
        fireTradeHelp(trade, UpdateOp.ADD, type);
    }

    /**
     * A null operation is rejected outright. wasReply selects SINGLE_REPLY when a requester
     * matched, else SINGLE_RECEIVE.
     */
    private void fireTradeReceived(PrivateTradeWrap trade, UpdateOp op, boolean wasReply) {
        if (op == null) {
            throw new IllegalArgumentException("fireTradeReceived called with UpdateOp null");
        }

        final EventType type = wasReply ? EventType.SINGLE_REPLY : EventType.SINGLE_RECEIVE;
        fireTradeHelp(trade, op, type);
    }

    /**
     * A null trade is accepted only with a type whose isLast() is true, as the end of a trade
     * snapshot. Since the trade kind is then unknown, both tradeReceived and tradeReportReceived
     * get the null. Any other null trade is dropped with a warning.
     */
    private void fireTradeHelp(PrivateTradeWrap trade, UpdateOp op, EventType type) {
        if ((trade == null) && (!type.isLast())) {
            log.warn("fireTradeReceived called with trade null, but type was not last");
            return;
        }

        if (trade != null) {
            fireDataReceived(this, op + " on trade", trade);
        } else {
            fireDataReceived(this, "Trade Snapshot completed", null);
        }

        for (EventListener l : listenerList) {
            if (l instanceof PrivateChannelListener) {
                try {
                    PrivateChannelListener pcl = (PrivateChannelListener) l;
                    if (trade != null) {
                        // isMarketplaceRelated routes a trade to tradeReceived when true and to
                        // tradeReportReceived otherwise.
                        if (trade.isMarketplaceRelated()) {
                            pcl.tradeReceived(this, op, trade, type);
                        } else {
                            pcl.tradeReportReceived(this, op, trade, type);
                        }
                    } else {
                        // snapshot over dont have any special behaviour on report or trade
                        pcl.tradeReceived(this, op, null, type);
                        pcl.tradeReportReceived(this, op, null, type);
                    }

                } catch (Exception e) {
                    handleNotificationException(e, trade, "trade(Report)Received", op, type, l);
                }
            }
        }
    }

    /**
     * Unlike trades, a null order is not filtered here and reaches listeners as it is.
     */
    private void fireOrderReceived(PrivateOrderWrap order, UpdateOp op, boolean wasReply) {
        if (op == null) {
            throw new IllegalArgumentException("fireOrderReceived called with UpdateOp null");
        }

        // The data-received label is op followed by " on order", so each operation gets its own
        // text.
        fireDataReceived(this, op + " on order", order);
        final EventType type = wasReply ? EventType.SINGLE_REPLY : EventType.SINGLE_RECEIVE;

        for (EventListener l : listenerList) {
            if (l instanceof PrivateChannelListener) {
                try {
                    ((PrivateChannelListener) l).orderReceived(this, op, order, type);
                } catch (Exception e) {
                    handleNotificationException(e, order, "orderReceived", op, type, l);
                }
            }
        }
    }

    /**
     * Delivers the same way as orders, calling quoteReceived on each PrivateChannelListener.
     */
    private void fireQuoteReceived(PrivateQuoteWrap quote, UpdateOp op, boolean wasReply) {
        if (op == null) {
            throw new IllegalArgumentException("fireQuoteReceived called with UpdateOp null");
        }

        fireDataReceived(this, op + " on quote", quote);
        final EventType type = wasReply ? EventType.SINGLE_REPLY : EventType.SINGLE_RECEIVE;

        for (EventListener l : listenerList) {
            if (l instanceof PrivateChannelListener) {
                try {
                    ((PrivateChannelListener) l).quoteReceived(this, op, quote, type);
                } catch (Exception e) {
                    handleNotificationException(e, quote, "quoteReceived", op, type, l);
                }
            }
        }
    }

    //
    // Methods that fire events to RequestCallback's
    //

    List<RequestCallback> combineRCListeners(EventListenerList list) {
        // With no per-request list, the live channel-wide list is returned as it is. Otherwise a
        // new list holds the channel-wide callbacks first, then the per-request ones. Two
        // channel-wide and one per-request callback give three calls in that order, and a callback
        // present in both lists is called twice.
        if (list == null) {
            return rrListenerList;
        }
        final ArrayList<RequestCallback> combined = new ArrayList<RequestCallback>(rrListenerList);

        final List<RequestCallback> privates = Arrays.asList(list.getListeners(RequestCallback.class));
        combined.addAll(privates);
        return combined;
    }

    /**
     * Each callback call has its own try, so one throwing does not stop the rest from being
     * notified.
     */
    private void fireRequestSent(Requester rt, Requester.Status status,
            EventListenerList list) {
        final List<RequestCallback> combined = combineRCListeners(list);
        for (RequestCallback l : combined) {
            try {
                l.requestSent(rt, status);
            } catch (Exception e) {
                handleNotificationException(e, "requestSent", l);
            }
        }
    }

    /**
     * Same pattern for successes; the elapsed time is passed through unchanged.
     */
    private void fireRequestSuccessful(Requester rt, Requester.Status status, long timeInMillis,
            EventListenerList list) {
        final List<RequestCallback> combined = combineRCListeners(list);
        for (RequestCallback l : combined) {
            try {
                l.requestSuccessful(rt, status, timeInMillis);
            } catch (Exception e) {
                handleNotificationException(e, "requestSuccessful", l);
            }
        }
    }

    /**
     * Same pattern for failures, carrying status, reason code, description and elapsed time.
     */
    private void fireRequestFailed(Requester rt, Requester.Status status, int reason, String descrp,
            long timeInMillis, EventListenerList list) {
        final List<RequestCallback> combined = combineRCListeners(list);
        for (RequestCallback l : combined) {
            try {
                l.requestFailed(rt, status, reason, descrp, timeInMillis);
            } catch (Exception e) {
                handleNotificationException(e, "requestFailed", l);
            }
        }
    }

    /**
     * Mirrors fireSnapshotOrder for quotes; a last message may carry a null quote.
     */
    private void fireSnapshotQuote(PrivateQuoteWrap quote, boolean last, int msgSeq) {
        log.trace("Firing snapshotQuote we have {} listeners", listenerList.size());
        final EventType type = last ? EventType.SNAPSHOT_LAST : EventType.SNAPSHOT_ONE_IN_LIST;
        for (EventListener l : listenerList) {
            if (l instanceof PrivateChannelListener) {
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("fireSnapshotQuote to listener {}", l);
                    }
                    ((PrivateChannelListener) l).quoteReceived(this, UpdateOp.ADD, quote, type);
                } catch (Exception e) {
                    handleNotificationException(e, quote, "quoteReceived", UpdateOp.ADD, type, l);
                }
            }
        }
    }

    /**
     * Maps a snapshot slot index to its log label; any index outside 0 to 2 falls through to
     * "Trade Data".
     */
    @Override
    String requestIndexToString(int index) {
        switch (index) {
        case ORDER_DATA:
            return "Order Data";
        case TRADE_DATA:
            return "Trade Data";
        case QUOTE_DATA:
            return "Quote Data";
        }
        return "Trade Data";
    }

    /**
     * Snapshot request for private orders, trades and quotes
     */
    private class PrivateSnapshotRequest implements PrivateUpdateListener, Runnable {

        /**
         * Shared aggregator taken from the channel state when the request is built. Completion
         * checks lock on it, so the check in run and the final-reply checks in the handlers do not
         * interleave.
         */
        final SnapshotResultAggregator reqStatus;

        /**
         * Per-kind counters of snapshot messages fired. They also count the last message, so the
         * number logged on the last message covers only the items before it.
         */
        int tReportNo = 0;
        int oReportNo = 0;
        int qReportNo = 0;

        PrivateSnapshotRequest() {
            reqStatus = myState.getSnapshotResult();
        }

        /**
         * Sends the order, trade and quote snapshot requests in that order, recording each id or
         * send failure in the aggregator.
         */
        @Override
        public void run() {
            try {
                // The handler is registered before anything is sent, so a reply arriving at once
                // still reaches it; removing first keeps this object from being registered twice.
                connector.getTraderService().removePrivateUpdateListener(channelID, this);
                connector.getTraderService().addPrivateUpdateListener(channelID, this);
                TraderService myTraderService = connector.getTraderService();
                PrivateMessageSender privateSender = myTraderService.getPrivateMessageSender();

                // Each request has its own try, so a failure marks only its slot through
                // sendFailed and the others are still sent.
                try {
                    Request cfReq = privateSender.createOrderSnapshotRequest();
                    String orderMassStatusReqID = cfReq.id;
                    cfReq.send(channelID);
                    logOutgoingSSRequest(requestIndexToString(ORDER_DATA), orderMassStatusReqID);
                    reqStatus.messageSent(ORDER_DATA, orderMassStatusReqID);
                } catch (FMSException e) {
                    log.warn("Failed to send OrderMassStatusRequest {}", e.getMessage());
                    reqStatus.sendFailed(ORDER_DATA);
                }

                try {
                    Request cfReq = privateSender.createTradeSnapshotRequest();
                    String tradeCaptureReportReqID = cfReq.id;
                    cfReq.send(channelID);
                    logOutgoingSSRequest(requestIndexToString(TRADE_DATA), tradeCaptureReportReqID);
                    reqStatus.messageSent(TRADE_DATA, tradeCaptureReportReqID);
                } catch (FMSException e) {
                    log.warn("Failed to send tradeSnapshotRequest");
                    reqStatus.sendFailed(TRADE_DATA);
                }

                try {
                    Request cfReq = privateSender.createQuoteSnapshotRequest();
                    String quoteMassStatusReqID = cfReq.id;
                    cfReq.send(channelID);
                    logOutgoingSSRequest(requestIndexToString(QUOTE_DATA), quoteMassStatusReqID);
                    reqStatus.messageSent(QUOTE_DATA, quoteMassStatusReqID);
                } catch (FMSException e) {
                    log.warn("Failed to send QuoteMassStatusRequest {}", e.getMessage());
                    reqStatus.sendFailed(QUOTE_DATA);
                }

            } finally {
                // Checked in finally, after the sends or an unchecked exception, so a snapshot the
                // aggregator already counts as completed is finished here rather than waiting for
                // a further reply.
                synchronized (reqStatus) {
                    if (reqStatus.isCompleted()) {
                        completed();
                    }
                }

            }
        }

        /**
         * Unregisters the handler, logs the outcome and sets the channel state to success or
         * failure according to the aggregator.
         */
        private void completed() {
            connector.getTraderService().removePrivateUpdateListener(channelID, this);
            logSnapshotStatus();
            if (reqStatus.isSuccessful()) {
                myState.setSnapshotSucess();
            } else {
                myState.setSnapshotFailed();
            }
        }

        @Override
        public void gotTradeSnapshotResponse(final String reqId, final PrivateTradeWrap trade, final boolean last) {
            final int SS_REQUEST = TRADE_DATA;

            // A reply whose id differs from the one recorded for this slot is logged and dropped.
            if (!reqStatus.isMatchingRequestID(SS_REQUEST, reqId)) {
                logNonMatchingSnapshotReply("gotTradeSnapshotResponse()", reqId, reqStatus.getRequestID(SS_REQUEST));
                return;
            }

            // A null trade is accepted only on the last message. A null on any earlier message is
            // dropped without touching the aggregator.
            if (!last) {
                if (trade == null) {
                    log.warn("Trade is null in gotTradeSnapshotResponse although last is false. Event will be ignored");
                    return;
                }
                logIncoming("gotTradeSnapshotResponse", trade, UpdateOp.ADD, reqId);
            } else {
                log.trace("Received Last Trade. We have received {} Valid Trades", tReportNo);
            }
            // The partial reply is recorded before listeners are told, for the last message too;
            // only the last message asks the aggregator whether this slot is finished.
            reqStatus.gotPartialReply(SS_REQUEST, reqId);
            fireSnapshotTrade(trade, last, tReportNo++);
            if (last) {
                synchronized (reqStatus) {
                    if (reqStatus.gotFinalReply(SS_REQUEST, reqId)) {
                        completed();
                    }
                }
            }
        }

        /**
         * Same flow as the trade handler, for the order slot.
         */
        @Override
        public void gotOrderSnapshotResponse(final String reqId, final PrivateOrderWrap order, final boolean last) {
            final int SS_REQUEST = ORDER_DATA;
            if (!reqStatus.isMatchingRequestID(SS_REQUEST, reqId)) {
                logNonMatchingSnapshotReply("gotOrderSnapshotResponse()", reqId, reqStatus.getRequestID(SS_REQUEST));
                return;
            }
            if (!last) {
                if (order == null) {
                    log.warn("Order is null in gotOrderSnapshotResponse although last is false. Event will be ignored");
                    return;
                }
                logIncoming("gotOrderSnapshotResponse", order, UpdateOp.ADD, reqId);
            } else {
                log.info("Received Last Order. We have received {} Valid Orders", oReportNo);
            }
            reqStatus.gotPartialReply(SS_REQUEST, reqId);
            fireSnapshotOrder(order, last, oReportNo++);
            if (last) {
                synchronized (reqStatus) {
                    if (reqStatus.gotFinalReply(SS_REQUEST, reqId)) {
                        completed();
                    }
                }
            }
        }

        /**
         * A trade snapshot reject records a failed reply for the slot and then runs the same
         * final-reply check, so the snapshot can still complete.
         */
        @Override
        public void gotTradeSnapshotReject(String reqId, int tradeRequestStatus, int tradeRequestResult,
                String errorMessage) {
            final int SS_REQUEST = TRADE_DATA;

            if (!reqStatus.isMatchingRequestID(SS_REQUEST, reqId)) {
                logNonMatchingSnapshotReply("gotTradeSnapshotReject()", reqId, reqStatus.getRequestID(SS_REQUEST));
                return;
            }

            reqStatus.gotPartialReplyFailure(SS_REQUEST, reqId);
            synchronized (reqStatus) {
                if (reqStatus.gotFinalReply(SS_REQUEST, reqId)) {
                    completed();
                }
            }
        }

        /**
         * The real-time callbacks from here on are only logged in this handler; the channel's own
         * implementations handle that traffic.
         */
        @Override
        public void gotOrderUpdateReject(final String reqId, final UpdateOp action, final String clientOrderId,
                final int reason, final String description) {
            log.warn("Received Order Reject in SnapShot handler this should be ignored");
        }

        @Override
        public void gotOrderUpdateResponse(final String reqId, final PrivateOrderWrap order, final UpdateOp action) {
            // Default implementation ignore this real time order state
            log.warn("Received gotOrderUpdatedRespone in SnapShot handler this should be ignored");
        }

        @Override
        public void gotOrderUpdateReport(PrivateOrderWrap order, final UpdateOp action) {
            // Default implementation ignore this real time order state
            log.warn("Received gotOrderUpdateReport in SnapShot handler this should be ignored");
        }

        @Override
        public void gotTradeUpdateReport(PrivateTradeWrap trade, UpdateOp op) {
            log.warn("Received gotTradeUpdateReport in SnapShot handler this should be ignored");
        }

        @Override
        public void gotTradeUpdateReject(String reqID, Integer rejectReason, String text) {
            log.warn("Received gotTradeUpdateReject in SnapShot handler this should be ignored");
        }

        @Override
        public void gotTradeUpdateResponse(String reqId, PrivateTradeWrap trade, UpdateOp action) {
            log.warn("Received gotTradeUpdateResponse in SnapShot handler this should be ignored");
        }

        @Override
        public void gotBusinessMessageReject(String reqID, int reason, String text) {
            log.warn("Received gotBusinessMessagereject in SnapShot handler this should be ignored");
        }

        @Override
        public void gotUserSecurityStatusUpdateResponse(String reqId, String securityId,
                FinancialStatusResult finStatResult, String text) {
            log.warn("Received gotUserSecurityStatusUpdateResponse in SnapShot handler this should be ignored");

        }

        /**
         * Same flow as the trade handler, for the quote slot; a null quote on the last message is
         * passed on to listeners.
         */
        @Override
        public void gotQuoteSnapshotResponse(final String reqId, final PrivateQuoteWrap quote, final boolean last) {
            final int SS_REQUEST = QUOTE_DATA;

            if (!reqStatus.isMatchingRequestID(SS_REQUEST, reqId)) {
                logNonMatchingSnapshotReply("gotQuoteSnapshotResponse()", reqId, reqStatus.getRequestID(SS_REQUEST));
                return;
            }

            if (!last) {
                if (quote == null) {
                    log.warn("Quote is null in gotQuoteSnapshotResponse although last is false. Event will be ignored");
                    return;
                }
                logIncoming("gotQuoteSnapshotResponse", quote, UpdateOp.ADD, reqId);
            } else {
                log.info("Received Last Quote. We have received {} Valid Quotes", qReportNo);
            }
            reqStatus.gotPartialReply(SS_REQUEST, reqId);
            fireSnapshotQuote(quote, last, qReportNo++);
            if (last) {
                synchronized (reqStatus) {
                    if (reqStatus.gotFinalReply(SS_REQUEST, reqId)) {
                        completed();
                    }
                }
            }
        }

        @Override
        public void gotQuoteUpdateReject(final String reqId, final int reason, final String description) {
            log.warn("Received Quote Reject in SnapShot handler this should be ignored");
        }

        @Override
        public void gotQuoteUpdateReport(final PrivateQuoteWrap quote, final UpdateOp action) {
            // Default implementation ignore this real time quote state
            log.warn("Received gotQuoteUpdateReport in SnapShot handler this should be ignored");
        }

        @Override
        public void gotQuoteUpdateResponse(final String reqId, final PrivateQuoteWrap quote, final UpdateOp action) {
            // Default implementation ignore this real time quote state
            log.warn("Received gotQuoteUpdateResponse in SnapShot handler this should be ignored");
        }

        @Override
        public void gotQuoteCanceledAllResponse(final String reqId, final UpdateOp action) {
            log.warn("Received gotQuoteCanceledAllResponse in SnapShot handler this should be ignored");
        }

        @Override
        public void gotQuoteRequest(PrivateQuoteWrap quote, String reqId) {
            log.warn("Received gotQuoteRequest in SnapShot handler this should be ignored");
        }

    }

    /**
     * Make it all nice and pretty returns a string that is all the data seperated per lines for trade
     * 
     * @param t PrivateTrade to print
     * @return Description of trade
     */
    String makePrivateTradeInfo(PrivateTrade t) {
        // Builds one Label:value line per field, e.g. "Price:100\nVolume:5\n...". The buy side and
        // then the sell side follow, each as a "BuySide->" or "SellSide->" prefix before its own
        // lines.
        StringBuilder sb = new StringBuilder();
        sb.append("Price:").append(t.getPrice()).append("\n");
        sb.append("Volume:").append(t.getVolume()).append("\n");
        sb.append("MatchType:").append(t.getMatchType()).append("\n");
        sb.append("TradeState:").append(t.getTradeState()).append("\n");
        sb.append("TradeType:").append(t.getTradeType()).append("\n");
        sb.append("ActiveSide:").append(t.getActiveSide()).append("\n");
        sb.append("CounterSide:").append(t.getCounterSide()).append("\n");
        sb.append("ExecutionTime:").append(t.getExecutionTime()).append("\n");
        sb.append("TradeReportID:").append(t.getTradeReportId()).append("\n");
        sb.append("BuySide->").append(makePrivateTradeSideInfo(t.getBuySide()));
        sb.append("SellSide->").append(makePrivateTradeSideInfo(t.getSellSide()));
        return sb.toString();
    }

    /**
     * Make a nice printout of trade side details
     * 
     * @param side PrivateTradeSide to look at
     * @return Description of the PrivateTradeSide
     */
    String makePrivateTradeSideInfo(PrivateTrade.TradeSide side) {
        // Each side detail goes on its own line, in the same Label:value form as the trade lines,
        // so the result can be appended directly after a side prefix.
        StringBuilder sb = new StringBuilder();
        sb.append("ParticipantID:").append(side.getParticipantId()).append("\n");
        sb.append("TraderGroupID:").append(side.getTraderGroupId()).append("\n");
        sb.append("TraderID:").append(side.getSubId()).append("\n");
        sb.append("SubID:").append(side.getSubId()).append("\n");
        sb.append("ParticipantID:").append(side.getParticipantId()).append("\n");
        return sb.toString();
    }
}
