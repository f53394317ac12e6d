/*
 * Builds the request messages for public snapshots and wraps each in a Request tied to this sender
 * and its channels. Each factory creates the message, makes a Request around it, and copies the
 * Request's id into the message's own request-ID field, so answers can be matched back through
 * that ID. The built Request is returned to the caller.
 */
package se.fennevik.cf.fms.service;

import java.util.List;

import se.fennevik.fix.messages.CorporateActionRequest;
import se.fennevik.fix.messages.MarketDefinitionRequest;
import se.fennevik.fix.messages.SecurityListRequest;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;

public class PublicMessageSender extends StructureMessageSender {

	public PublicMessageSender(List<Channel> channels) {
		super(channels);
	}

	public Request createMarketSegmentSnapshotRequest() {
		MarketDefinitionRequest msg = new MarketDefinitionRequest();
		// The Request must exist before the ID is set, because the message's request ID is taken
		// from req.id.
		Request req = new Request(msg, this);
		msg.setMarketReqID(req.id);
		// Only the market segment request sets a subscription type explicitly; the other two leave
		// it unset.
		msg.setSubscriptionRequestType(SubscriptionRequestType.Snapshot);
		return req;
	}

	public Request createInstrumentSnapshotRequest() {
		SecurityListRequest msg = new SecurityListRequest();
		Request req = new Request(msg, this);
		msg.setSecurityReqID(req.id);
		return req;
	}

	public Request createCorporateActionSnapshotRequest() {
		CorporateActionRequest msg = new CorporateActionRequest();
		Request req = new Request(msg, this);
		msg.setCorpActionReqID(req.id);
		return req;
	}
}
