// Stand-in for the maker's FIX message library: enumeration of QuoteCancelType (298).
package se.fennevik.fix.messages.enumeration;

public enum QuoteCancelType implements FixEnum {
	CancelForASecurity(1),
	CancelAllQuotes(4),
	CancelSingleQuote(5);

	private final int value;

	QuoteCancelType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
