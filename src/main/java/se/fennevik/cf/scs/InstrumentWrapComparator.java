/*
 * Orders instruments by the EXCHANGE_SYMBOL alternative id, falling back to the instrument id when
 * that is absent, so symbols and ids are compared together as plain case-sensitive strings.
 */
package se.fennevik.cf.scs;

import java.util.Comparator;

import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.marketmodel.SecurityIdSource;

public class InstrumentWrapComparator implements Comparator<InstrumentWrap> {
	@Override
	public int compare(InstrumentWrap iw1, InstrumentWrap iw2) {
		String str1, str2;

		str1 = iw1.getAltIds().get(SecurityIdSource.EXCHANGE_SYMBOL);
		if(str1 == null) {
			str1 = iw1.getId();
		}

		str2 = iw2.getAltIds().get(SecurityIdSource.EXCHANGE_SYMBOL);
		if(str2 == null) {
			str2 = iw2.getId();
		}
		return str1.compareTo(str2);
	}
}
