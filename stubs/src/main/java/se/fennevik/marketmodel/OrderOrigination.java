// Stand-in for the maker's market model library: the origination of an order.
package se.fennevik.marketmodel;

public enum OrderOrigination {
}
