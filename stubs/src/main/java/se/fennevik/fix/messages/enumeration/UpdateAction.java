// Stand-in for the maker's FIX message library: enumeration of the update action fields (MarketUpdateAction, SecurityUpdateAction, ...), a char field.
package se.fennevik.fix.messages.enumeration;

public enum UpdateAction implements FixEnum {
	Add('A'),
	Delete('D'),
	Modify('M'),
	Reject('R');

	private final int value;

	UpdateAction(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static UpdateAction getUpdateActionByValue(int value) {
		return FixEnum.byValue(UpdateAction.class, value);
	}
}
