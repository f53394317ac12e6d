// Stand-in for the maker's FIX message library: the FullMarketDefinitionUpdateRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.UpdateAction;

/**
 * Has only setters; the update action is stored as FixEnum's integer.
 */
public class FullMarketDefinitionUpdateRequest extends FullMarket {

	private String MarketReqID;
	private Integer MarketUpdateAction;

	public void setMarketReqID(String marketReqID) {
		MarketReqID = marketReqID;
	}

	public void setMarketUpdateAction(UpdateAction marketUpdateAction) {
		MarketUpdateAction = FixEnum.valueOf(marketUpdateAction);
	}
}
