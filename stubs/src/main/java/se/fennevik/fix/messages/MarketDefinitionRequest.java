// Stand-in for the maker's FIX message library: the MarketDefinitionRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;

public class MarketDefinitionRequest extends StandardHeader {

	private String MarketReqID;
	private Integer SubscriptionRequestType;

	public String getMarketReqID() {
		return MarketReqID;
	}

	public void setMarketReqID(String marketReqID) {
		MarketReqID = marketReqID;
	}

	public SubscriptionRequestType getSubscriptionRequestType() {
		return FixEnum.byValue(SubscriptionRequestType.class, SubscriptionRequestType);
	}

	public void setSubscriptionRequestType(SubscriptionRequestType subscriptionRequestType) {
		SubscriptionRequestType = FixEnum.valueOf(subscriptionRequestType);
	}
}
