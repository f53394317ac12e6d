// Stand-in for the maker's FIX message library: the MarketDefinition message, a snapshot entry of a market segment.
package se.fennevik.fix.messages;

public class MarketDefinition extends Market {

	private String MarketReqID;
	private Integer LastRptRequested;

	public String getMarketReqID() {
		return MarketReqID;
	}

	public void setMarketReqID(String marketReqID) {
		MarketReqID = marketReqID;
	}

	public Integer getLastRptRequestedValue() {
		return LastRptRequested;
	}

	public void setLastRptRequestedValue(Integer lastRptRequested) {
		LastRptRequested = lastRptRequested;
	}
}
