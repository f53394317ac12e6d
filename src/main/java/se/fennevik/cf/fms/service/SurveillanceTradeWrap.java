/*
 * Adds a symbol to a private trade wrapper and renders a short text summary, with symbol reads and
 * writes sharing the object's lock.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;

/**
 * Wrapper for a trade on the surveillance API.
 */
public class SurveillanceTradeWrap extends PrivateTradeWrap {

    /**
     * Never null: it starts empty, and update turns a null argument into the empty string.
     */
    private String symbol = "";
    
    SurveillanceTradeWrap(String securityId, TradeCaptureReport m, PrivateTradeBuilder.TradeSource tradeSource, String channel) {
        super(securityId, m, tradeSource, channel);
    }

    /**
     * Get trade symbol.
     * 
     * @return trade symbol.
     */
    public synchronized String getSymbol() {
        return symbol;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.fennevik.cf.fms.service.PrivateTradeWrap#toPresentationString()
     */
    public String toPresentationString() {
        String tradeId = getTradeId();
        // Symbol ABC, volume 100 and price 5 give "ABC: 100@5 (T1)", where the trade report id is
        // used when the trade id is null.
        return getSymbol() + ": " + getVolume() + "@" + getPrice() + " (" + ((tradeId != null) ? tradeId : getTradeReportId()) + ")";
    }

    synchronized void update(String aSymbol) {
        this.symbol = (aSymbol != null) ? aSymbol : "";
    }

}
