// Stand-in for the maker's FIX message library: enumeration of TradeHandlingInstr (1123), a char field.
package se.fennevik.fix.messages.enumeration;

public enum TradeHandlingInstr implements FixEnum {
	TradeConfirmation('0'),
	OnePartyReportForPassThrough('3');

	private final int value;

	TradeHandlingInstr(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
