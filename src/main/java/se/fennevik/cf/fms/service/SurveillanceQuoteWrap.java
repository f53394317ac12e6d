/*
 * Holds a private quote built from QuoteStatusReport messages, together with symbol, market and
 * segment text, and exposes the quote's fields through getters that delegate to it. The
 * constructor creates the quote from the report's security ID and then copies the report into it.
 * Later reports pass through update(QuoteStatusReport), which writes into that same quote object.
 * Both update methods and most getters are synchronized on the wrapper, so a synchronized reader
 * sees the quote either before or after a whole copy, never partway through one.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.QuoteStatus;
import se.fennevik.marketmodel.builder.PrivateQuoteBuilder;

public class SurveillanceQuoteWrap extends MarketModelWrap {

	/**
	 * Created once in the constructor and not replaced in this class. Each report is copied into
	 * this object.
	 */
	private PrivateQuote quote;
	/**
	 * These stay empty until update(String, String, String) is called. Null arguments become empty
	 * strings, so these fields never hold null.
	 */
	private String symbol = "";
	private String marketId = "";
	private String segmentId = "";

	/**
	 * The quote must exist before update(msg) runs, because the copy writes into it rather than
	 * building a new quote.
	 */
	SurveillanceQuoteWrap(QuoteStatusReport msg, String channel) {
		super(channel);
		quote = new PrivateQuote(msg.getSecurityID());
		update(msg);
	}

	public synchronized String getSymbol() {
		return symbol;
	}

	public String getMarketId() {
		return marketId;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public synchronized String getAccount() {
		return quote.getAccount();
	}

	public synchronized Object getAttachment() {
		return quote.getAttachment();
	}

	public synchronized long getAvailBuyVolume() {
		return quote.getAvailBuyVolume();
	}

	public synchronized long getAvailSellVolume() {
		return quote.getAvailSellVolume();
	}

	public synchronized PrivateQuote.QuoteSide getBuy() {
		return quote.getBuy();
	}

	public synchronized int getBuyPrice() {
		return quote.getBuyPrice();
	}

	public synchronized String getMsgId() {
		return quote.getMsgId();
	}

	public synchronized String getOrderBookId() {
		return quote.getOrderBookId();
	}

	public synchronized String getOrigMsgId() {
		return quote.getOrigMsgId();
	}

	public synchronized String getParticipantId() {
		return quote.getParticipantId();
	}

	public synchronized String getOwnerSubId() {
		return quote.getOwnerSubId();
	}

	public synchronized String getOwnerTraderGroupId() {
		return quote.getOwnerTraderGroupId();
	}

	public synchronized String getPublicBuyOrderId() {
		return quote.getPublicBuyOrderId();
	}

	public synchronized String getPublicSellOrderId() {
		return quote.getPublicSellOrderId();
	}

	public synchronized String getQuoteId() {
		return quote.getQuoteId();
	}

	public synchronized PrivateQuote.QuoteSide getSell() {
		return quote.getSell();
	}

	public synchronized int getSellPrice() {
		return quote.getSellPrice();
	}

	public synchronized QuoteStatus getStatus() {
		return quote.getStatus();
	}

	public synchronized long getTimestamp() {
		return quote.getTimestamp();
	}

	public synchronized long getTotalBuyVolume() {
		return quote.getTotalBuyVolume();
	}

	public synchronized long getTotalSellVolume() {
		return quote.getTotalSellVolume();
	}

	public synchronized boolean isPaused() {
		return quote.isPaused();
	}

	public synchronized boolean isQuoteValidation() {
		return quote.isQuoteValidation();
	}

	/**
	 * The presentation text is only the quote ID and carries no symbol or prices.
	 */
	@Override
	public String toPresentationString() {
		return getQuoteId();
	}

	public synchronized PartyIds<PartyId.ShortCode> getPartyIds() {
		return quote.getPartyIds();
	}
	

	synchronized void update(QuoteStatusReport msg) {
		// Every report is copied with a fixed round-lot size of 1, whatever the instrument.
		int roundLotSize = 1;
		PrivateQuoteBuilder.copyToPrivateQuote(msg, roundLotSize, quote);
	}

	/**
	 * Sets the presentation fields apart from the quote content. A later QuoteStatusReport does
	 * not reset them.
	 */
	synchronized void update(String aSymbol, String aMarketId, String aSegmentId) {
		symbol = aSymbol != null ? aSymbol : "";
		marketId = aMarketId != null ? aMarketId : "";
		segmentId = aSegmentId != null ? aSegmentId : "";
	}

}
