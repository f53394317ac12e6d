/*
 * Callbacks through which order, trade and quote results reach a listener. They cover snapshot
 * items, update responses, rejects and reports, plus business message rejects, a user security
 * status result and quote requests from a counter party. Methods that answer a request carry its
 * requestId, while the report methods take none.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.enumeration.FinancialStatusResult;

public interface PrivateUpdateListener {
    void gotOrderSnapshotResponse(String requestId, PrivateOrderWrap order, boolean complete);

    void gotOrderUpdateResponse(String requestId, PrivateOrderWrap order, UpdateOp op);
    void gotOrderUpdateReject(String requestId, UpdateOp op, String clientOrderId, int rejectReason, String text);
    void gotOrderUpdateReport(PrivateOrderWrap order, UpdateOp op);

    void gotTradeSnapshotResponse(String requestId, PrivateTradeWrap trade, boolean complete);
    void gotTradeSnapshotReject(String requestId, int requestType, int rejectReason, String text);

    void gotTradeUpdateResponse(String requestId, PrivateTradeWrap trade, UpdateOp op);
    /**
     * The reject code is a boxed Integer here, unlike the int codes of the other rejects, so it
     * can be null.
     */
    void gotTradeUpdateReject(String requestId, Integer rejectCode,
            String text);
    void gotTradeUpdateReport(PrivateTradeWrap trade, UpdateOp op);

    void gotBusinessMessageReject(String refMsgId, int rejectReason, String text);
    void gotUserSecurityStatusUpdateResponse(String requestId, String username, FinancialStatusResult result, String reason);
    void gotQuoteSnapshotResponse(String requestId, PrivateQuoteWrap quote,
            boolean complete);
    void gotQuoteUpdateReject(String requestId, int rejectReason,
            String message);
    void gotQuoteUpdateReport(PrivateQuoteWrap quote, UpdateOp op);
    void gotQuoteUpdateResponse(String requestId, PrivateQuoteWrap quote, UpdateOp op);
    /**
     * Carries only the request ID and operation, with no quote object.
     */
    void gotQuoteCanceledAllResponse(String requestId, UpdateOp op);

    /** Quote request from counter party */
    void gotQuoteRequest(PrivateQuoteWrap quote, String quoteRequestId);
}
