// Stand-in for the maker's FIX message library: the OrderCancelReplaceRequest message.
package se.fennevik.fix.messages;

import java.math.BigDecimal;
import java.util.List;

public class OrderCancelReplaceRequest extends StandardHeader {

	private String ClOrdID;
	private String OrigClOrdID;
	private String OrderID;
	private String SecurityID;
	private Integer Side;
	private Long OrderQty;
	private BigDecimal Price;
	private List<Party> PartyIDs;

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

	public Long getOrderQty() {
		return OrderQty;
	}

	public void setOrderQty(Long orderQty) {
		OrderQty = orderQty;
	}

	public BigDecimal getPrice() {
		return Price;
	}

	public void setPrice(BigDecimal price) {
		Price = price;
	}

	public void setPartyIDs(List<Party> partyIDs) {
		PartyIDs = partyIDs;
	}
}
