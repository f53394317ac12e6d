// Stand-in for the maker's market model library: the status of a quote.
package se.fennevik.marketmodel;

public enum QuoteStatus {
	ACCEPTED,
	TRADED,
	TRADED_AND_REMOVED,
	CANCELED,
	REMOVED_FROM_MARKET,
	EXPIRED,
	QUERY
}
