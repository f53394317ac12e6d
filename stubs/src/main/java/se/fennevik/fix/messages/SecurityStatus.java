// Stand-in for the maker's FIX message library: the SecurityStatus message.
package se.fennevik.fix.messages;

public class SecurityStatus extends SecurityStat {

	private String SecurityStatusReqID;
	private Integer LastRptRequested;

	public String getSecurityStatusReqID() {
		return SecurityStatusReqID;
	}

	public void setSecurityStatusReqID(String securityStatusReqID) {
		SecurityStatusReqID = securityStatusReqID;
	}

	public Integer getLastRptRequestedValue() {
		return LastRptRequested;
	}

	public void setLastRptRequestedValue(Integer lastRptRequested) {
		LastRptRequested = lastRptRequested;
	}
}
