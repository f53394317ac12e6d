// Stand-in for the maker's market model library: a market data rule of the trading rules.
package se.fennevik.marketmodel;

public enum MarketDataRule {
	RevealCounterparty
}
