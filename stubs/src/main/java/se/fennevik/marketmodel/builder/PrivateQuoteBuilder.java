// Stand-in for the maker's market model library: copies between quotes and the quote messages.
package se.fennevik.marketmodel.builder;

import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.QuoteStatus;

/**
 * Sizes are copied as they are: FIX sizes and the quote's volumes are both in shares, so the
 * round lot size given to the copy methods changes nothing.
 */
public class PrivateQuoteBuilder {

	/**
	 * The report's owner is the trader group and user it is sent to. The order book id is the
	 * quote's own and is not copied.
	 */
	public static void copyToPrivateQuote(QuoteStatusReport msg, int roundLotSize, PrivateQuote q) {
		q.setQuoteId(msg.getQuoteID());
		q.setMsgId(msg.getQuoteMsgID());
		q.setStatus(EnumUtil.quoteStatusFromFix(msg.getQuoteStatus()));
		q.setBuyPrice(PriceQtyUtil.priceFromFix(msg.getBidPx()));
		q.setTotalBuyVolume(BuilderUtil.orZero(msg.getBidSize()));
		q.setAvailBuyVolume(BuilderUtil.orZero(msg.getLeavesBidSize()));
		q.setSellPrice(PriceQtyUtil.priceFromFix(msg.getOfferPx()));
		q.setTotalSellVolume(BuilderUtil.orZero(msg.getOfferSize()));
		q.setAvailSellVolume(BuilderUtil.orZero(msg.getLeavesOfferSize()));
		q.setTimestamp(BuilderUtil.orZero(msg.getTransactTime()));
		q.setOwnerTraderGroupId(msg.getTargetCompID());
		q.setOwnerSubId(msg.getTargetSubID());
		q.setPartyIds(BuilderUtil.partiesFromFix(msg.getPartyIDs()));
	}

	/**
	 * A Quote that is copied stands in the market (ACCEPTED); its owner is its sender.
	 */
	public static void copyToPrivateQuote(Quote msg, int roundLotSize, PrivateQuote q) {
		q.setQuoteId(msg.getQuoteID());
		q.setMsgId(msg.getQuoteMsgID());
		q.setStatus(QuoteStatus.ACCEPTED);
		q.setBuyPrice(PriceQtyUtil.priceFromFix(msg.getBidPx()));
		q.setTotalBuyVolume(BuilderUtil.orZero(msg.getBidSize()));
		q.setSellPrice(PriceQtyUtil.priceFromFix(msg.getOfferPx()));
		q.setTotalSellVolume(BuilderUtil.orZero(msg.getOfferSize()));
		q.setOwnerTraderGroupId(msg.getSenderCompID());
		q.setOwnerSubId(msg.getSenderSubID());
		q.setPartyIds(BuilderUtil.partiesFromFix(msg.getPartyIDs()));
	}

	/**
	 * QuoteMsgID is the quote's current message id, which the sender moves to OrigQuoteMsgID.
	 */
	public static Quote createQuote(PrivateQuote q, int responseLevel) {
		Quote msg = new Quote();
		msg.setQuoteID(q.getQuoteId());
		msg.setQuoteMsgID(q.getMsgId());
		msg.setSecurityID(q.getOrderBookId());
		msg.setBidPx(PriceQtyUtil.priceToFix(q.getBuyPrice()));
		msg.setBidSize(q.getTotalBuyVolume());
		msg.setOfferPx(PriceQtyUtil.priceToFix(q.getSellPrice()));
		msg.setOfferSize(q.getTotalSellVolume());
		msg.setPartyIDs(BuilderUtil.partiesToFix(q.getPartyIds()));
		msg.setQuoteResponseLevelValue(responseLevel);
		return msg;
	}

	/**
	 * A cancel of this single quote; the sender sets another cancel type where wanted.
	 */
	public static QuoteCancel createQuoteCancel(PrivateQuote q, QuoteResponseLevel responseLevel) {
		QuoteCancel msg = new QuoteCancel();
		msg.setQuoteID(q.getQuoteId());
		msg.setQuoteMsgID(q.getMsgId());
		msg.setSecurityID(q.getOrderBookId());
		msg.setQuoteCancelType(QuoteCancelType.CancelSingleQuote);
		msg.setQuoteResponseLevel(responseLevel);
		return msg;
	}

	/**
	 * A dummy report (QuoteID "1") only closes an empty snapshot and carries no quote.
	 */
	public static boolean isDummy(QuoteStatusReport msg) {
		return BuilderUtil.DUMMY_ID.equals(msg.getQuoteID());
	}
}
