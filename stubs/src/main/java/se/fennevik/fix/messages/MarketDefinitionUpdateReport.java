// Stand-in for the maker's FIX message library: the MarketDefinitionUpdateReport message, an unsolicited segment update.
package se.fennevik.fix.messages;

public class MarketDefinitionUpdateReport extends Market {

	private Integer MarketUpdateAction;

	public Integer getMarketUpdateActionValue() {
		return MarketUpdateAction;
	}
}
