// Stand-in for the maker's FIX message library: enumeration of QuoteResponseLevel (301).
package se.fennevik.fix.messages.enumeration;

public enum QuoteResponseLevel implements FixEnum {
	AcknowledgeErroneousQuotes(1),
	AcknowledgeAllQuotes(2);

	private final int value;

	QuoteResponseLevel(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
