// Stand-in for the maker's FIX message library: the TradingSessionEventUpdateResponse message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class TradingSessionEventUpdateResponse extends StandardHeader {

	private Integer TradingSessionEventActionResult;

	public ActionResult getTradingSessionEventActionResult() {
		return FixEnum.byValue(ActionResult.class, TradingSessionEventActionResult);
	}
}
