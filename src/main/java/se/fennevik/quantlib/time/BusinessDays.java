package se.fennevik.quantlib.time;

import java.time.LocalDate;

/**
 * A class for working with business days in a specific financial market. Contains functionality for checking
 * whether a given day is a business day in the market and for calculating the next and previous business days.
 */
@FunctionalInterface public interface BusinessDays {
    /**
     * Check that a specific date is a business day in a financial market.
     * @param date the date to check.
     * @return {@code true} if the provided date is a business day in the financial market, otherwise {@code false}.
     */
    boolean isBusinessDay(LocalDate date);

    /**
     * Calculates the next business date after the provided one in the financial market.
     * @param date the base date.
     * @return the next business date in the financial market.
     */
    default LocalDate nextBusinessDay(LocalDate date) {
        // The do-while always steps at least once, so the result is strictly after the date even
        // when the date is itself a business day. It never returns if no later date is a business
        // day.
        do {
            date = date.plusDays(1);
        } while(!isBusinessDay(date));
        return date;
    }

    /**
     * Calculates the previous business date before the provided one in the financial market.
     * @param date the base date.
     * @return the previous business date in the financial market.
     */
    default LocalDate previousBusinessDay(LocalDate date) {
        // This is strictly before the date, with the same step-first rule as nextBusinessDay.
        do {
            date = date.minusDays(1);
        } while(!isBusinessDay(date));
        return date;
    }

    /**
     * Add a certain number of business days to a base date.
     * @param date the base date.
     * @param numBusinessDays the number of business days to add.
     * @return the new date with the added business days after the base date or before if negative number.
     */
    default LocalDate addBusinessDays(LocalDate date, int numBusinessDays) {
        // A count of zero returns the date as given, even when it is not a business day. Each step
        // is strict, so with weekends closed, Friday plus 2 gives Tuesday.
        if(numBusinessDays > 0) {
            for(int i = 0 ; i < numBusinessDays ; i++) {
                date = nextBusinessDay(date);
            }
        } else if(numBusinessDays < 0) {
            // A negative count steps backwards the same way, so Monday minus 1 gives Friday.
            for(int i = 0 ; i > numBusinessDays ; i--) {
                date = previousBusinessDay(date);
            }
        }
        return date;
    }

}
