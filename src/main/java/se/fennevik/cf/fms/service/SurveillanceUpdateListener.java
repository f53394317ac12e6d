package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.OrderUpdateOp;
import se.fennevik.cf.fms.common.UpdateOp;

/**
 * Interface for listeners on the surveillance API.
 */
public interface SurveillanceUpdateListener extends StructureUpdateListener {

    /**
     * Encounter a market segment update response.
     * 
     * @param reqId
     *            the request id.
     * @param info
     *            the market segment.
     * @param action
     *            the update action.
     */
    void gotMarketSegmentUpdateResponse(String reqId, SegmentWrap info, UpdateOp action);
    
    /**
     * Encountered a market segment update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotMarketSegmentUpdateReject(String reqId, String reason);

    /**
     * Encountered a trading session events snapshot response.
     * 
     * @param reqId
     *            the request id.
     * @param count
     *            number od trading session events.
     * @param more
     *            <code>true</code> if more responses.
     */
    void gotTradingSessionEventSnapshotResponse(String reqId, int count, boolean more);

    /**
     * Encounter an event update response.
     * 
     * @param reqId
     *            the request id.
     * @param event
     *            the event.
     * @param action
     *            the update action.
     */
    void gotTradingSessionEventUpdateResponse(String reqId, EventInfoWrap event, UpdateOp action);

    /**
     * Encountered an event update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotTradingSessionEventUpdateReject(String reqId, String reason);

    /**
     * Encountered an event update report.
     * 
     * @param info
     *            the event.
     * @param action
     *            the update action.
     */
    void gotTradingSessionEventUpdateReport(EventInfoWrap info, UpdateOp action);

    /**
     * Encounter a full instrument list snapshot response.
     * 
     * @param reqId
     *            the request id.
     * @param count
     *            number of instruments.
     * @param last
     *            <code>true</code> if last response.
     */
    void gotFullInstrumentSnapshotResponse(String reqId, int count, boolean last);

    /**
     * Encounter an instrument update response.
     * 
     * @param reqId
     *            the request id.
     * @param instr
     *            the intrument.
     * @param action
     *            the update action.
     */
    void gotFullInstrumentUpdateResponse(String reqId, FullInstrumentWrap instr, UpdateOp action);

    /**
     * Encountered an instrument update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotFullInstrumentUpdateReject(String reqId, String reason);

    /**
     * Encountered an instrument update report.
     * 
     * @param instr
     *            the intrument.
     * @param action
     *            the update action.
     */
    void gotFullInstrumentUpdateReport(FullInstrumentWrap instr, UpdateOp action);

    /**
     * Encountered a full instrument status snapsot response.
     * 
     * @param reqId
     *            the request id.
     * @param instr
     *            the intrument status.
     * @param more
     *            <code>true</code> if more statuses.
     */
    void gotFullInstrumentStatusSnapshotResponse(String reqId, FullInstrumentWrap instr, boolean more);

    /**
     * Encountered an instrument status snapshot reject.
     * 
     * @param reqId
     *            the request id.
     */
    void gotFullInstrumentStatusSnapshotReject(String reqId);

    /**
     * Encounter an instrument status update response.
     * 
     * @param reqId
     *            the request id.
     * @param securityId
     *            the security id.
     */
    void gotFullInstrumentStatusUpdateResponse(String reqId, String securityId);

    /**
     * Encountered an instrument status update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotFullInstrumentStatusUpdateReject(String reqId, String reason);

    /**
     * Encountered an instrument status update report.
     * 
     * @param instr
     *            the intrument status.
     */
    void gotFullInstrumentStatusUpdateReport(FullInstrumentWrap instr);

    /**
     * Encountered a trader group snapshot response.
     * 
     * @param reqId
     *            the request id.
     * @param count
     *            number of trader groups.
     * @param more
     *            <code>true</code> if more results.
     */
    void gotTraderGroupSnapshotResponse(String reqId, int count, boolean more);

    /**
     * Encounter an trader group update response.
     * 
     * @param reqId
     *            the request id.
     * @param group
     *            the trader group.
     * @param action
     *            the update action.
     */
    void gotTraderGroupUpdateResponse(String reqId, TraderGroupInfoWrap group, UpdateOp action);

    /**
     * Encountered an trader group update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotTraderGroupUpdateReject(String reqId, String reason);

    /**
     * Encountered an trader group update report.
     * 
     * @param group
     *            the trader group.
     * @param action
     *            the update action.
     */
    void gotTraderGroupUpdateReport(TraderGroupInfoWrap group, UpdateOp action);

    /**
     * Encountered a snapshot user response.
     * 
     * @param reqId
     *            the request id.
     * @param count
     *            number of user results.
     * @param last
     *            <code>true</code> if last result.
     */
    void gotUserSnapshotResponse(String reqId, int count, boolean last);

    /**
     * Encounter an user update response.
     * 
     * @param reqId
     *            the request id.
     * @param user
     *            the user.
     * @param action
     *            the update action.
     */
    void gotUserUpdateResponse(String reqId, UserInfoWrap user, UpdateOp action);

    /**
     * Encountered an user update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotUserUpdateReject(String reqId, String reason);

    /**
     * Encountered an user update report.
     * 
     * @param user
     *            the user.
     * @param action
     *            the update action.
     */
    void gotUserUpdateReport(UserInfoWrap user, UpdateOp action);

    /**
     * Encountered an order admin update response.
     * 
     * @param reqId
     *            the request id.
     * @param orderId
     *            the order id.
     * @param action
     *            the update action.
     */
    void gotOrderAdminUpdateReport(String reqId, String orderId, OrderUpdateOp action);

    /**
     * Encountered an order admin update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotOrderAdminUpdateReject(String reqId, String reason);

    /**
     * Encountered a trade admin delete response.
     * 
     * @param reqId
     *            the request id.
     * @param tradeId
     *            the trade id.
     */
    void gotTradeAdminDeleteReport(String reqId, String tradeId);

    /**
     * Encountered a trade admin delete reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotTradeAdminDeleteReject(String reqId, String reason);

    /**
     * Encountered a quote admin update response.
     * 
     * @param reqId
     *            the request id.
     * @param quoteId
     *            the quote id.
     */
    void gotQuoteAdminDeleteReport(String reqId, String quoteId);

    /**
     * Encountered a quote admin update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotQuoteAdminDeleteReject(String reqId, String reason);

    /**
     * Encounter a corporate action update response message.
     * 
     * @param reqId
     *            the request id.
     * @param action
     *            corporate action.
     * @param updateOp
     *            operation performed.
     */
    void gotCorporateActionUpdateResponse(String reqId, CorporateActionWrap action, UpdateOp updateOp);

    /**
     * Encountered a corporate action update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotCorporateActionUpdateReject(String reqId, String reason);

    /**
     * Encountered a snapshot order response.
     * 
     * @param reqId
     *            the request id.
     * @param order
     *            the order.
     * @param last
     *            <code>true</code> if there are more orders.
     */
    void gotOrderSnapshotResponse(String reqId, SurveillanceOrderWrap order, boolean last);

    /**
     * Encountered an order snapshot reject message.
     * 
     * @param reqId
     *            the request id.
     * @param type
     *            reject type.
     * @param reason
     *            the reason.
     */
    void gotOrderSnapshotReject(String reqId, int type, String reason);

    /**
     * Encountered an updated order report.
     * 
     * @param order
     *            the order.
     * @param action
     *            the update action.
     */
    void gotOrderUpdateReport(SurveillanceOrderWrap order, UpdateOp action);

    /**
     * Encountered an response on a trade snapshot.
     * 
     * @param reqId
     *            the request id.
     * @param trade
     *            the trade.
     * @param last
     *            <code>true</code> if more trades left.
     */
    void gotTradeSnapshotResponse(String reqId, SurveillanceTradeWrap trade, boolean last);

    /**
     * Encounted a trade update report.
     * 
     * @param trade
     *            the trade.
     */
    void gotTradeUpdatedReport(SurveillanceTradeWrap trade);

    /**
     * Encountered a quote snapshot response.
     * 
     * @param reqId
     *            the request id.
     * @param quote
     *            the quote.
     * @param last
     *            <code>true</code> if more quotes left.
     */
    void gotQuoteSnapshotResponse(String reqId, SurveillanceQuoteWrap quote, boolean last);

    /**
     * Encountered a quote snapshot reject message.
     * 
     * @param reqId
     *            the request id.
     * @param type
     *            reject type.
     * @param reason
     *            the reason.
     */
    void gotQuoteSnapshotReject(String reqId, int type, String reason);

    /**
     * Encountered an external price snapshot response
     * 
     * @param reqId
     *            the request id.
     * @param last
     *            <code>true</code> if more prices left.
     */
    void gotExternalPriceSnapshotResponse(String reqId, boolean last);

    /**
     * External price update has been stored.
     */
    void gotExternalPriceUpdatedReport();

    /**
     * Encountered an external price update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotExternalPriceReject(String reqId, String reason);

    /**
     * Encountered an external price definition snapshot response
     * 
     * @param reqId
     *            the request id.
     * @param last
     *            <code>true</code> if more price definitions left.
     */
    void gotExternalPriceDefinitionSnapshotResponse(String reqId, boolean last);

    /**
     * External price definition update has been stored.
     */
    void gotExternalPriceDefinitionUpdatedReport();

    /**
     * Encountered an external price definition update reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotExternalPriceDefinitionReject(String reqId, String reason);

    /**
     * Encountered an instrument extra reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotInstrumentExtraReject(String reqId, String reason);

    /**
     * Instrument extra has been stored.
     */
    void gotInstrumentExtraUpdate();

    /**
     * Encountered an instrument extra snapshot response.
     * 
     * @param reqId
     *            the request id.
     * @param channel
     *            the channel the response came on.
     */
    void gotInstrumentExtraSnapshotResponse(String reqId, String channel);

    /**
     * Encountered a kill switch snapshot response.
     * 
     * @param reqId
     *            the request id.
     */
    void gotKillSwitchSnapshotResponse(String reqId);

    /**
     * Encountered a kill switch reject message.
     * 
     * @param reqId
     *            the request id.
     * @param reason
     *            the reason.
     */
    void gotKillSwitchReject(String reqId, String reason);

}
