// Stand-in for the maker's FIX message library: the SecurityMassStatusRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;

public class SecurityMassStatusRequest extends StandardHeader {

	private String SecurityStatusReqID;
	private Integer SubscriptionRequestType;

	public String getSecurityStatusReqID() {
		return SecurityStatusReqID;
	}

	public void setSecurityStatusReqID(String securityStatusReqID) {
		SecurityStatusReqID = securityStatusReqID;
	}

	public SubscriptionRequestType getSubscriptionRequestType() {
		return FixEnum.byValue(SubscriptionRequestType.class, SubscriptionRequestType);
	}

	public void setSubscriptionRequestType(SubscriptionRequestType subscriptionRequestType) {
		SubscriptionRequestType = FixEnum.valueOf(subscriptionRequestType);
	}
}
