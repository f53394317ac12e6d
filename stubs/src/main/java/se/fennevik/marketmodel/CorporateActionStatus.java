// Stand-in for the maker's market model library: a corporate action status of an instrument.
package se.fennevik.marketmodel;

public enum CorporateActionStatus {
}
