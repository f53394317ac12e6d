// Stand-in for the maker's FIX message library: a market segment entry of an instrument (component).
package se.fennevik.fix.messages;

import java.io.Serializable;

public class MarketSegment implements Serializable {

	private String MarketSegmentID;
	private String MarketID;

	public String getMarketSegmentID() {
		return MarketSegmentID;
	}

	public void setMarketSegmentID(String marketSegmentID) {
		MarketSegmentID = marketSegmentID;
	}

	public String getMarketID() {
		return MarketID;
	}

	public void setMarketID(String marketID) {
		MarketID = marketID;
	}
}
