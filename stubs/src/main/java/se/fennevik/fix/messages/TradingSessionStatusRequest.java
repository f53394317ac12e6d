// Stand-in for the maker's FIX message library: the TradingSessionStatusRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;

public class TradingSessionStatusRequest extends StandardHeader {

	private String TradSesReqID;
	private Integer SubscriptionRequestType;

	public String getTradSesReqID() {
		return TradSesReqID;
	}

	public void setTradSesReqID(String tradSesReqID) {
		TradSesReqID = tradSesReqID;
	}

	public SubscriptionRequestType getSubscriptionRequestType() {
		return FixEnum.byValue(SubscriptionRequestType.class, SubscriptionRequestType);
	}

	public void setSubscriptionRequestType(SubscriptionRequestType subscriptionRequestType) {
		SubscriptionRequestType = FixEnum.valueOf(subscriptionRequestType);
	}
}
