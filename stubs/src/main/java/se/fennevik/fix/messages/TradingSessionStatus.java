// Stand-in for the maker's FIX message library: the TradingSessionStatus message.
package se.fennevik.fix.messages;

public class TradingSessionStatus extends TradingSession {

	private String TradSesReqID;
	private Integer LastRptRequested;
	private String Text;

	public String getTradSesReqID() {
		return TradSesReqID;
	}

	public void setTradSesReqID(String tradSesReqID) {
		TradSesReqID = tradSesReqID;
	}

	public Integer getLastRptRequestedValue() {
		return LastRptRequested;
	}

	public void setLastRptRequestedValue(Integer lastRptRequested) {
		LastRptRequested = lastRptRequested;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}
}
