package se.fennevik.util;

import java.util.Currency;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utils for currency handling.
 */
public class CurrencyUtils {

    private CurrencyUtils() {
        // Do not instantiate this
    }

    /**
     * @return A Set with all valid ISO 4217 existing (deprecated or not) currency codes.
     */
    public static Set<String> getAllValidCurrencyCodes() {
        Set<String> currencyCodes = new TreeSet<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            currencyCodes.add(currency.getCurrencyCode());
        }
        return currencyCodes;
    }

}
