// Stand-in for the maker's market model library: a trade report rule of the trading rules.
package se.fennevik.marketmodel;

public enum TradeReportRule {
}
