// Stand-in for the maker's FIX message library: the OrderAdminUpdateReport message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.AdminActionStatus;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class OrderAdminUpdateReport extends StandardHeader {

	private Integer AdminActionStatus;

	public AdminActionStatus getAdminActionStatus() {
		return FixEnum.byValue(AdminActionStatus.class, AdminActionStatus);
	}
}
