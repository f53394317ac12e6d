// Stand-in for the maker's market model library: copies between corporate actions and the corporate action messages.
package se.fennevik.marketmodel.builder;

import se.fennevik.fix.messages.CorpAction;
import se.fennevik.fix.messages.FullCorporateActionUpdateRequest;
import se.fennevik.marketmodel.CorporateAction;

/**
 * The instrument (SecurityID) is not copied: the action's order book id is fixed when it is made.
 */
public class CorporateActionBuilder {

	public static void copyFromCorpActionMsg(CorpAction msg, CorporateAction ca) {
		ca.setId(msg.getCorpActionID());
		ca.setDescription(msg.getDescription());
		ca.setDividend(PriceQtyUtil.priceFromFix(msg.getDividend()));
		ca.setAdjustmentFactorNumerator(orZero(msg.getAdjustmentFactorNumerator()));
		ca.setAdjustmentFactorDenominator(orZero(msg.getAdjustmentFactorDenominator()));
		ca.setExecutionTime(BuilderUtil.orZero(msg.getExecutionTime()));
		ca.setLastModified(BuilderUtil.orZero(msg.getLastModified()));
		Integer executed = msg.getExecutedValue();
		ca.setExecuted(executed != null && executed == BuilderUtil.YES);
	}

	public static void copyToCorpActionMsg(CorporateAction ca, FullCorporateActionUpdateRequest msg) {
		msg.setCorpActionID(ca.getId());
		msg.setDescription(ca.getDescription());
		msg.setDividend(PriceQtyUtil.priceToFix(ca.getDividend()));
		msg.setAdjustmentFactorNumerator(ca.getAdjustmentFactorNumerator());
		msg.setAdjustmentFactorDenominator(ca.getAdjustmentFactorDenominator());
		msg.setExecutionTime(ca.getExecutionTime());
		msg.setLastModified(ca.getLastModified());
		msg.setExecutedValue((int) (ca.isExecuted() ? 'Y' : 'N'));
	}

	private static int orZero(Integer v) {
		return v != null ? v : 0;
	}
}
