/*
 * Builds status snapshot requests. Each method creates the FIX message, wraps it in a Request with
 * a session-scope id, and writes that id into the message's request-id field, so the message
 * carries req.id. The Request is returned unsent; calling send on it transmits the message once.
 */
package se.fennevik.cf.fms.service;

import java.util.List;

import se.fennevik.fix.messages.SecurityMassStatusRequest;
import se.fennevik.fix.messages.TradingSessionStatusRequest;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;

public class StructureMessageSender extends MessageSender {
	
	public StructureMessageSender(List<Channel> channels) {
		super(channels);
	}
	
	public Request createMarketSegmentStatusSnapshotRequest() {
		TradingSessionStatusRequest msg = new TradingSessionStatusRequest();
		Request req = new Request(msg, this);
		msg.setTradSesReqID(req.id);
		msg.setSubscriptionRequestType(SubscriptionRequestType.Snapshot);
		return req; 
	}
	
	public Request createInstrumentStatusSnapshotRequest() {
		SecurityMassStatusRequest msg = new SecurityMassStatusRequest();
		Request req = new Request(msg, this);
		msg.setSecurityStatusReqID(req.id);
		msg.setSubscriptionRequestType(SubscriptionRequestType.Snapshot);
		return req; 
	}
}
