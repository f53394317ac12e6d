// Stand-in for the maker's market model library: the capacity of an order.
package se.fennevik.marketmodel;

public enum OrderCapacity {
}
