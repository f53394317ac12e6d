// Stand-in for the maker's market model library: the party identifications of an order, quote or trade side.
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartyIds<T extends PartyId> implements Iterable<T>, Serializable {

	private final List<T> ids = new ArrayList<>();

	public void add(T id) {
		ids.add(id);
	}

	@Override
	public Iterator<T> iterator() {
		return ids.iterator();
	}
}
