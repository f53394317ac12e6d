// Stand-in for the maker's market model library: the action taken on an order when its session is lost.
package se.fennevik.marketmodel;

public enum UnmanagedOrderAction {
}
