// Stand-in for the maker's FIX message library: enumeration of SecurityTradingStatus (326).
package se.fennevik.fix.messages.enumeration;

public enum SecurityTradingStatus implements FixEnum {
	TradingHalt(2),
	Resume(3),
	ReadyToTrade(17),
	NotAvailableForTrading(18),
	RequestReject(20),
	PreOpen(21);

	private final int value;

	SecurityTradingStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
