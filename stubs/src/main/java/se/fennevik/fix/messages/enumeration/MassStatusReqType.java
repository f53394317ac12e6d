// Stand-in for the maker's FIX message library: enumeration of MassStatusReqType (585).
package se.fennevik.fix.messages.enumeration;

public enum MassStatusReqType implements FixEnum {
	StatusForAllOrders(7);

	private final int value;

	MassStatusReqType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
