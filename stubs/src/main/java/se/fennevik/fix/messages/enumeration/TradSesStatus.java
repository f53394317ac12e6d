// Stand-in for the maker's FIX message library: enumeration of TradSesStatus (340).
package se.fennevik.fix.messages.enumeration;

public enum TradSesStatus implements FixEnum {
	Halted(1),
	Open(2),
	Closed(3),
	PreOpen(4),
	PreClose(5),
	RequestRejected(6);

	private final int value;

	TradSesStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
