// Stand-in for the maker's market model library: the trading phase of a segment or an instrument.
package se.fennevik.marketmodel;

public enum TradingPhase {
	PRE_OPEN,
	OPEN,
	PRE_CLOSE,
	CLOSED,
	HALTED
}
