// Stand-in for the maker's FIX message library: the FullSecurityDefinition message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SecurityResponseType;

public class FullSecurityDefinition extends StandardHeader {

	private Integer SecurityResponseType;

	public SecurityResponseType getSecurityResponseType() {
		return FixEnum.byValue(SecurityResponseType.class, SecurityResponseType);
	}
}
