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

	public void setTradeRequestID(String tradeRequestID) {
		TradeRequestID = tradeRequestID;
	}

	public Integer getTradeRequestStatusValue() {
		return TradeRequestStatus;
	}

	public void setTradeRequestStatusValue(Integer tradeRequestStatus) {
		TradeRequestStatus = tradeRequestStatus;
	}

	public Integer getTradeRequestResultValue() {
		return TradeRequestResult;
	}

	public void setTradeRequestResultValue(Integer tradeRequestResult) {
		TradeRequestResult = tradeRequestResult;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}
}
