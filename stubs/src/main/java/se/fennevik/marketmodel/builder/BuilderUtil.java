// Stand-in for the maker's market model library: helpers shared by the builders.
package se.fennevik.marketmodel.builder;

import java.util.ArrayList;
import java.util.List;

import se.fennevik.fix.messages.Party;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;

class BuilderUtil {

	/**
	 * The id of a dummy message, which only closes an empty snapshot.
	 */
	static final String DUMMY_ID = "1";

	/**
	 * FIX Boolean 'Y'.
	 */
	static final int YES = 'Y';

	/**
	 * FIX PartyIDSource 'P': short code.
	 */
	private static final int SHORT_CODE_SOURCE = 'P';

	static long orZero(Long v) {
		return v != null ? v : 0;
	}

	/**
	 * Null stays null.
	 */
	static List<Party> partiesToFix(PartyIds<PartyId.ShortCode> ids) {
		if (ids == null) {
			return null;
		}
		List<Party> parties = new ArrayList<>();
		for (PartyId.ShortCode id : ids) {
			Party p = new Party();
			p.setPartyID(id.getId());
			p.setPartyIDSource(SHORT_CODE_SOURCE);
			p.setPartyRole(id.getRole());
			parties.add(p);
		}
		return parties;
	}

	/**
	 * Null stays null; a party without a role gets role 0.
	 */
	static PartyIds<PartyId.ShortCode> partiesFromFix(List<Party> parties) {
		if (parties == null) {
			return null;
		}
		PartyIds<PartyId.ShortCode> ids = new PartyIds<>();
		for (Party p : parties) {
			ids.add(new PartyId.ShortCode(p.getPartyID(), p.getPartyRole() != null ? p.getPartyRole() : 0));
		}
		return ids;
	}
}
