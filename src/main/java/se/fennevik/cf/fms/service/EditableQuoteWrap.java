/*
 * Holds a PrivateQuote whose fields can be changed in place through synchronized setters, on the
 * "local" channel, together with per-quote settings the quote itself does not store: an order book
 * id that can differ from the quote's, a cancel type, a response level and a new-quote flag.
 * Setters write straight into the held quote, and copy() and createWrapCopy() take snapshots so a
 * caller can go on editing this wrap without changing what it has already passed on.
 */
package se.fennevik.cf.fms.service;

import java.util.EnumSet;
import java.util.Set;

import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;
import se.fennevik.marketmodel.OrderRestriction;
import se.fennevik.marketmodel.PrivateQuote;
import se.fennevik.marketmodel.QuoteRejectReason;
import se.fennevik.marketmodel.QuoteStatus;

public class EditableQuoteWrap extends PrivateQuoteWrap
{
    /**
     * Starts as the quote's own order book id but may be changed afterwards by setOrderBookId. It
     * is this value, not the quote's field, that getOrderBookId and copy use.
     */
    private String orderBookId;
    private final PrivateQuote quote;
    private QuoteCancelType quoteCancelType;
    /**
     * Default level, also restored by setQuoteResponseLevel when it is given null.
     */
    private QuoteResponseLevel responseLevel = QuoteResponseLevel.AcknowledgeAllQuotes;
    private boolean isNewQuote;

    public EditableQuoteWrap(final QuoteKey quoteKey, final PrivateQuote quote)
    {
        super(quoteKey, quote, "local");
        this.quote = quote;
        this.orderBookId = quote.getOrderBookId();
    }

    public EditableQuoteWrap(final PrivateQuoteWrap wrap)
    {
        // Takes the quote from the source wrap's copy() so that edits made here go to that
        // returned instance. The three settings below are not set by the delegating constructor
        // and are carried over afterwards.
        this(wrap.getQuoteKey(), wrap.copy());
        this.isNewQuote = wrap.getIsNewQuote();
        this.quoteCancelType = wrap.getQuoteCancelType();
        this.responseLevel = wrap.getQuoteResponseLevel();
    }

    @Override
    public synchronized PrivateQuote copy()
    {
        // Hands the inherited copy(String, PrivateQuote) the separately kept order book id, so a
        // changed id reaches the result.
        return copy(this.orderBookId, this.quote);
    }

    @Override
    public synchronized String getOrderBookId()
    {
        return orderBookId;
    }

    public synchronized void setOrderBookId(final String orderBookId)
    {
        this.orderBookId = orderBookId;
    }

    public synchronized void setAttachment(final Object attachment)
    {
        this.quote.setAttachment(attachment);
    }

    public synchronized void setAccount(final String account)
    {
        this.quote.setAccount(account);
    }

    public synchronized void setBuyPrice(final int price)
    {
        this.quote.setBuyPrice(price);
    }

    public synchronized void setTotalBuyVolume(final long volume)
    {
        this.quote.setTotalBuyVolume(volume);
    }

    public synchronized void setAvailBuyVolume(final long volume)
    {
        this.quote.setAvailBuyVolume(volume);
    }

    public synchronized void setPublicBuyOrderId(final String orderID)
    {
        this.quote.setPublicBuyOrderId(orderID);
    }

    public synchronized void setSellPrice(final int price)
    {
        this.quote.setSellPrice(price);
    }

    public synchronized void setTotalSellVolume(final long volume)
    {
        this.quote.setTotalSellVolume(volume);
    }

    public synchronized void setAvailSellVolume(final long volume)
    {
        this.quote.setAvailSellVolume(volume);
    }

    public synchronized void setPublicSellOrderId(final String orderID)
    {
        this.quote.setPublicSellOrderId(orderID);
    }

    public synchronized void setQuoteId(final String quoteID)
    {
        this.quote.setQuoteId(quoteID);
    }

    public synchronized void setStatus(final QuoteStatus status)
    {
        this.quote.setStatus(status);
    }

    public synchronized void setRejectReason(final QuoteRejectReason reason)
    {
        this.quote.setRejectReason(reason);
    }

    public synchronized void setOwnerSubId(final String ownerSubID)
    {
        this.quote.setOwnerSubId(ownerSubID);
    }

    public synchronized void setOwnerTraderGroupId(final String groupID)
    {
        this.quote.setOwnerTraderGroupId(groupID);
    }

    public synchronized void setMsgId(final String msgID)
    {
        this.quote.setMsgId(msgID);
    }

    public synchronized void setOrigMsgId(final String origMsgID)
    {
        this.quote.setOrigMsgId(origMsgID);
    }

    public synchronized void setQuoteValidation(final boolean validation)
    {
        this.quote.setQuoteValidation(validation);
    }

    public synchronized void setPaused(final boolean paused)
    {
        this.quote.setPaused(paused);
    }

    public synchronized void setMarketMaker(final boolean marketMarkerQuote)
    {
        this.quote.setMarketMaker(marketMarkerQuote);
    }

    public synchronized void setRestrictions(final Set<OrderRestriction> restrictions)
    {
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
        // EnumSet, so null and empty input both become a new empty EnumSet. For example, an empty
        // HashSet gives noneOf(OrderRestriction.class), and a set holding one restriction gives an
        // EnumSet holding that restriction, owned by the quote rather than by the caller.
        if (restrictions == null || restrictions.isEmpty())
        {
            this.quote.setRestrictions(EnumSet.noneOf(OrderRestriction.class));
        }
        else
        {
            this.quote.setRestrictions(EnumSet.copyOf(restrictions));
        }
    }

    public synchronized void setTimestamp(final long timestamp)
    {
        this.quote.setTimestamp(timestamp);
    }

    public synchronized void setValidationSupport(final boolean validationSupport)
    {
        // Writes the same quote field as setQuoteValidation.
        this.quote.setQuoteValidation(validationSupport);
    }

    @Override
    public synchronized QuoteCancelType getQuoteCancelType()
    {
        return quoteCancelType;
    }

    public void setQuoteCancelType(QuoteCancelType quoteCancelType)
    {
        this.quoteCancelType = quoteCancelType;
    }

    @Override
    public boolean getIsNewQuote()
    {
        return isNewQuote;
    }

    public void setIsNewQuote(boolean isNewQuote)
    {
        this.isNewQuote = isNewQuote;
    }

    @Override
    public synchronized PrivateQuoteWrap createWrapCopy()
    {
        // Goes through the copy constructor, so the new wrap gets its quote from this wrap's
        // copy() and takes over the current cancel type, response level and new-quote flag.
        return new EditableQuoteWrap(this);
    }

    @Override
    public synchronized QuoteResponseLevel getQuoteResponseLevel()
    {
        return responseLevel;
    }

    public synchronized void setQuoteResponseLevel(final QuoteResponseLevel responseLevel)
    {
        this.responseLevel = responseLevel != null ? responseLevel : QuoteResponseLevel.AcknowledgeAllQuotes;
    }

}
