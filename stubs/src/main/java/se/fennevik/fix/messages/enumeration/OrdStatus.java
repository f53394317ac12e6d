// Stand-in for the maker's FIX message library: enumeration of OrdStatus (39), a char field.
package se.fennevik.fix.messages.enumeration;

public enum OrdStatus implements FixEnum {
	New('0'),
	PartiallyFilled('1'),
	Filled('2'),
	Canceled('4'),
	Rejected('8'),
	Suspended('9'),
	Expired('C');

	private final int value;

	OrdStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
