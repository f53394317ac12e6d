// Stand-in for the maker's FIX message library: enumeration of the result of an update request; Succeeded is 0.
package se.fennevik.fix.messages.enumeration;

public enum ActionResult implements FixEnum {
	Succeeded(0),
	Rejected(1);

	private final int value;

	ActionResult(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
