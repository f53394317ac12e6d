// Stand-in for the maker's FIX message library: enumeration of SubscriptionRequestType (263), a char field.
package se.fennevik.fix.messages.enumeration;

public enum SubscriptionRequestType implements FixEnum {
	Snapshot('0');

	private final int value;

	SubscriptionRequestType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
