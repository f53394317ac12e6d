// Stand-in for the maker's FIX message library: enumeration of SecurityResponseType (323).
package se.fennevik.fix.messages.enumeration;

public enum SecurityResponseType implements FixEnum {
	RejectSecurityProposal(5);

	private final int value;

	SecurityResponseType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
