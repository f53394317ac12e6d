// Stand-in for the maker's FIX message library: the ExecutionReport message.
package se.fennevik.fix.messages;

import java.math.BigDecimal;
import java.util.List;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.OrdStatus;

/**
 * Holds the execution report fields as plain values with no validation. Only OrdStatus goes
 * through FixEnum between the enum and its stored integer; ExecType, Side, OrdRejReason and
 * LastRptRequested are read and written as raw integers. The party list is kept as the reference
 * given.
 */
public class ExecutionReport extends StandardHeader {

	private String MassStatusReqID;
	private String ClOrdID;
	private String OrderID;
	private Integer ExecType;
	private Integer OrdStatus;
	private Integer OrdRejReason;
	private String Text;
	private Integer LastRptRequested;
	private String OrigClOrdID;
	private String SecurityID;
	private Integer Side;
	private Long OrderQty;
	private BigDecimal Price;
	private Long LeavesQty;
	private Long CumQty;
	private Long TransactTime;
	private List<Party> PartyIDs;

	public String getMassStatusReqID() {
		return MassStatusReqID;
	}

	public void setMassStatusReqID(String massStatusReqID) {
		MassStatusReqID = massStatusReqID;
	}

	public String getClOrdID() {
		return ClOrdID;
	}

	public void setClOrdID(String clOrdID) {
		ClOrdID = clOrdID;
	}

	public String getOrderID() {
		return OrderID;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public Integer getExecTypeValue() {
		return ExecType;
	}

	public void setExecTypeValue(Integer execType) {
		ExecType = execType;
	}

	public OrdStatus getOrdStatus() {
		return FixEnum.byValue(OrdStatus.class, OrdStatus);
	}

	public void setOrdStatus(OrdStatus ordStatus) {
		OrdStatus = FixEnum.valueOf(ordStatus);
	}

	public Integer getOrdRejReasonValue() {
		return OrdRejReason;
	}

	public void setOrdRejReasonValue(Integer ordRejReason) {
		OrdRejReason = ordRejReason;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public Integer getLastRptRequestedValue() {
		return LastRptRequested;
	}

	public void setLastRptRequestedValue(Integer lastRptRequested) {
		LastRptRequested = lastRptRequested;
	}

	public String getOrigClOrdID() {
		return OrigClOrdID;
	}

	public void setOrigClOrdID(String origClOrdID) {
		OrigClOrdID = origClOrdID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public Integer getSideValue() {
		return Side;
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

	public Long getLeavesQty() {
		return LeavesQty;
	}

	public void setLeavesQty(Long leavesQty) {
		LeavesQty = leavesQty;
	}

	public Long getCumQty() {
		return CumQty;
	}

	public void setCumQty(Long cumQty) {
		CumQty = cumQty;
	}

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long transactTime) {
		TransactTime = transactTime;
	}

	public List<Party> getPartyIDs() {
		return PartyIDs;
	}

	public void setPartyIDs(List<Party> partyIDs) {
		PartyIDs = partyIDs;
	}
}
