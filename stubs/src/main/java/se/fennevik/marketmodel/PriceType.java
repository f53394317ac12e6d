// Stand-in for the maker's market model library: the price type of an instrument.
package se.fennevik.marketmodel;

public enum PriceType {
}
