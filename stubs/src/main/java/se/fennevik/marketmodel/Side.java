// Stand-in for the maker's market model library: the side of an order or trade.
package se.fennevik.marketmodel;

public enum Side {
	BUY,
	SELL
}
