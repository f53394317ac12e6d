// Stand-in for the maker's market model library: copies from the security messages to instruments.
package se.fennevik.marketmodel.builder;

import java.util.EnumSet;
import java.util.List;

import se.fennevik.fix.messages.MarketSegment;
import se.fennevik.fix.messages.Security;
import se.fennevik.fix.messages.SecurityStat;
import se.fennevik.marketmodel.FinancialStatus;
import se.fennevik.marketmodel.Instrument;
import se.fennevik.marketmodel.SecurityIdSource;

public class SecurityBuilder {

	/**
	 * FIX SecurityIDSource (22) of an ISIN.
	 */
	private static final int SOURCE_ISIN = '4';

	/**
	 * The instrument belongs to the first segment of the message. The symbol is the exchange
	 * symbol; an alternative id with source ISIN ('4') the ISIN. With replaceAltIds the
	 * instrument's alternative ids are cleared first, else the message's ones are added to them.
	 */
	public static void copyToInstrument(Security msg, Instrument i, boolean replaceAltIds) {
		i.setId(msg.getSecurityID());
		List<MarketSegment> segments = msg.getMarketSegments();
		if (segments != null && !segments.isEmpty()) {
			i.setMarketId(segments.get(0).getMarketID());
			i.setMarketSegmentId(segments.get(0).getMarketSegmentID());
		}
		if (replaceAltIds) {
			i.getAltIds().clear();
		}
		if (msg.getSymbol() != null) {
			i.getAltIds().put(SecurityIdSource.EXCHANGE_SYMBOL, msg.getSymbol());
		}
		Integer source = msg.getSecurityAltIDSourceValue();
		if (msg.getSecurityAltID() != null && source != null && source == SOURCE_ISIN) {
			i.getAltIds().put(SecurityIdSource.ISIN, msg.getSecurityAltID());
		}
		i.setXML(msg.getSecurityXML());
		i.getTradingRules().setTradedCurrency(msg.getCurrency());
		i.getTradingRules().setRoundLotSize(msg.getRoundLot());
		i.getTradingRules().setMinTradeVolume(msg.getMinTradeVol());
	}

	/**
	 * FinancialStatus holds the statuses' names separated by spaces, e.g. "BUYBACK KNOCK_OUT";
	 * absent or empty means none.
	 */
	public static void copyToInstrumentStatus(SecurityStat msg, Instrument.Status s) {
		s.setSecurityState(EnumUtil.tradingPhaseFromFixSecTradingStatus(msg.getSecurityTradingStatus()));
		s.setHaltReason(EnumUtil.haltReasonFromFix(msg.getHaltReason()));
		s.setDueToRelated(isYes(msg.getDueToRelatedValue()));
		s.setInViewOfCommon(isYes(msg.getInViewOfCommonValue()));
		EnumSet<FinancialStatus> statuses = EnumSet.noneOf(FinancialStatus.class);
		String text = msg.getFinancialStatus();
		if (text != null) {
			for (String name : text.trim().split("\\s+")) {
				if (!name.isEmpty()) {
					statuses.add(FinancialStatus.valueOf(name));
				}
			}
		}
		s.setFinancialStatus(statuses);
	}

	/**
	 * A dummy status (SecurityID "1") only closes an empty snapshot and carries no status.
	 */
	public static boolean isDummy(SecurityStat msg) {
		return BuilderUtil.DUMMY_ID.equals(msg.getSecurityID());
	}

	private static boolean isYes(Integer v) {
		return v != null && v == BuilderUtil.YES;
	}
}
