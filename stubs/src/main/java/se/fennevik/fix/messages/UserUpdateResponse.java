// Stand-in for the maker's FIX message library: the UserUpdateResponse message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class UserUpdateResponse extends StandardHeader {

	private Integer UserActionResult;

	public ActionResult getUserActionResult() {
		return FixEnum.byValue(ActionResult.class, UserActionResult);
	}
}
