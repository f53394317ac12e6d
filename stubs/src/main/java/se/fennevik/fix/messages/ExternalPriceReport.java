// Stand-in for the maker's FIX message library: the ExternalPriceReport message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class ExternalPriceReport extends StandardHeader {

	private Integer ActionResult;

	public ActionResult getActionResult() {
		return FixEnum.byValue(ActionResult.class, ActionResult);
	}
}
