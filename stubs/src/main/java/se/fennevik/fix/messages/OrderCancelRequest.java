// Stand-in for the maker's FIX message library: the OrderCancelRequest message.
package se.fennevik.fix.messages;

public class OrderCancelRequest extends StandardHeader {

	private String ClOrdID;
	private String OrigClOrdID;
	private String OrderID;
	private String SecurityID;
	private Integer Side;

	public String getClOrdID() {
		return ClOrdID;
	}

	public void setClOrdID(String clOrdID) {
		ClOrdID = clOrdID;
	}

	public String getOrigClOrdID() {
		return OrigClOrdID;
	}

	public void setOrigClOrdID(String origClOrdID) {
		OrigClOrdID = origClOrdID;
	}

	public String getOrderID() {
		return OrderID;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public void setSideValue(Integer side) {
		Side = side;
	}
}
