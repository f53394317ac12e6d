// Stand-in for the maker's FIX message library: a party entry of the PartyIDs group (component).
package se.fennevik.fix.messages;

import java.io.Serializable;

public class Party implements Serializable {

	private String PartyID;
	private Integer PartyIDSource;
	private Integer PartyRole;

	public String getPartyID() {
		return PartyID;
	}

	public void setPartyID(String partyID) {
		PartyID = partyID;
	}

	public void setPartyIDSource(Integer partyIDSource) {
		PartyIDSource = partyIDSource;
	}

	public Integer getPartyRole() {
		return PartyRole;
	}

	public void setPartyRole(Integer partyRole) {
		PartyRole = partyRole;
	}
}
