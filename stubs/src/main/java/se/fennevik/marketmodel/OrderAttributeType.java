// Stand-in for the maker's market model library: the type of an order attribute.
package se.fennevik.marketmodel;

public enum OrderAttributeType {
}
