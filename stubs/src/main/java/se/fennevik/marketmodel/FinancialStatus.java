// Stand-in for the maker's market model library: a financial status of an instrument.
package se.fennevik.marketmodel;

public enum FinancialStatus {
	BUYBACK,
	DISTRIBUTION,
	KNOCK_OUT,
	KNOCK_OUT_BUYBACK,
	KNOCK_OUT_SOFT,
	ORDER_PROTECTION_MODE,
	ORDER_PROTECTION_AUCTION,
	UNDER_OBSERVATION,
	CIRCUIT_BREAKER_DYNAMIC,
	CIRCUIT_BREAKER_STATIC
}
