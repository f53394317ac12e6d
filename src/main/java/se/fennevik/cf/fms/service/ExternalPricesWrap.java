/*
 * Wraps an ExternalPrices model as a channel-tagged model entry, applies price and price
 * definition messages to it through ExternalPricesBuilder, and lists its symbol and date pairs.
 */
package se.fennevik.cf.fms.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fennevik.fix.messages.ExternalPrice;
import se.fennevik.fix.messages.ExternalPriceDefinition;
import se.fennevik.fix.messages.enumeration.ExternalPriceDefinitionAction;
import se.fennevik.marketmodel.ExternalPriceData;
import se.fennevik.marketmodel.ExternalPrices;
import se.fennevik.marketmodel.builder.ExternalPricesBuilder;

public final class ExternalPricesWrap extends MarketModelWrap {

    private final ExternalPrices externalPrices;

    public ExternalPricesWrap(String channel) {
        super(channel);
        externalPrices = new ExternalPrices();
    }

    /**
     * Stores the given instance itself, so the caller and this wrap share it.
     */
    public ExternalPricesWrap(String channel, ExternalPrices externalPrices) {
        super(channel);
        this.externalPrices = externalPrices;
    }

    public ExternalPrices getExternalPrices() {
        return externalPrices;
    }

    /**
     * Produces one entry for each date in each symbol's price history, carrying the symbol and the
     * date.
     */
    public List<ExternalPriceWrap> getExternalPricesList() {

        List<ExternalPriceWrap> externalPricesList = new ArrayList<>();

        for (Map.Entry<String, ExternalPriceData> historyEntry : externalPrices.getDataMap().entrySet()) {

            for (Map.Entry<Integer, Long> priceEntry : historyEntry.getValue().getPriceHistory().entrySet()) {

                externalPricesList.add(new ExternalPriceWrap(historyEntry.getKey(), priceEntry.getKey()));
            }
        }
        return externalPricesList;
    }

    public void update(ExternalPrice msg) {
        // Looks up the symbol's data and hands its price history to the builder, so the symbol
        // must already be in the data map.
        ExternalPricesBuilder.updateObject(externalPrices.getDataMap().get(msg.getSymbol()).getPriceHistory(), msg);
    }

    public void update(ExternalPriceDefinition msg, ExternalPriceDefinitionAction action) {
        // Passes the whole data map, the symbol's current entry, which is null for a symbol not
        // yet in the map, and the action to the builder.
        ExternalPricesBuilder.updateObject(externalPrices.getDataMap(), externalPrices.getDataMap().get(msg.getSymbol()), msg, action);
    }
}
