/*
 * Keeps one private quote, identified by a QuoteKey, in step with quote messages from the server
 * and turns it back into outgoing Quote and QuoteCancel messages. Each constructor and update
 * applies a message or another quote to the wrapped PrivateQuote through one of the
 * updateQuoteData overloads. It then recomputes the cached traded buy and sell volumes as total
 * minus available. Those cached volumes carry fills across a server Quote update, which replaces
 * the totals. Getters, copies and updates lock on the wrap, so each reads or changes the quote as
 * a whole.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.QuoteRejectReason;
import se.fennevik.marketmodel.QuoteStatus;
import se.fennevik.marketmodel.builder.PrivateQuoteBuilder;

public class PrivateQuoteWrap extends MarketModelWrap implements OrderBookIdProvider {

    /**
     * Fixed for the life of the wrap; toString prints only this key, and toLogString starts with
     * it.
     */
    private final QuoteKey quoteKey;
    /**
     * The same PrivateQuote instance is kept for the life of the wrap, and every update writes
     * into it field by field, so a quote passed to the public constructor sees each change.
     */
    private final PrivateQuote quote;

    /**
     * Filled volume per side, derived as total minus available after every constructor and update;
     * for example, total 100 and available 40 give 60.
     */
    private long tradedBuyVolume;
    private long tradedSellVolume;

    public PrivateQuoteWrap(QuoteKey quoteKey, PrivateQuote quote) {
        // Uses the channel name "local".
        this(quoteKey, quote, "local");
    }

    /**
     * Wraps the given quote as is; to get an independent clone (to update and submit to the
     * underlying service) use {@link #copy()}.
     */
    public PrivateQuoteWrap(QuoteKey quoteKey, PrivateQuote quote, String channel) {
        super(channel);
        this.quoteKey = quoteKey;
        this.quote = quote;
        // Traded volumes come from whatever total and available volumes the given quote already
        // holds.
        updateTradedVolumes();
    }

    PrivateQuoteWrap(QuoteKey quoteKey, QuoteStatusReport msg, String channel) {
        super(channel);
        this.quoteKey = quoteKey;
        // The report's security ID is passed to the PrivateQuote constructor, the same argument
        // that copy fills with the order book ID.
        this.quote = new PrivateQuote(msg.getSecurityID());
        updateQuoteData(msg, this.quote);
        updateTradedVolumes();
    }

    PrivateQuoteWrap(QuoteKey quoteKey, Quote msg, String channel) {
        super(channel);
        this.quoteKey = quoteKey;
        this.quote = new PrivateQuote(msg.getSecurityID());
        updateQuoteData(msg, this.quote);
        // A new quote carries no fills, so available volume is set to the full total on each side
        // and the traded volumes come out as zero.
        quote.setAvailBuyVolume(quote.getTotalBuyVolume());
        quote.setAvailSellVolume(quote.getTotalSellVolume());
        updateTradedVolumes();
    }

    PrivateQuoteWrap(QuoteKey quoteKey, QuoteCancel msg, String channel) {
        super(channel);
        this.quoteKey = quoteKey;
        this.quote = new PrivateQuote(msg.getSecurityID());
        // Only the cancel fields are filled in; prices and volumes stay at whatever a fresh
        // PrivateQuote holds.
        updateQuoteData(msg, this.quote);
        updateTradedVolumes();
    }

    public QuoteKey getQuoteKey() {
        return quoteKey;
    }

    public synchronized Object getAttachment() {
        return quote.getAttachment();
    }

    public synchronized String getAccount() {
        return quote.getAccount();
    }

    public synchronized int getBuyPrice() {
        return quote.getBuyPrice();
    }

    public synchronized long getTotalBuyVolume() {
        return quote.getTotalBuyVolume();
    }

    public synchronized long getAvailBuyVolume() {
        return quote.getAvailBuyVolume();
    }

    public synchronized long getTradedBuyVolume() {
        return tradedBuyVolume;
    }

    public synchronized long getTradedSellVolume() {
        return tradedSellVolume;
    }

    public synchronized String getPublicBuyOrderId() {
        return quote.getPublicBuyOrderId();
    }

    public synchronized int getSellPrice() {
        return quote.getSellPrice();
    }

    public synchronized long getTotalSellVolume() {
        return quote.getTotalSellVolume();
    }

    public synchronized long getAvailSellVolume() {
        return quote.getAvailSellVolume();
    }

    public synchronized String getPublicSellOrderId() {
        return quote.getPublicSellOrderId();
    }

    @Override
    public synchronized String getOrderBookId() {
        return quote.getOrderBookId();
    }

    public synchronized String getQuoteId() {
        return quote.getQuoteId();
    }

    public synchronized QuoteStatus getStatus() {
        return quote.getStatus();
    }

    public synchronized QuoteRejectReason getRejectReason() {
        return quote.getRejectReason();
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

    public synchronized String getMsgId() {
        return quote.getMsgId();
    }

    public synchronized String getOrigMsgId() {
        return quote.getOrigMsgId();
    }

    public synchronized boolean isQuoteValidation() {
        return quote.isQuoteValidation();
    }

    public synchronized boolean isPaused() {
        return quote.isPaused();
    }

    public synchronized boolean isMarketMaker() {
        return quote.isMarketMaker();
    }

    public synchronized long getTimestamp() {
        return quote.getTimestamp();
    }

    public QuoteCancelType getQuoteCancelType() {
        return null;
    }

    public boolean getIsNewQuote() {
        return false;
    }

    public synchronized PartyIds<PartyId.ShortCode> getPartyIds() {
        return quote.getPartyIds();
    }

    @Override
    public synchronized String toString() {
        return getQuoteKey().toString();
    }

    @Override
    public String toLogString() {
        // Not synchronized as a whole, so each getter takes the lock on its own; the output looks
        // like "key: Buy 100@250: Sell 50@260".
        return getQuoteKey()
                +": Buy "
                +getTotalBuyVolume()
                +"@"
                +getBuyPrice()
                +": Sell "
                +getTotalSellVolume()
                +"@"
                +getSellPrice();
    }

    @Override
    public String toPresentationString() {
        return toLogString();
    }

    private static void updateQuoteData(QuoteStatusReport msg, PrivateQuote targetQuote) {
        // TODO roundLot size obtained from FMS?
        int roundLotSize = 1;

        // Captured before the builder copy so the existing party IDs can be put back when the
        // report carries none.
        PartyIds<PartyId.ShortCode> prevPartyIds = targetQuote.getPartyIds();

        PrivateQuoteBuilder.copyToPrivateQuote(msg, roundLotSize, targetQuote);

        // Keep existing party identification if inbound message lacks details
        if (msg.getPartyIDs() == null) {
            targetQuote.setPartyIds(prevPartyIds);
        }

        // Written after the builder copy, so the report's original message ID wins over anything
        // the builder set.
        targetQuote.setOrigMsgId(msg.getOrigQuoteMsgID());
    }

    private static void updateQuoteData(Quote msg, PrivateQuote targetQuote) {
        // TODO roundLot size obtained from FMS?
        int roundLotSize = 1;
        // Unlike the report overload, no earlier party IDs are restored here.
        PrivateQuoteBuilder.copyToPrivateQuote(msg, roundLotSize, targetQuote);
        targetQuote.setOrigMsgId(msg.getOrigQuoteMsgID());
        targetQuote.setTimestamp(msg.getSendingTime());
    }

    private static void updateQuoteData(QuoteCancel msg, PrivateQuote targetQuote) {
        // Sets only the identity, owner and timing fields from the cancel and marks the quote
        // CANCELED; prices and volumes on the target are left as they were.
        targetQuote.setQuoteId(msg.getQuoteID());
        targetQuote.setMsgId(msg.getQuoteMsgID());
        targetQuote.setOrigMsgId(msg.getOrigQuoteMsgID());
        targetQuote.setOwnerTraderGroupId(msg.getSenderCompID());
        targetQuote.setOwnerSubId(msg.getSenderSubID());
        targetQuote.setTimestamp(msg.getSendingTime());
        targetQuote.setStatus(QuoteStatus.CANCELED);
    }

    private void updateTradedVolumes() {
        // Every constructor and update calls this last, so the cached traded fields follow each
        // change to totals or available volumes.
        this.tradedBuyVolume = quote.getTotalBuyVolume() - quote.getAvailBuyVolume();
        this.tradedSellVolume = quote.getTotalSellVolume() - quote.getAvailSellVolume();
    }

    /**
     * Update from server
     */
    synchronized void update(QuoteStatusReport msg) {
        // The report writes straight into the live quote, and its available volumes are taken as
        // they come, so traded volumes follow from them.
        updateQuoteData(msg, quote);
        updateTradedVolumes();
    }

    /**
     * Update from server
     */
    synchronized void update(Quote msg) {
        // The message is applied to a copy so that available volumes can be rebuilt from the old
        // traded volumes before the live quote changes. For example, with 60 bought before and a
        // new total buy of 150, available becomes 150 − 60 = 90, and updateTradedVolumes gives 60
        // again.
        PrivateQuote quoteData = copy(quote.getOrderBookId(), quote);
        updateQuoteData(msg, quoteData);
        quoteData.setAvailBuyVolume(quoteData.getTotalBuyVolume() - tradedBuyVolume);
        quoteData.setAvailSellVolume(quoteData.getTotalSellVolume() - tradedSellVolume);
        // Writes every field of the prepared copy back into the same wrapped instance.
        updateQuoteData(quoteData, quote);
        updateTradedVolumes();
    }

    /**
     * Update from server
     */
    synchronized void update(QuoteCancel msg) {
        // Starts from a copy of the current quote, so the full copy below changes only the cancel
        // fields and keeps prices, volumes, account and party IDs.
        PrivateQuote quoteData = copy(quote.getOrderBookId(), quote);
        updateQuoteData(msg, quoteData);
        updateQuoteData(quoteData, quote);
        updateTradedVolumes();
    }

    /**
     * Update local state from external source
     */
    synchronized void update(PrivateQuoteWrap wrap) {
        // Takes every field of the other wrap's quote, volumes included, and then rederives the
        // traded volumes from them.
        updateQuoteData(wrap.quote, quote);
        updateTradedVolumes();
    }

    public QuoteResponseLevel getQuoteResponseLevel() {
        // The three create methods below read this level.
        return QuoteResponseLevel.AcknowledgeAllQuotes;
    }

    synchronized Quote createNewQuoteSingle() {
        // New and replace requests are built by the same builder call from the current quote.
        return PrivateQuoteBuilder.createQuote(quote, getQuoteResponseLevel().getValue());
    }

    synchronized Quote createQuoteReplaceRequest() {
        return PrivateQuoteBuilder.createQuote(quote, getQuoteResponseLevel().getValue());
    }

    synchronized QuoteCancel createQuoteCancelRequest() {
        // The cancel builder takes the level enum itself rather than its numeric value.
        return PrivateQuoteBuilder.createQuoteCancel(quote, getQuoteResponseLevel());
    }

    public PrivateQuoteWrap createWrapCopy() {
        // Goes through the public constructor, so the copy's traded volumes are recomputed from
        // its own volumes, while the key and source channel are shared.
        return new PrivateQuoteWrap(getQuoteKey(), copy(), getSourceChannel());
    }

    public synchronized PrivateQuote copy() {
        // Holds the lock, so the copy reflects one state of the quote.
        return copy(quote.getOrderBookId(), quote);
    }

    static PrivateQuote copy(String orderbookID, PrivateQuote quote) {
        // The order book ID is set through the constructor because the field-by-field copy does
        // not include it.
        PrivateQuote copy = new PrivateQuote(orderbookID);
        updateQuoteData(quote, copy);
        return copy;
    }

    /**
     * Field-by-field copy used by copy, update(Quote), update(QuoteCancel) and
     * update(PrivateQuoteWrap); a PrivateQuote field missing from this list is not carried on
     * those paths.
     */
    private static void updateQuoteData(PrivateQuote sourceQuote, PrivateQuote targetQuote) {
        targetQuote.setStatus(sourceQuote.getStatus());
        targetQuote.setRejectReason(sourceQuote.getRejectReason());
        targetQuote.setAccount(sourceQuote.getAccount());
        targetQuote.setTimestamp(sourceQuote.getTimestamp());
        targetQuote.setOwnerTraderGroupId(sourceQuote.getOwnerTraderGroupId());
        targetQuote.setOwnerSubId(sourceQuote.getOwnerSubId());
        targetQuote.setQuoteId(sourceQuote.getQuoteId());
        targetQuote.setMsgId(sourceQuote.getMsgId());
        targetQuote.setOrigMsgId(sourceQuote.getOrigMsgId());
        targetQuote.setQuoteValidation(sourceQuote.isQuoteValidation());
        targetQuote.setPaused(sourceQuote.isPaused());
        targetQuote.setMarketMaker(sourceQuote.isMarketMaker());
        targetQuote.setAttachment(sourceQuote.getAttachment());

        targetQuote.setBuyPrice(sourceQuote.getBuyPrice());
        targetQuote.setTotalBuyVolume(sourceQuote.getTotalBuyVolume());
        targetQuote.setAvailBuyVolume(sourceQuote.getAvailBuyVolume());
        targetQuote.setPublicBuyOrderId(sourceQuote.getPublicBuyOrderId());
        // Priority is set on the target's existing buy side object instead of replacing that
        // object; the sell side below is handled the same way.
        targetQuote.getBuy().setPriority(sourceQuote.getBuy().getPriority());

        targetQuote.setSellPrice(sourceQuote.getSellPrice());
        targetQuote.setTotalSellVolume(sourceQuote.getTotalSellVolume());
        targetQuote.setAvailSellVolume(sourceQuote.getAvailSellVolume());
        targetQuote.setPublicSellOrderId(sourceQuote.getPublicSellOrderId());
        targetQuote.getSell().setPriority(sourceQuote.getSell().getPriority());
        targetQuote.setPartyIds(sourceQuote.getPartyIds());
    }

}
