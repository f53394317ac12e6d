// Stand-in for the maker's FIX message library: the FullMarketDefinitionUpdateResponse message (only what FIXField reads).
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.UpdateAction;

public class FullMarketDefinitionUpdateResponse extends StandardHeader {

	private Integer MarketUpdateAction;

	public UpdateAction getMarketUpdateAction() {
		return FixEnum.byValue(UpdateAction.class, MarketUpdateAction);
	}
}
