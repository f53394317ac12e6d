// Stand-in for the maker's FIX message library: the UserSecurityStatusUpdateResponse message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FinancialStatusResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class UserSecurityStatusUpdateResponse extends StandardHeader {

	private String SecurityStatusUpdateRequestID;
	private String SecurityID;
	private Integer FinancialStatusResult;
	private String Text;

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

	public FinancialStatusResult getFinancialStatusResult() {
		return FixEnum.byValue(FinancialStatusResult.class, FinancialStatusResult);
	}

	public void setFinancialStatusResult(FinancialStatusResult financialStatusResult) {
		FinancialStatusResult = FixEnum.valueOf(financialStatusResult);
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}
}
