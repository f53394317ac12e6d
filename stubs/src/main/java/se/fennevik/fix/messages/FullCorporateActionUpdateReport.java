// Stand-in for the maker's FIX message library: the FullCorporateActionUpdateReport message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

public class FullCorporateActionUpdateReport extends StandardHeader {

	private Integer CorpActionResult;

	public ActionResult getCorpActionResult() {
		return FixEnum.byValue(ActionResult.class, CorpActionResult);
	}
}
