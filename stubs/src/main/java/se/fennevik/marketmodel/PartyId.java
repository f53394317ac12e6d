// Stand-in for the maker's market model library: a party identification (id and FIX party role).
package se.fennevik.marketmodel;

import java.io.Serializable;

public class PartyId implements Serializable {

	/**
	 * A party identified by a short code.
	 */
	public static class ShortCode extends PartyId {
		public ShortCode(String id, int role) {
			super(id, role);
		}
	}

	private final String id;
	private final int role;

	public PartyId(String id, int role) {
		this.id = id;
		this.role = role;
	}

	public String getId() {
		return id;
	}

	public int getRole() {
		return role;
	}
}
