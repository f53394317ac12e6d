// Stand-in for the maker's market model library: the reason trading is halted.
package se.fennevik.marketmodel;

public enum HaltReason {
	NEWS_DISSEMINATION,
	ORDER_INFLUX,
	ORDER_IMBALANCE,
	ADDITIONAL_INFORMATION,
	NEWS_PENDING,
	EQUIPMENT_CHANGED
}
