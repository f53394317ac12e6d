// Stand-in for the maker's FIX message library: the TradeCaptureReportRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.TradeRequestType;

public class TradeCaptureReportRequest extends StandardHeader {

	private String TradeRequestID;
	private Integer TradeRequestType;

	public String getTradeRequestID() {
		return TradeRequestID;
	}

	public void setTradeRequestID(String tradeRequestID) {
		TradeRequestID = tradeRequestID;
	}

	public void setTradeRequestType(TradeRequestType tradeRequestType) {
		TradeRequestType = FixEnum.valueOf(tradeRequestType);
	}
}
