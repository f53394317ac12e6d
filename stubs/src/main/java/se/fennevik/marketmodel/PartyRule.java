// Stand-in for the maker's market model library: a party identification rule of the trading rules.
package se.fennevik.marketmodel;

public enum PartyRule {
	ExecutingTrader,
	ClientIDOrder,
	NoClientIDQuote
}
