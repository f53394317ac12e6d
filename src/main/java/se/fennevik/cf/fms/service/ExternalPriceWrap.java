/*
 * Holds one external price point: a symbol and an integer date, both fixed at construction, plus a
 * price value that starts as null and may be set later.
 */
package se.fennevik.cf.fms.service;

public class ExternalPriceWrap {

    private final String symbol;
    private final int date;
    private Long priceValue;

    public ExternalPriceWrap(final String symbol, final int date) {
        this.symbol = symbol;
        this.date = date;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getDate() {
        return date;
    }

    public Long getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(final Long priceValue) {
        this.priceValue = priceValue;
    }
}
