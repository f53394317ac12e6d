// Stand-in for the maker's FIX message library: enumeration of whether an instrument update moves the instrument to another segment, a char field.
package se.fennevik.fix.messages.enumeration;

public enum SecurityMoveIndicator implements FixEnum {
	Yes('Y');

	private final int value;

	SecurityMoveIndicator(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
