// Stand-in for the maker's FIX message library: enumeration of TradeRequestType (569).
package se.fennevik.fix.messages.enumeration;

public enum TradeRequestType implements FixEnum {
	AllTrades(0);

	private final int value;

	TradeRequestType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
