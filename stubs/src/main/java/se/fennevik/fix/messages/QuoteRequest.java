// Stand-in for the maker's FIX message library: the QuoteRequest message, a counterparty asking for a quote.
package se.fennevik.fix.messages;

public class QuoteRequest extends StandardHeader {

	private String QuoteReqID;
	private String QuoteID;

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
}
