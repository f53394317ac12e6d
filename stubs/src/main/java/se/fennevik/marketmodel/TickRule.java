// Stand-in for the maker's market model library: a tick size rule of the trading rules.
package se.fennevik.marketmodel;

import java.io.Serializable;

public class TickRule implements Serializable {
}
