// Stand-in for the maker's market model library: the source of an alternative instrument id.
package se.fennevik.marketmodel;

public enum SecurityIdSource {
	ISIN,
	EXCHANGE_SYMBOL
}
