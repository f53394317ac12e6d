// Stand-in for the maker's FIX message library: the TraderGroupUpdateResponse message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class TraderGroupUpdateResponse extends StandardHeader {

	private Integer TraderGroupActionResult;

	public ActionResult getTraderGroupActionResult() {
		return FixEnum.byValue(ActionResult.class, TraderGroupActionResult);
	}
}
