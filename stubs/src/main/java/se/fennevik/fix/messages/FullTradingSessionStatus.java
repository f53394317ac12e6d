// Stand-in for the maker's FIX message library: the FullTradingSessionStatus message, a segment status with its halt reason.
package se.fennevik.fix.messages;

public class FullTradingSessionStatus extends TradingSession {

	private Integer HaltReason;

	public Integer getHaltReason() {
		return HaltReason;
	}
}
