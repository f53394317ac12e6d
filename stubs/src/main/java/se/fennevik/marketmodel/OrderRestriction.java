// Stand-in for the maker's market model library: a restriction of an order or quote.
package se.fennevik.marketmodel;

public enum OrderRestriction {
}
