// Stand-in for the maker's FIX message library: enumeration of QuoteStatus (297).
package se.fennevik.fix.messages.enumeration;

public enum QuoteStatus implements FixEnum {
	Accepted(0),
	CanceledAll(4),
	Rejected(5),
	RemovedFromMarket(6),
	Expired(7),
	Query(8),
	Canceled(17),
	Traded(21),
	TradedAndRemoved(22);

	private final int value;

	QuoteStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
