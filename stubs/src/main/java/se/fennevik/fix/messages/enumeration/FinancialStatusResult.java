// Stand-in for the maker's FIX message library: enumeration of the result of a user security status update.
package se.fennevik.fix.messages.enumeration;

public enum FinancialStatusResult implements FixEnum {
	Success(0),
	UnknownSecurityId(1),
	InvalidFinancialStatus(2),
	InsufficientRigths(3),
	Other(99),
	ILLEGAL_VALUE(-1);

	private final int value;

	FinancialStatusResult(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
