// Stand-in for the maker's FIX message library: the OrderCancelReject message.
package se.fennevik.fix.messages;

public class OrderCancelReject extends StandardHeader {

	private String ClOrdID;
	private Integer CxlRejReason;
	private String Text;

	public String getClOrdID() {
		return ClOrdID;
	}

	public void setClOrdID(String clOrdID) {
		ClOrdID = clOrdID;
	}

	public Integer getCxlRejReasonValue() {
		return CxlRejReason;
	}

	public void setCxlRejReasonValue(Integer cxlRejReason) {
		CxlRejReason = cxlRejReason;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}
}
