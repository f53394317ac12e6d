// Stand-in for the maker's FIX message library: enumeration of whether a financial status update sets or clears the status.
package se.fennevik.fix.messages.enumeration;

public enum FinancialStatusUpdateValue implements FixEnum {
	Clear(0),
	Enable(1);

	private final int value;

	FinancialStatusUpdateValue(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
