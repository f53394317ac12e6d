// Stand-in for the maker's market model library: copies between market segments and the market definition messages.
package se.fennevik.marketmodel.builder;

import se.fennevik.fix.messages.FullMarket;
import se.fennevik.fix.messages.FullMarketDefinitionUpdateRequest;
import se.fennevik.fix.messages.Market;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.MarketSegment;

public class MarketSegmentBuilder {

	public static void copy(Market msg, MarketSegment s) {
		s.setMarketId(msg.getMarketID());
		s.setSegmentId(msg.getMarketSegmentID());
		s.setParentSegmentId(msg.getParentMktSegmID());
		s.setDescription(msg.getMarketSegmentDesc());
		s.getTradingRules().setTradedCurrency(msg.getCurrency());
		s.getTradingRules().setRoundLotSize(msg.getRoundLot());
		s.getTradingRules().setMinTradeVolume(msg.getMinTradeVol());
	}

	/**
	 * The full definition also carries the segment's revision.
	 */
	public static void copy(FullMarket msg, MarketSegment s) {
		copy((Market) msg, s);
		s.setRevision(msg.getRevision() != null ? msg.getRevision() : 0);
	}

	public static FullMarketDefinitionUpdateRequest createFullMarketDefinitionUpdateRequest(MarketSegment s,
			UpdateAction action, String reqId) {
		FullMarketDefinitionUpdateRequest msg = new FullMarketDefinitionUpdateRequest();
		msg.setMarketReqID(reqId);
		msg.setMarketUpdateAction(action);
		msg.setMarketID(s.getMarketId());
		msg.setMarketSegmentID(s.getSegmentId());
		msg.setParentMktSegmID(s.getParentSegmentId());
		msg.setMarketSegmentDesc(s.getDescription());
		msg.setCurrency(s.getTradingRules().getTradedCurrency());
		msg.setRoundLot(s.getTradingRules().getRoundLotSize());
		msg.setMinTradeVol(s.getTradingRules().getMinTradeVolume());
		msg.setRevision(s.getRevision());
		return msg;
	}

	/**
	 * A dummy definition (MarketSegmentID "1") only closes an empty snapshot and carries no
	 * segment.
	 */
	public static boolean isDummy(Market msg) {
		return BuilderUtil.DUMMY_ID.equals(msg.getMarketSegmentID());
	}
}
