// Stand-in for the maker's market model library: the reason a quote was rejected.
package se.fennevik.marketmodel;

public enum QuoteRejectReason {
}
