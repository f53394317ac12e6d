/*
 * Wraps a market-model CorporateAction for a channel, with each getter reading straight from the
 * wrapped object. A received CorpAction message, a reference and a revision build a new wrap,
 * update copies a newer message and revision into the same object, and createUpdateRequest turns
 * the current state into an outgoing update request message.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.cf.util.DateUtil;
import se.fennevik.fix.messages.CorpAction;
import se.fennevik.fix.messages.FullCorporateActionUpdateRequest;
import se.fennevik.marketmodel.CorporateAction;
import se.fennevik.marketmodel.builder.CorporateActionBuilder;

/**
 * Wrapper for the CorporateAction Message. 
 * 
 */
public class CorporateActionWrap extends MarketModelWrap {
	/**
	 * This is the live object the getters read and update changes; copy hands out a separate
	 * instance so callers cannot alter it.
	 */
	private CorporateAction ca;

	/**
	 * Constructs a new CA
	 * 
	 * @param ca
	 * 		CorporateAction to wrap
	 */
	public CorporateActionWrap(CorporateAction ca) {
		this.ca = ca;
	}

	/**
	 * The reference goes to the CorporateAction constructor, and the message fields and revision
	 * are then filled in through update.
	 */
	CorporateActionWrap(CorpAction msg, String ref, int rev, String channel) {
		super(channel);
		ca = new CorporateAction(ref);
		update(msg, rev);
	}

	/**
	 * Creates a copy of this CAs internal marketmodel type CorporateAction
	 * 
	 * @return non-live copy of this CA
	 */
	public CorporateAction copy() {
		return new CorporateAction(ca);
	}

	public int getAdjustmentFactorDenominator() {
		return ca.getAdjustmentFactorDenominator();
	}

	public int getAdjustmentFactorNumerator() {
		return ca.getAdjustmentFactorNumerator();
	}

	public String getDescription() {
		return ca.getDescription();
	}

	public int getDividend() {
		return ca.getDividend();
	}

	public long getExecutionTime() {
		return ca.getExecutionTime();
	}

	public String getId() {
		return ca.getId();
	}

	public long getLastModified() {
		return ca.getLastModified();
	}

	public String getOrderbookId() {
		return ca.getOrderbookId();
	}

	public int getRevision() {
		return ca.getRevision();
	}

	public CorporateAction.CorporateActionType getType() {
		return ca.getType();
	}

	public boolean isExecuted() {
		return ca.isExecuted();
	}
	
	@Override
	public String toString() {
		return getId();
	}

	@Override
	public synchronized String toPresentationString() {
		return DateUtil.toCompactString_us(getExecutionTime())+": "+getType();
	}

	/**
	 * The security ID is set after the copy, so it always holds the wrapped orderbook ID.
	 */
	synchronized FullCorporateActionUpdateRequest createUpdateRequest() {
		FullCorporateActionUpdateRequest msg = new FullCorporateActionUpdateRequest();
		CorporateActionBuilder.copyToCorpActionMsg(ca, msg);
		msg.setSecurityID(ca.getOrderbookId());
		return msg;
	}

	/**
	 * The revision is set after the copy, so the given revision replaces any revision the copy may
	 * have written.
	 */
	void update(CorpAction msg, int revision) {
		CorporateActionBuilder.copyFromCorpActionMsg(msg, ca);
		ca.setRevision(revision);
	}
}
