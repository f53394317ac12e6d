// Stand-in for the maker's FIX message library: the SecurityDefinitionUpdateReport message, an unsolicited instrument update.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SecurityMoveIndicator;

public class SecurityDefinitionUpdateReport extends Security {

	private Integer SecurityUpdateAction;
	private Integer SecurityMoveIndicator;

	public Integer getSecurityUpdateActionValue() {
		return SecurityUpdateAction;
	}

	public void setSecurityUpdateActionValue(Integer securityUpdateAction) {
		SecurityUpdateAction = securityUpdateAction;
	}

	public SecurityMoveIndicator getSecurityMoveIndicator() {
		return FixEnum.byValue(SecurityMoveIndicator.class, SecurityMoveIndicator);
	}

	public void setSecurityMoveIndicator(SecurityMoveIndicator securityMoveIndicator) {
		SecurityMoveIndicator = FixEnum.valueOf(securityMoveIndicator);
	}
}
