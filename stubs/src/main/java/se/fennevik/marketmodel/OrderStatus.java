// Stand-in for the maker's market model library: the status of an order.
package se.fennevik.marketmodel;

public enum OrderStatus {
	NEW,
	PARTIALLY_FILLED,
	FILLED,
	CANCELED,
	REJECTED,
	SUSPENDED,
	EXPIRED
}
