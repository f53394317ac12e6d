// Stand-in for the maker's FIX message library: the UserSecurityStatusUpdateRequest message.
package se.fennevik.fix.messages;

import java.util.List;

public class UserSecurityStatusUpdateRequest extends StandardHeader {

	private String SecurityStatusUpdateRequestID;
	private String SecurityID;
	private List<FinancialStatusUpdate> FinancialStatusUpdates;

	public String getSecurityStatusUpdateRequestID() {
		return SecurityStatusUpdateRequestID;
	}

	public void setSecurityStatusUpdateRequestID(String securityStatusUpdateRequestID) {
		SecurityStatusUpdateRequestID = securityStatusUpdateRequestID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public List<FinancialStatusUpdate> getFinancialStatusUpdates() {
		return FinancialStatusUpdates;
	}

	public void setFinancialStatusUpdates(List<FinancialStatusUpdate> financialStatusUpdates) {
		FinancialStatusUpdates = financialStatusUpdates;
	}
}
