// Stand-in for the maker's market model library: a market order rule of the trading rules.
package se.fennevik.marketmodel;

public enum MarketOrderRule {
}
