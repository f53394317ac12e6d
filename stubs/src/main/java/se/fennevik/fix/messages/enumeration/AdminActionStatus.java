// Stand-in for the maker's FIX message library: enumeration of the outcome of an administrative action on an order, trade or quote.
package se.fennevik.fix.messages.enumeration;

public enum AdminActionStatus implements FixEnum {
	Failed(0),
	Deleted(1),
	Suspended(2),
	Activated(3);

	private final int value;

	AdminActionStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
