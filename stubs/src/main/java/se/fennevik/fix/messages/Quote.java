// Stand-in for the maker's FIX message library: the Quote message.
package se.fennevik.fix.messages;

import java.math.BigDecimal;
import java.util.List;

public class Quote extends StandardHeader {

	private String QuoteReqID;
	private String QuoteID;
	private String QuoteMsgID;
	private String OrigQuoteMsgID;
	private String SecurityID;
	private List<Party> PartyIDs;
	private BigDecimal BidPx;
	private Long BidSize;
	private BigDecimal OfferPx;
	private Long OfferSize;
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

	public List<Party> getPartyIDs() {
		return PartyIDs;
	}

	public void setPartyIDs(List<Party> partyIDs) {
		PartyIDs = partyIDs;
	}

	public BigDecimal getBidPx() {
		return BidPx;
	}

	public void setBidPx(BigDecimal bidPx) {
		BidPx = bidPx;
	}

	public Long getBidSize() {
		return BidSize;
	}

	public void setBidSize(Long bidSize) {
		BidSize = bidSize;
	}

	public BigDecimal getOfferPx() {
		return OfferPx;
	}

	public void setOfferPx(BigDecimal offerPx) {
		OfferPx = offerPx;
	}

	public Long getOfferSize() {
		return OfferSize;
	}

	public void setOfferSize(Long offerSize) {
		OfferSize = offerSize;
	}

	public Integer getQuoteResponseLevelValue() {
		return QuoteResponseLevel;
	}

	public void setQuoteResponseLevelValue(Integer quoteResponseLevel) {
		QuoteResponseLevel = quoteResponseLevel;
	}
}
