/*
 * Turns incoming public reference-data messages into updates of the shared exchange model and into
 * listener callbacks. The constructor registers one handler per message class with the inherited
 * dispatcher. Each handler gets a decoded message and the channel it came in on, updates `model`,
 * and then notifies only the listeners registered for that channel. Status messages that carry a
 * request ID are treated as snapshot answers, and those without one as unsolicited update reports.
 * Rejected messages go to the matching reject callback instead. Market segment definitions and
 * corporate actions are handed on to processing inherited from StructureMessageReceiver.
 */
package se.fennevik.cf.fms.service;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.FIXField;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.CorporateActionReport;
import se.fennevik.fix.messages.MarketDefinition;
import se.fennevik.fix.messages.MarketDefinitionUpdateReport;
import se.fennevik.fix.messages.RelatedSym;
import se.fennevik.fix.messages.SecurityDefinitionUpdateReport;
import se.fennevik.fix.messages.SecurityList;
import se.fennevik.fix.messages.SecurityStatus;
import se.fennevik.fix.messages.TradingSessionStatus;
import se.fennevik.marketmodel.builder.SecurityBuilder;

class PublicMessageReceiver extends StructureMessageReceiver {

	private static final Logger log = LoggerFactory.getLogger(PublicMessageReceiver.class.getName());
	
	/**
	 * Listeners are kept per channel, so a message only reaches listeners registered for the
	 * channel it arrived on.
	 */
	private ListenerMap<PublicUpdateListener> updateListeners = new ListenerMap<>();
	
	public PublicMessageReceiver(ExchangeModel exchangeModel) {
		super(exchangeModel);
		add(MarketDefinition.class, new MarketDefinitionHandler());
		add(MarketDefinitionUpdateReport.class, new MarketDefinitionUpdateReportHandler());
		add(SecurityList.class, new SecurityListHandler());
		add(SecurityDefinitionUpdateReport.class, new SecurityDefinitionUpdateReportHandler());
		add(SecurityStatus.class, new SecurityStatusHandler());
		add(CorporateActionReport.class, new CorporateActionReportHandler());
		add(TradingSessionStatus.class, new TradingSessionStatusHandler());
	}
	
	/**
	 * Registers the same listener under every channel in the set, so one listener can follow
	 * several channels.
	 */
	void addUpdateListener(Set<String> channels, PublicUpdateListener listener) {
		updateListeners.add(channels, listener);
	}
	
	void addUpdateListener(String channel, PublicUpdateListener listener) {
		updateListeners.add(channel, listener);
	}
	
	void removeUpdateListener(String channel, PublicUpdateListener listener) {
		updateListeners.remove(channel, listener);
	}

	/**
	 * Drops every registration on every channel at once.
	 */
	void removeUpdateListeners() {
		updateListeners.clear();
	}

	@Override
	protected List<PublicUpdateListener> getListeners(String channel) {
		return updateListeners.get(channel);
	}
	
	private class MarketDefinitionHandler implements MessageHandler<MarketDefinition> {

		@Override
		public void received(MarketDefinition msg, String channel) {
			// Snapshot handling is inherited; this handler only pulls the last-report flag and the
			// market request ID out of the message.
			handleMarketSegmentSnapshot(msg, msg.getLastRptRequestedValue(), channel, msg.getMarketReqID());
		}
	}

	private class MarketDefinitionUpdateReportHandler implements MessageHandler<MarketDefinitionUpdateReport> {

		@Override
		public void received(MarketDefinitionUpdateReport msg, String channel) {
			// Passes null as the first argument and lets the base class apply the update action to
			// the model.
			handleMarketSegmentUpdate(null, msg, msg.getMarketUpdateActionValue(), channel);
		}
	}

	private class SecurityListHandler implements MessageHandler<SecurityList> {

		@Override
		public void received(SecurityList msg, String channel) {
			String reqId = msg.getSecurityReqID();
			if (!FIXField.isRejected(msg)) {
				for (RelatedSym sym : msg.getRelatedSym()) {
					// Every entry in the list is applied as an ADD, whatever was already in the
					// model.
					model.updateInstrument(sym, UpdateOp.ADD, channel);
				}
				boolean last = FIXField.isLast(msg.getLastFragmentValue());
				// The size reported is the entry count of this one fragment, not a running total.
				// For example, a fragment of 50 symbols that is not the last one gives size 50 and
				// last false.
				notifyInstrumentSnapshotResponse(reqId, msg.getRelatedSym().size(), last, channel);
			} else {
				notifyInstrumentSnapshotReject(reqId, channel);
			}
		}
	}

	private class SecurityDefinitionUpdateReportHandler implements MessageHandler<SecurityDefinitionUpdateReport> {

		@Override
		public void received(SecurityDefinitionUpdateReport msg, String channel) {
			UpdateOp op = FIXField.toUpdateOp(msg.getSecurityUpdateActionValue());
			// When the move indicator is set, a DELETE is dropped entirely and an ADD is applied
			// as a MODIFY, so a move updates the existing instrument rather than removing it and
			// inserting it again.
			if (FIXField.getMoveIndicator(msg)) {
				if (op == UpdateOp.DELETE)
					return;
				if (op == UpdateOp.ADD)
					op = UpdateOp.MODIFY;
			}
			// Listeners are told the adjusted op, so they see MODIFY for a moved instrument.
			InstrumentWrap instrument = model.updateInstrument(msg, op, channel);
			notifyInstrumentUpdateReport(instrument, op, channel);
		}
	}

	private class SecurityStatusHandler implements MessageHandler<SecurityStatus> {

		@Override
		public void received(SecurityStatus msg, String channel) {
			String reqId = msg.getSecurityStatusReqID();
			if (!FIXField.isRejected(msg)) {
				InstrumentWrap instrument = null;
				// A dummy status leaves the model untouched and instrument null, so only a
				// last-fragment snapshot marker can come out of it.
				if (!SecurityBuilder.isDummy(msg)) {
					instrument = model.updateSecurityStatus(msg);
				}
				// A non-empty request ID marks the message as an answer to a snapshot request; a
				// null or empty ID means an unsolicited status change.
				if (reqId != null && reqId.length() > 0) {
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyInstrumentStatusSnapshotResponse(reqId, instrument, last, channel);
				} else {
					notifyInstrumentStatusUpdateReport(instrument, channel);
				}
			} else {
				// A reject always reaches listeners, even when reqId is null.
				notifyInstrumentStatusSnapshotReject(reqId, channel);
			}
		}
	}

	private class CorporateActionReportHandler implements MessageHandler<CorporateActionReport> {

		@Override
		public void received(CorporateActionReport msg, String channel) {
			boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
			String reqId = msg.getCorpActionReqID();
			String ref = msg.getSecurityID();
			boolean rejected = FIXField.isRejected(msg);
			// Uses the security ID as the reference and the message's own update action, and
			// passes the fixed values 0 and "" for the other parameters.
			handleCorporateActionUpdate(reqId, rejected, msg, 0, ref, msg.getCorpUpdateActionValue(), last, "", channel);
		}
	}

	private class TradingSessionStatusHandler implements MessageHandler<TradingSessionStatus> {

		@Override
		public void received(TradingSessionStatus msg, String channel) {
			String reqId = msg.getTradSesReqID();
			if (!FIXField.isRejected(msg)) {
				// A rejected session status never reaches the model; only accepted ones update the
				// segment.
				SegmentWrap segment = model.updateTradingSessionStatus(msg);
				if (reqId != null && reqId.length() > 0) {
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyMarketSegmentStatusSnapshotResponse(reqId, segment, last, channel);
				} else {
					notifyMarketSegmentStatusUpdateReport(segment, channel);
				}
			} else {
				// Unlike the instrument status reject, the segment reject also carries the message
				// text to listeners.
				notifyMarketSegmentStatusSnapshotReject(reqId, msg.getText(), channel);
			}
		}
	}
	
	private void notifyMarketSegmentStatusUpdateReport(SegmentWrap segment, String channel) {
		// Nothing is sent if the model returned no segment.
		if (segment != null) {
			for (PublicUpdateListener listener : getListeners(channel)) {
				listener.gotMarketSegmentStatusUpdateReport(segment);
			}
		}
	}

	private void notifyMarketSegmentStatusSnapshotReject(String reqId, String text, String channel) {
		for (PublicUpdateListener listener : getListeners(channel)) {
			listener.gotMarketSegmentStatusSnapshotReject(reqId, text);
		}
	}

	private void notifyMarketSegmentStatusSnapshotResponse(String reqId, SegmentWrap segment, boolean last, String channel) {
		// An empty snapshot entry is still forwarded when it is the last one, so listeners always
		// learn that the snapshot has ended.
		if (segment != null || last) {
			for (PublicUpdateListener listener : getListeners(channel)) {
				listener.gotMarketSegmentStatusSnapshotResponse(reqId, segment, last);
			}
		}
	}

	private void notifyInstrumentSnapshotResponse(String reqId, int size, boolean last, String channel) {
		for (PublicUpdateListener listener : getListeners(channel)) {
			listener.gotInstrumentSnapshotResponse(reqId, size, last);
		}
	}

	private void notifyInstrumentSnapshotReject(String reqId, String channel) {
		for (PublicUpdateListener listener : getListeners(channel)) {
			listener.gotInstrumentSnapshotReject(reqId);
		}
	}

	/**
	 * A null instrument, for example when the model could not apply the update, produces no
	 * callback.
	 */
	private void notifyInstrumentUpdateReport(InstrumentWrap instrument, UpdateOp op, String channel) {
		if (instrument != null) {
			for (PublicUpdateListener listener : getListeners(channel)) {
				listener.gotInstrumentUpdateReport(instrument, op);
			}
		}
	}

	private void notifyInstrumentStatusSnapshotResponse(String reqId, InstrumentWrap instrument, boolean last, String channel) {
		// Same rule as for segments: forward when there is an instrument or when this is the final
		// fragment.
		if (instrument != null || last) {
			for (PublicUpdateListener listener : getListeners(channel)) {
				listener.gotInstrumentStatusSnapshotResponse(reqId, instrument, last);
			}
		}
	}

	private void notifyInstrumentStatusUpdateReport(InstrumentWrap instrument, String channel) {
		// A status update that left no instrument, such as a dummy status, is not reported.
		if (instrument != null) {
			for (PublicUpdateListener listener : getListeners(channel)) {
				listener.gotInstrumentStatusUpdateReport(instrument);
			}
		}
	}

	private void notifyInstrumentStatusSnapshotReject(String reqId, String channel) {
		for (PublicUpdateListener listener : getListeners(channel)) {
			listener.gotInstrumentStatusSnapshotReject(reqId);
		}
	}
}
