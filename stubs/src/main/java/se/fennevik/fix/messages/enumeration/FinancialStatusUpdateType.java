// Stand-in for the maker's FIX message library: enumeration of the kind of financial status a user sets on an instrument.
package se.fennevik.fix.messages.enumeration;

public enum FinancialStatusUpdateType implements FixEnum {
	Knock(1),
	SoftKnock(2),
	Buyback(3),
	Distribution(4),
	Protection(5);

	private final int value;

	FinancialStatusUpdateType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
