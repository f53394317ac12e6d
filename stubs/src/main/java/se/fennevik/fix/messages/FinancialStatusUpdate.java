// Stand-in for the maker's FIX message library: a financial status entry of the UserSecurityStatusUpdateRequest message (component).
package se.fennevik.fix.messages;

import java.io.Serializable;

import se.fennevik.fix.messages.enumeration.FinancialStatusUpdateType;
import se.fennevik.fix.messages.enumeration.FinancialStatusUpdateValue;
import se.fennevik.fix.messages.enumeration.FixEnum;

/**
 * Has only setters; each stores the enum's integer as FixEnum gives it.
 */
public class FinancialStatusUpdate implements Serializable {

	private Integer FinancialStatusUpdateType;
	private Integer FinancialStatusUpdateValue;

	public void setFinancialStatusUpdateType(FinancialStatusUpdateType financialStatusUpdateType) {
		FinancialStatusUpdateType = FixEnum.valueOf(financialStatusUpdateType);
	}

	public void setFinancialStatusUpdateValue(FinancialStatusUpdateValue financialStatusUpdateValue) {
		FinancialStatusUpdateValue = FixEnum.valueOf(financialStatusUpdateValue);
	}
}
