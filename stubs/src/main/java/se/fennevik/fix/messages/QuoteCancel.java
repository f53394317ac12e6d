// Stand-in for the maker's FIX message library: the QuoteCancel message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;

public class QuoteCancel extends StandardHeader {

	private String QuoteReqID;
	private String QuoteID;
	private String QuoteMsgID;
	private String OrigQuoteMsgID;
	private String SecurityID;
	private Integer QuoteCancelType;
	private Integer QuoteResponseLevel;

	public String getQuoteReqID() {
		return QuoteReqID;
	}

	public void setQuoteReqID(String quoteReqID) {
		QuoteReqID = quoteReqID;
	}

	public String getQuoteID() {
		return QuoteID;
	}

	public void setQuoteID(String quoteID) {
		QuoteID = quoteID;
	}

	public String getQuoteMsgID() {
		return QuoteMsgID;
	}

	public void setQuoteMsgID(String quoteMsgID) {
		QuoteMsgID = quoteMsgID;
	}

	public String getOrigQuoteMsgID() {
		return OrigQuoteMsgID;
	}

	public void setOrigQuoteMsgID(String origQuoteMsgID) {
		OrigQuoteMsgID = origQuoteMsgID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public QuoteCancelType getQuoteCancelType() {
		return FixEnum.byValue(QuoteCancelType.class, QuoteCancelType);
	}

	public void setQuoteCancelType(QuoteCancelType quoteCancelType) {
		QuoteCancelType = FixEnum.valueOf(quoteCancelType);
	}

	public Integer getQuoteResponseLevelValue() {
		return QuoteResponseLevel;
	}

	public void setQuoteResponseLevel(QuoteResponseLevel quoteResponseLevel) {
		QuoteResponseLevel = FixEnum.valueOf(quoteResponseLevel);
	}
}
