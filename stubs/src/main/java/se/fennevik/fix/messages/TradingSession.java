// Stand-in for the maker's FIX message library: the segment status fields shared by the trading session status messages.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.TradSesStatus;

public abstract class TradingSession extends StandardHeader {

	private String MarketSegmentID;
	private String MarketID;
	private Integer TradSesStatus;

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

	public TradSesStatus getTradSesStatus() {
		return FixEnum.byValue(TradSesStatus.class, TradSesStatus);
	}

	public void setTradSesStatus(TradSesStatus tradSesStatus) {
		TradSesStatus = FixEnum.valueOf(tradSesStatus);
	}
}
