/*
 * Turns structure messages into model updates and listener calls. The constructor registers a
 * BusinessMessageReject handler. Subclasses supply the listeners for a channel and call the handle
 * methods, which first update the model and then notify. Three notify methods are empty hooks for
 * subclasses; the private ones call every listener that getListeners returns for the channel. The
 * last segment snapshot report marks its channel as the segment source, and segment updates are
 * applied only from that channel.
 */
package se.fennevik.cf.fms.service;

import java.util.List;

import se.fennevik.cf.fms.common.FIXField;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.BusinessMessageReject;
import se.fennevik.fix.messages.CorpAction;
import se.fennevik.fix.messages.Market;
import se.fennevik.marketmodel.builder.MarketSegmentBuilder;

abstract class StructureMessageReceiver extends MessageReceiver {

	public StructureMessageReceiver(ExchangeModel exchangeModel) {
		super(exchangeModel);
		add(BusinessMessageReject.class, new BusinessMessageRejectHandler());
	}
	
	protected abstract List<? extends StructureUpdateListener> getListeners(String channel);
	
	private class BusinessMessageRejectHandler implements MessageHandler<BusinessMessageReject> {
		public void received(BusinessMessageReject msg, String channel) {
			String reqId = msg.getBusinessRejectRefID();
			int reason = msg.getBusinessRejectReasonValue();
			String text = msg.getText();
			notifyBusinessMessageReject(reqId, reason, text, channel);
		}
	}
	
	protected void handleMarketSegmentSnapshot(Market msg, Integer lastRpt, String channel, String reqId) {
		SegmentWrap segment = null;

		// A dummy message leaves the model alone and segment null; if it is the last report,
		// listeners still get the null segment with last = true.
		if (!MarketSegmentBuilder.isDummy(msg))
			segment = model.updateMarketSegment(msg, UpdateOp.ADD, channel);
		
		boolean last = FIXField.isLast(lastRpt);
		if (last)
			model.setSegmentSource(channel);
		
		notifyMarketSegmentSnapshotResponse(reqId, segment, last, channel);
	}
	
	protected void handleMarketSegmentUpdate(String reqId, Market msg, Integer action, String channel) {
		// Updates from any channel other than the recorded segment source are dropped without
		// notifying anyone.
		if (model.isSegmentSource(channel)) {
			UpdateOp op =  FIXField.toUpdateOp(action);
			SegmentWrap segment = model.updateMarketSegment(msg, op, channel);
			// A non-empty reqId marks a response to a request; null or "" makes it an unsolicited
			// report.
			if (reqId != null && reqId.length() > 0) 
				notifyMarketSegmentUpdateResponse(reqId, segment, op, channel);
			else 
				notifyMarketSegmentUpdateReport(segment, op, channel);
		}
	}
	
	protected void handleCorporateActionUpdate(String reqId, boolean rejected, CorpAction msg, 
			int revision, String securityRef, Integer action, boolean last, String text, String channel) {
		if (!rejected) {
	    	// A null action means a snapshot report and is applied to the model as ADD.
	    	UpdateOp op = (action != null ? FIXField.toUpdateOp(action) : UpdateOp.ADD);
	    	CorporateActionWrap ca = null;
	    	// Without a CorpActionID the model is not touched and ca stays null; a report is then
	    	// skipped, and a snapshot is forwarded only if last.
	    	if (msg.getCorpActionID() != null)
	    		ca = model.updateCorporateAction(msg, revision, securityRef, op, channel);
	    	
			if (reqId != null && reqId.length() > 0) {
				if (action == null)
					notifyCorporateActionSnapshotResponse(reqId, ca, last, channel);
				else
					notifyCorporateActionUpdateResponse(reqId, ca, op, channel);
			}
			else 
				notifyCorporateActionUpdateReport(ca, op, channel);
		}
		else {
			// A null action again selects the snapshot form of the reject over the update form.
			if (action == null)
				notifyCorporateActionSnapshotReject(reqId, text, channel);
			else
				notifyCorporateActionUpdateReject(reqId, text, channel);
		}
	}
	
	
	/**
	 * Empty by default; subclasses override to forward these events.
	 */
	protected void notifyMarketSegmentUpdateResponse(String reqId, SegmentWrap segment, UpdateOp op, String channel) {
	}
    
	protected void notifyCorporateActionUpdateResponse(String reqId, CorporateActionWrap ca, UpdateOp op, String channel) {
	}
	
	protected void notifyCorporateActionUpdateReject(String reqId, String text, String channel) {
	}
	
    private void notifyBusinessMessageReject(String reqId, int reason, String text, String channel) {
    	for (StructureUpdateListener listener : getListeners(channel)) 
    		listener.gotBusinessMessageReject(reqId, reason, text);
    }
	
    private void notifyMarketSegmentSnapshotResponse(String reqId, SegmentWrap segment, boolean last, String channel) {
    	// Skipped only when there is no segment and this is not the last report.
    	if (segment != null || last) {
	    	for (StructureUpdateListener listener : getListeners(channel)) 
	        	listener.gotMarketSegmentSnapshotResponse(reqId, segment, last);
    	}
    }
    
    private void notifyMarketSegmentUpdateReport(SegmentWrap segment, UpdateOp op, String channel) {
    	if (segment != null) {
	    	for (StructureUpdateListener listener : getListeners(channel)) 
	        	listener.gotMarketSegmentUpdateReport(segment, op);
    	}
    }
    
    private void notifyCorporateActionSnapshotResponse(String reqId, CorporateActionWrap ca, boolean last, String channel) {
    	if (ca != null || last) {
	    	for (StructureUpdateListener listener : getListeners(channel))
	        	listener.gotCorporateActionSnapshotResponse(reqId, ca, last);
    	}
    }
    
    private void notifyCorporateActionSnapshotReject(String reqId, String text, String channel) {
    	for (StructureUpdateListener listener : getListeners(channel))
        	listener.gotCorporateActionSnapshotReject(reqId, text);
    }
    
    private void notifyCorporateActionUpdateReport(CorporateActionWrap ca, UpdateOp op, String channel) {
    	if (ca != null) {
	    	for (StructureUpdateListener listener : getListeners(channel)) 
	        	listener.gotCorporateActionUpdateReport(ca, op);
    	}
    }
    
}
