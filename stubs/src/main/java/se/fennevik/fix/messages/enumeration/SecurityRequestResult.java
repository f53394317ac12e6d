// Stand-in for the maker's FIX message library: enumeration of SecurityRequestResult (560).
package se.fennevik.fix.messages.enumeration;

public enum SecurityRequestResult implements FixEnum {
	ValidRequest(0),
	InvalidOrUnsupportedRequest(1);

	private final int value;

	SecurityRequestResult(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
