// Stand-in for the maker's FIX message library: the instrument status fields shared by the security status messages.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;

public abstract class SecurityStat extends StandardHeader {

	private String SecurityID;
	private Integer SecurityTradingStatus;
	private Integer HaltReason;
	private Integer DueToRelated;
	private Integer InViewOfCommon;
	private String FinancialStatus;

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public SecurityTradingStatus getSecurityTradingStatus() {
		return FixEnum.byValue(SecurityTradingStatus.class, SecurityTradingStatus);
	}

	public void setSecurityTradingStatus(SecurityTradingStatus securityTradingStatus) {
		SecurityTradingStatus = FixEnum.valueOf(securityTradingStatus);
	}

	public Integer getHaltReason() {
		return HaltReason;
	}

	public Integer getDueToRelatedValue() {
		return DueToRelated;
	}

	public Integer getInViewOfCommonValue() {
		return InViewOfCommon;
	}

	public String getFinancialStatus() {
		return FinancialStatus;
	}
}
