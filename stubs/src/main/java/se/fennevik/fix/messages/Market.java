// Stand-in for the maker's FIX message library: the segment fields shared by the market definition messages.
package se.fennevik.fix.messages;

/**
 * Abstract holder of the segment fields shared by the market definition messages; each getter
 * returns what its setter stored, unchecked, so unset fields read null.
 */
public abstract class Market extends StandardHeader {

	private String MarketSegmentID;
	private String MarketID;
	private String ParentMktSegmID;
	private String MarketSegmentDesc;
	private String Currency;
	private Long RoundLot;
	private Integer MinTradeVol;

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

	public String getParentMktSegmID() {
		return ParentMktSegmID;
	}

	public void setParentMktSegmID(String parentMktSegmID) {
		ParentMktSegmID = parentMktSegmID;
	}

	public String getMarketSegmentDesc() {
		return MarketSegmentDesc;
	}

	public void setMarketSegmentDesc(String marketSegmentDesc) {
		MarketSegmentDesc = marketSegmentDesc;
	}

	public String getCurrency() {
		return Currency;
	}

	public void setCurrency(String currency) {
		Currency = currency;
	}

	public Long getRoundLot() {
		return RoundLot;
	}

	public void setRoundLot(Long roundLot) {
		RoundLot = roundLot;
	}

	public Integer getMinTradeVol() {
		return MinTradeVol;
	}

	public void setMinTradeVol(Integer minTradeVol) {
		MinTradeVol = minTradeVol;
	}
}
