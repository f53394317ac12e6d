// Stand-in for the maker's FIX message library: the TradeCaptureReportAck message.
package se.fennevik.fix.messages;

import java.math.BigDecimal;
import java.util.List;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.TradeHandlingInstr;

public class TradeCaptureReportAck extends StandardHeader {

	private String TradeReportID;
	private String TradeReportRefID;
	private String TradeID;
	private String SecurityID;
	private Integer TradeReportRejectReason;
	private String Text;
	private Integer TradeHandlingInstr;
	private Integer TradeReportTransType;
	private Integer TradeReportType;
	private BigDecimal LastPx;
	private Long LastQty;
	private Long TransactTime;
	private Integer MatchType;
	private List<TrdCapRptSide> Sides;

	public String getTradeReportID() {
		return TradeReportID;
	}

	public void setTradeReportID(String tradeReportID) {
		TradeReportID = tradeReportID;
	}

	public String getTradeReportRefID() {
		return TradeReportRefID;
	}

	public void setTradeReportRefID(String tradeReportRefID) {
		TradeReportRefID = tradeReportRefID;
	}

	public String getTradeID() {
		return TradeID;
	}

	public void setTradeID(String tradeID) {
		TradeID = tradeID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public Integer getTradeReportRejectReasonValue() {
		return TradeReportRejectReason;
	}

	public void setTradeReportRejectReasonValue(Integer tradeReportRejectReason) {
		TradeReportRejectReason = tradeReportRejectReason;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public TradeHandlingInstr getTradeHandlingInstr() {
		return FixEnum.byValue(TradeHandlingInstr.class, TradeHandlingInstr);
	}

	public Integer getTradeHandlingInstrValue() {
		return TradeHandlingInstr;
	}

	public void setTradeHandlingInstr(TradeHandlingInstr tradeHandlingInstr) {
		TradeHandlingInstr = FixEnum.valueOf(tradeHandlingInstr);
	}

	public Integer getTradeReportTransTypeValue() {
		return TradeReportTransType;
	}

	public void setTradeReportTransTypeValue(Integer tradeReportTransType) {
		TradeReportTransType = tradeReportTransType;
	}

	public Integer getTradeReportTypeValue() {
		return TradeReportType;
	}

	public void setTradeReportTypeValue(Integer tradeReportType) {
		TradeReportType = tradeReportType;
	}

	public BigDecimal getLastPx() {
		return LastPx;
	}

	public void setLastPx(BigDecimal lastPx) {
		LastPx = lastPx;
	}

	public Long getLastQty() {
		return LastQty;
	}

	public void setLastQty(Long lastQty) {
		LastQty = lastQty;
	}

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long transactTime) {
		TransactTime = transactTime;
	}

	public Integer getMatchTypeValue() {
		return MatchType;
	}

	public void setMatchTypeValue(Integer matchType) {
		MatchType = matchType;
	}

	public List<TrdCapRptSide> getSides() {
		return Sides;
	}

	public void setSides(List<TrdCapRptSide> sides) {
		Sides = sides;
	}
}
