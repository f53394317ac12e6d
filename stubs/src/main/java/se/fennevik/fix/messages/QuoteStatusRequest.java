// Stand-in for the maker's FIX message library: the QuoteStatusRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;

public class QuoteStatusRequest extends StandardHeader {

	private String QuoteStatusReqID;
	private Integer SubscriptionRequestType;

	public String getQuoteStatusReqID() {
		return QuoteStatusReqID;
	}

	public void setQuoteStatusReqID(String quoteStatusReqID) {
		QuoteStatusReqID = quoteStatusReqID;
	}

	public void setSubscriptionRequestType(SubscriptionRequestType subscriptionRequestType) {
		SubscriptionRequestType = FixEnum.valueOf(subscriptionRequestType);
	}
}
