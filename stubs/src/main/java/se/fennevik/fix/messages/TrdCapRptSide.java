// Stand-in for the maker's FIX message library: a side entry of the trade capture report messages (component).
package se.fennevik.fix.messages;

import java.io.Serializable;
import java.util.List;

public class TrdCapRptSide implements Serializable {

	private Integer Side;
	private String SideTradeReportID;
	private String TraderGroupID;
	private String SubID;
	private List<Party> PartyIDs;

	public Integer getSideValue() {
		return Side;
	}

	public void setSideValue(Integer side) {
		Side = side;
	}

	public String getSideTradeReportID() {
		return SideTradeReportID;
	}

	public void setSideTradeReportID(String sideTradeReportID) {
		SideTradeReportID = sideTradeReportID;
	}

	public String getTraderGroupID() {
		return TraderGroupID;
	}

	public void setTraderGroupID(String traderGroupID) {
		TraderGroupID = traderGroupID;
	}

	public String getSubID() {
		return SubID;
	}

	public void setSubID(String subID) {
		SubID = subID;
	}

	public List<Party> getPartyIDs() {
		return PartyIDs;
	}

	public void setPartyIDs(List<Party> partyIDs) {
		PartyIDs = partyIDs;
	}
}
