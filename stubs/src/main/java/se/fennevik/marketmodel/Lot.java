// Stand-in for the maker's market model library: the lot type of an order.
package se.fennevik.marketmodel;

public enum Lot {
}
