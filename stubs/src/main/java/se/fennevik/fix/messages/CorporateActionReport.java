// Stand-in for the maker's FIX message library: the CorporateActionReport message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.FixEnum;

/**
 * Adds the report fields; CorpActionResult is kept as an integer and mapped to and from
 * ActionResult through FixEnum, while the others are stored raw.
 */
public class CorporateActionReport extends CorpAction {

	private String CorpActionReqID;
	private Integer CorpUpdateAction;
	private Integer CorpActionResult;
	private Integer LastRptRequested;

	public String getCorpActionReqID() {
		return CorpActionReqID;
	}

	public void setCorpActionReqID(String corpActionReqID) {
		CorpActionReqID = corpActionReqID;
	}

	public Integer getCorpUpdateActionValue() {
		return CorpUpdateAction;
	}

	public void setCorpUpdateActionValue(Integer corpUpdateAction) {
		CorpUpdateAction = corpUpdateAction;
	}

	public ActionResult getCorpActionResult() {
		return FixEnum.byValue(ActionResult.class, CorpActionResult);
	}

	public void setCorpActionResult(ActionResult corpActionResult) {
		CorpActionResult = FixEnum.valueOf(corpActionResult);
	}

	public Integer getLastRptRequestedValue() {
		return LastRptRequested;
	}

	public void setLastRptRequestedValue(Integer lastRptRequested) {
		LastRptRequested = lastRptRequested;
	}
}
