package se.fennevik.cf.fms.service;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import se.fennevik.cf.fms.common.OrderUpdateOp;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.ExternalPriceDefinitionRequest;
import se.fennevik.fix.messages.ExternalPriceRequest;
import se.fennevik.fix.messages.ExternalPriceUpdateRequest;
import se.fennevik.fix.messages.ExternalPricesEntry;
import se.fennevik.fix.messages.FullCorporateActionRequest;
import se.fennevik.fix.messages.FullCorporateActionUpdateRequest;
import se.fennevik.fix.messages.FullMarketDefinitionRequest;
import se.fennevik.fix.messages.FullMarketDefinitionUpdateRequest;
import se.fennevik.fix.messages.FullSecurityDefinitionRequest;
import se.fennevik.fix.messages.FullSecurityListRequest;
import se.fennevik.fix.messages.KillSwitchSnapshotRequest;
import se.fennevik.fix.messages.KillSwitchUpdateRequest;
import se.fennevik.fix.messages.OrderAdminUpdateRequest;
import se.fennevik.fix.messages.OrderMassStatusRequest;
import se.fennevik.fix.messages.QuoteAdminDeleteRequest;
import se.fennevik.fix.messages.QuoteStatusRequest;
import se.fennevik.fix.messages.SecurityExtraRequest;
import se.fennevik.fix.messages.SecurityExtraUpdateRequest;
import se.fennevik.fix.messages.SecurityStatusUpdateRequest;
import se.fennevik.fix.messages.TradeAdminDeleteRequest;
import se.fennevik.fix.messages.TradeCaptureReportRequest;
import se.fennevik.fix.messages.TraderGroupSnapshotRequest;
import se.fennevik.fix.messages.TraderGroupUpdateRequest;
import se.fennevik.fix.messages.TradingSessionEventSnapshotRequest;
import se.fennevik.fix.messages.TradingSessionEventUpdateRequest;
import se.fennevik.fix.messages.UserSnapshotRequest;
import se.fennevik.fix.messages.UserUpdateRequest;
import se.fennevik.fix.messages.enumeration.FinancialStatus;
import se.fennevik.fix.messages.enumeration.KSUpdateAction;
import se.fennevik.fix.messages.enumeration.MassStatusReqType;
import se.fennevik.fix.messages.enumeration.OrderUpdateAction;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;
import se.fennevik.fix.messages.enumeration.TradeRequestType;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.KillSwitch;
import se.fennevik.marketmodel.TradingPhase;
import se.fennevik.marketmodel.builder.KillSwitchBuilder;

/**
 * Builds the outgoing Request for each surveillance query or admin action on the channels passed
 * in. Every method sets the message's own request-ID field from the id of the Request that wraps
 * it.
 */
public class SurveillanceMessageSender extends StructureMessageSender {

	public SurveillanceMessageSender(List<Channel> channels) {
		super(channels);
	}

	/**
	 * <p>Creates a Request for an ExternalPriceSnapshot.</p>
	 * 
	 * @return The ExternalPriceSnapshot Request.
	 */
	public Request createExternalPricesSnapshotRequest() {
		ExternalPriceRequest msg = new ExternalPriceRequest();
		Request req = new Request(msg, this);
		msg.setExternalPriceRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an ExternalPriceDefinitionSnapshot.</p>
	 * 
	 * @return The ExternalPriceDefinitionSnapshot Request.
	 */
	public Request createExternalPriceDefinitionsSnapshotRequest() {
		ExternalPriceDefinitionRequest msg = new ExternalPriceDefinitionRequest();
		Request req = new Request(msg, this);
		msg.setExternalPriceDefinitionRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for a MarketSegmentSnapshot</p>
	 * 
	 * @return The MarketSegmentSnapshot Request.
	 */
	public Request createMarketSegmentSnapshotRequest() {
		FullMarketDefinitionRequest msg = new FullMarketDefinitionRequest();
		Request req = new Request(msg, this);
		msg.setMarketReqID(req.id);
		msg.setSubscriptionRequestType(SubscriptionRequestType.Snapshot);
		return req;
	}

	/**
	 * <p>Creates a Request for an update of the MarketSegmentSnapshot.</p>
	 * 
	 * @param segment The updated cached version of the MarketSegment object.
	 * @return The corresponding MarketSegmentUpdate Request.
	 */
	public Request createMarketSegmentUpdateRequest(SegmentWrap segment, UpdateOp action) {
		// The Request is created before its message because the segment needs req.id to build the
		// message. The message is attached afterwards with setMessage.
		Request req = new Request(this);
		FullMarketDefinitionUpdateRequest msg = segment.createFullMarketDefinitionUpdateRequest(req.id, action.getKey());
		req.setMessage(msg);
		// A DELETE is always sent with revision 0. Any other action sends the message's current
		// revision plus one, so a message carrying revision 4 goes out as 5.
		msg.setRevision(action == UpdateOp.DELETE ? 0 : msg.getRevision() + 1);
		return req;
	}

	/**
	 * <p>Creates a Request for a TradingSessionEventSnapshot.</p>
	 * 
	 * @return The TradingSessionEventSnapshot Request.
	 */
	public Request createTradingSessionEventSnapshotRequest() {
		TradingSessionEventSnapshotRequest msg = new TradingSessionEventSnapshotRequest();
		Request req = new Request(msg, this);
		msg.setTradingSessionEventSnapshotReqID(req.id);
		return req;
	}

	/**
	 * Creates a Request that adds, changes or deletes a trading session event.
	 */
	public Request createTradingSessionEventUpdateRequest(EventInfoWrap event, UpdateOp action) {
		Request req = new Request(this);
		TradingSessionEventUpdateRequest msg = event.createUpdateRequest(action, req.id);
		req.setMessage(msg);
		// The revision comes from the event wrapper, not from the built message. DELETE sends 0,
		// and an event at revision 7 is sent as 8.
		msg.setRevision(action == UpdateOp.DELETE ? 0 : event.getRevision() + 1);
		return req;
	}

	/**
	 * <p>Creates a Request for an InstrumentSnapshot.</p>
	 * 
	 * @return The InstrumentSnapshot Request.
	 */
	public Request createInstrumentSnapshotRequest() {
		FullSecurityListRequest msg = new FullSecurityListRequest();
		Request req = new Request(msg, this);
		msg.setSecurityReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an InstrumentExtraSnapshot.</p>
	 * 
	 * @return The InstrumentExtraSnapshot Request.
	 */
	public Request createInstrumentExtraSnapshotRequest() {
		SecurityExtraRequest msg = new SecurityExtraRequest();
		Request req = new Request(msg, this);
		msg.setSecurityExtraRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update of the FullInstrumentSnapshot.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @return The corresponding InstrumentUpdate Request.
	 */
	public Request createInstrumentUpdateRequest(FullInstrumentWrap instrument, UpdateOp action) {
		FullSecurityDefinitionRequest msg = instrument.createDefinitionRequest();
		Request req = new Request(msg, this);
		msg.setSecurityReqID(req.id);
		// Maps UpdateOp to UpdateAction by numeric key. This relies on the two enums sharing the
		// same key values.
		msg.setSecurityUpdateAction(UpdateAction.getUpdateActionByValue(action.getKey().intValue()));
		// The revision here is read from the message built by createDefinitionRequest. It becomes
		// 0 on DELETE, otherwise that value plus one.
		msg.setRevision(action == UpdateOp.DELETE ? 0 : msg.getRevision() + 1);
		return req;
	}

	/**
	 * <p>Creates a Request for an update of the SecurityStatus of the corresponding FullInstrumentSnapshot.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @return The corresponding SecurityStatus Request.
	 */
	public Request createInstrumentStatusUpdateRequest(FullInstrumentWrap instrument) {
		// Carries both the current security state and the financial status, minus
		// OrderProtectionAuction.
		SecurityStatusUpdateRequest msg = createSecurityStatusUpdateRequestMessage(instrument, instrument.getSecurityState());
		Request req = new Request(msg, this);
		msg.setSecurityStatusReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update for a FinancialStatus change the corresponding FullInstrumentSnapshot.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @return The corresponding FinancialStatus Request.
	 */
	public Request createInstrumentStatusUpdateRequestForFinancialStatusChange(FullInstrumentWrap instrument) {
		// The state is passed as null, so only the financial status part of the instrument is
		// sent.
		SecurityStatusUpdateRequest msg = createSecurityStatusUpdateRequestMessage(instrument, null);
		Request req = new Request(msg, this);
		msg.setSecurityStatusReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update for a SecurityState change the corresponding FullInstrumentSnapshot.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @return The corresponding SecurityState Request.
	 */
	public Request createInstrumentStatusUpdateRequestForStateChange(FullInstrumentWrap instrument) {
		// Sends the current state and then clears the financial status. Only the state change is
		// carried.
		SecurityStatusUpdateRequest msg = createSecurityStatusUpdateRequestMessage(instrument, instrument.getSecurityState());
		Request req = new Request(msg, this);
		msg.setSecurityStatusReqID(req.id);
		msg.setFinancialStatus(null);
		return req;
	}

	/**
	 * <p>Creates a Request for an update for a CorporateAction change the corresponding FullInstrumentSnapshot.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @return The corresponding SecurityStatus Request.
	 */
	public Request createInstrumentStatusUpdateRequestForCorporateActionChange(FullInstrumentWrap instrument) {
		// The state is passed as null and the financial status is cleared afterwards. Neither is
		// sent, only the instrument identification and whatever createStatusUpdateRequest fills
		// in.
		SecurityStatusUpdateRequest msg = createSecurityStatusUpdateRequestMessage(instrument, null);
		Request req = new Request(msg, this);
		msg.setSecurityStatusReqID(req.id);
		msg.setFinancialStatus(null);
		return req;
	}

	/**
	 * <p>Creates a SecurityStatusUpdateRequest message. </p>
	 * <p>The OrderProtectionAuction financial status is removed from the message.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @param state SecurityState of the SecurityStatusUpdateRequest.
	 * @return The corresponding SecurityStatusUpdateRequest message.
	 */
	public SecurityStatusUpdateRequest createSecurityStatusUpdateRequestMessage(FullInstrumentWrap instrument, TradingPhase state) {
		// All four status-update variants build their message here, so the security ID fields and
		// the auction filtering apply to each of them.
		SecurityStatusUpdateRequest msg = instrument.createStatusUpdateRequest(state);
		msg.setSecurityID(instrument.getId());
		msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
		// The financial status may be absent. In that case it is left null and no filtering
		// happens.
		if (msg.getFinancialStatus() != null) {
			EnumSet<FinancialStatus> financialStatuses = msg.getFinancialStatus();
			// OrderProtectionAuction is never sent in a status update. If it was the only status,
			// an empty set is sent rather than null.
			financialStatuses.remove(FinancialStatus.OrderProtectionAuction);
			msg.setFinancialStatus(financialStatuses);
		}
		return msg;
	}

	/**
	 * <p>Creates a Request for an update of the InstrumentExtra data.</p>
	 * 
	 * @param instrument The updated cached version of the Instrument object.
	 * @return The corresponding InstrumentExtraUpdate Request.
	 */
	public Request createInstrumentExtraUpdateRequest(FullInstrumentWrap instrument) {
		SecurityExtraUpdateRequest msg = instrument.createSecurityExtraUpdateRequest();
		Request req = new Request(msg, this);
		msg.setSecurityExtraUpdateRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update of the ExternalPriceUpdateRequest.</p>
	 * 
	 * @param epw The updated cached version of the ExternalPrice object.
	 * @return The corresponding ExternalPrice Request.
	 */
	public Request createExternalPriceUpdateRequest(ExternalPriceWrap epw) {
		ExternalPriceUpdateRequest msg = new ExternalPriceUpdateRequest();
		Request req = new Request(msg, this);
		msg.setExternalPriceUpdateRequestID(req.id);
		// Each request carries exactly one price entry, built from the wrapper's symbol, date and
		// value.
		List<ExternalPricesEntry> list = new ArrayList<ExternalPricesEntry>();
		ExternalPricesEntry entry = new ExternalPricesEntry();
		entry.setSymbol(epw.getSymbol());
		entry.setDate(epw.getDate());
		entry.setPriceValue(epw.getPriceValue());
		list.add(entry);
		msg.setExternalPrices(list);
		return req;
	}

	/**
	 * <p>Creates a Request for a OrderAdminUpdate.</p>
	 * 
	 * @param orderId The ID of the order to update.
	 * @param securityId The ID of the security in the order to update.
	 * @return The corresponding OrderAdminUpdate Request.
	 */
	public Request createOrderAdminUpdateRequest(String orderId, String securityId, OrderUpdateOp action) {
		OrderAdminUpdateRequest msg = new OrderAdminUpdateRequest();
		msg.setOrderID(orderId);
		// Maps OrderUpdateOp to OrderUpdateAction by numeric key. Both enums must use the same
		// values.
		msg.setOrderUpdateAction(OrderUpdateAction.getOrderUpdateActionByValue(action.getKey().intValue()));
		msg.setSecurityID(securityId);
		// The security ID is always marked as marketplace-assigned. Callers must pass the
		// marketplace ID, not another identifier.
		msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
		Request req = new Request(msg, this);
		msg.setOrderRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for a TradeAdminDelete.</p>
	 * 
	 * @param tradeId The ID of the trade to delete.
	 * @param securityId The ID of the security in the trade to delete.
	 * @return The corresponding TradeAdminDelete Request.
	 */
	public Request createTradeAdminDeleteRequest(String tradeId, String securityId) {
		TradeAdminDeleteRequest msg = new TradeAdminDeleteRequest();
		msg.setTradeID(tradeId);
		msg.setSecurityID(securityId);
		msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
		Request req = new Request(msg, this);
		msg.setTradeRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for a QuoteAdminDelete.</p>
	 * 
	 * @param quoteId The ID of the quote to delete.
	 * @param securityId The ID of the security in the quote to delete.
	 * @return The corresponding QuoteAdminDelete Request.
	 */
	public Request createQuoteAdminDeleteRequest(String quoteId, String securityId) {
		QuoteAdminDeleteRequest msg = new QuoteAdminDeleteRequest();
		msg.setQuoteID(quoteId);
		msg.setSecurityID(securityId);
		msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
		Request req = new Request(msg, this);
		msg.setQuoteRequestID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for a CorporateActionSnapshot.</p>
	 * 
	 * @return The CorporateActionSnapshot Request.
	 */
	public Request createCorporateActionSnapshotRequest() {
		FullCorporateActionRequest msg = new FullCorporateActionRequest();
		Request req = new Request(msg, this);
		msg.setCorpActionReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update a 
	 * CorporateActionSnapshot.</p>
	 * 
	 * @param ca The updated cached version of the CorporateAction object.
	 * @return The corresponding CorporateActionUpdate Request.
	 */
	public Request createCorporateActionUpdateRequest(CorporateActionWrap ca, UpdateOp action) {
		FullCorporateActionUpdateRequest msg = ca.createUpdateRequest();
		msg.setCorpUpdateAction(UpdateAction.getUpdateActionByValue(action.getKey().intValue()));
		// The revision comes from the corporate action wrapper. DELETE sends 0, and revision 2 is
		// sent as 3.
		msg.setRevision(action == UpdateOp.DELETE ? 0 : ca.getRevision() + 1);
		Request req = new Request(msg, this);
		msg.setCorpActionUpdateReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for a TraderGroupSnapshot</p>
	 * 
	 * @return The TraderGroupSnapshot Request.
	 */
	public Request createTraderGroupSnapshotRequest() {
		TraderGroupSnapshotRequest msg = new TraderGroupSnapshotRequest();
		Request req = new Request(msg, this);
		msg.setTraderGroupSnapshotReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update of the TraderGroupSnapshot.</p>
	 * 
	 * @return Request The corresponding TraderGroupUpdate Request.
	 */
	public Request createTraderGroupUpdateRequest(TraderGroupInfoWrap traderGroup, UpdateOp action) {
		Request req = new Request(this);
		// The wrapper needs req.id to build the message, so the Request exists first and the
		// message is attached afterwards.
		TraderGroupUpdateRequest msg = traderGroup.createUpdateRequest(action, req.id);
		req.setMessage(msg);
		// DELETE sends revision 0. Otherwise the trader group's revision is incremented by one.
		msg.setRevision(action == UpdateOp.DELETE ? 0 : traderGroup.getRevision() + 1);
		return req;
	}

	/**
	 * <p>Creates a Request for a UserSnapshotRequest</p>
	 * 
	 * @return The UserSnapshotRequest.
	 */
	public Request createUserSnapshotRequest() {
		UserSnapshotRequest msg = new UserSnapshotRequest();
		Request req = new Request(msg, this);
		msg.setUserSnapshotReqID(req.id);
		return req;
	}

	/**
	 * <p>Creates a Request for an update of the UserSnapshot.</p>
	 * 
	 * @return Request The corresponding UserUpdate Request.
	 */
	public Request createUserUpdateRequest(UserInfoWrap user, UpdateOp action) {
		Request req = new Request(this);
		UserUpdateRequest msg = user.createUpdateRequest(action, req.id);
		// The revision is taken from the built message. DELETE sends 0, otherwise that value plus
		// one.
		msg.setRevision(action == UpdateOp.DELETE ? 0 : msg.getRevision() + 1);
		req.setMessage(msg);
		return req;
	}

	/**
	 * <p>Creates a Request for a OrderMassStatus.</p>
	 * 
	 * @return The OrderMassStatus Request.
	 */
	public Request createOrderSnapshotRequest() {
		OrderMassStatusRequest msg = new OrderMassStatusRequest();
		Request req = new Request(msg, this);
		msg.setMassStatusReqID(req.id);
		// Asks for the status of every order, not a filtered subset.
		msg.setMassStatusReqType(MassStatusReqType.StatusForAllOrders);
		return req;
	}

	/**
	 * <p>Creates a Request for a TradeCaptureReport.</p>
	 * 
	 * @return The TradeCaptureReport Request.
	 */
	public Request createTradeSnapshotRequest() {
		TradeCaptureReportRequest msg = new TradeCaptureReportRequest();
		Request req = new Request(msg, this);
		msg.setTradeRequestID(req.id);
		// Requests every trade, not a filtered subset.
		msg.setTradeRequestType(TradeRequestType.AllTrades);
		return req;
	}

	/**
	 * Builds a one-off snapshot request for quote status, not a subscription.
	 */
	public Request createQuoteSnapshotRequest() {
		QuoteStatusRequest msg = new QuoteStatusRequest();
		Request req = new Request(msg, this);
		msg.setQuoteStatusReqID(req.id);
		msg.setSubscriptionRequestType(SubscriptionRequestType.Snapshot);
		return req;
	}

	/**
	 * Creates a Request that applies op to the given kill switch. The kill switch contents are
	 * copied into the FIX message.
	 */
	public Request createKillSwitchUpdateRequest(KillSwitch killSwitch, KSUpdateAction op) {
		KillSwitchUpdateRequest msg = new KillSwitchUpdateRequest();
		Request req = new Request(msg, this);
		KillSwitchBuilder.copyToFix(killSwitch, msg);
		// The ID and action are set after the copy, so these values are the ones sent even if
		// copyToFix writes the same fields.
		msg.setKillSwitchUpdateRequestID(req.id);
		msg.setKillSwitchUpdateAction(op);
		return req;
	}

	/**
	 * Creates a Request for a snapshot of kill switches.
	 */
	public Request createKillSwitchSnapshotRequest() {
		KillSwitchSnapshotRequest msg = new KillSwitchSnapshotRequest();
		Request req = new Request(msg, this);
		msg.setKillSwitchUpdateRequestID(req.id);
		return req;
	}

}
