// Stand-in for the maker's FIX message library: the TradeCaptureReportRequestAck message.
package se.fennevik.fix.messages;

public class TradeCaptureReportRequestAck extends StandardHeader {

	private String TradeRequestID;
	private Integer TradeRequestStatus;
	private Integer TradeRequestResult;
	private String Text;

	public String getTradeRequestID() {
		return TradeRequestID;
	}

	public Integer getTradeRequestStatusValue() {
		return TradeRequestStatus;
	}

	public Integer getTradeRequestResultValue() {
		return TradeRequestResult;
	}

	public String getText() {
		return Text;
	}
}
