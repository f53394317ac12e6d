/*
 * Gives each date-rolling rule a name as a constant, so a rule can be passed around and later
 * applied with a market's business-day calendar.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;

/**
 * A method for adjusting a non-business day to a business day.
 */
@FunctionalInterface public interface BusinessDayConvention {

    BusinessDayConvention MODIFIED_FOLLOWING = BusinessDayConventions::modifiedFollowing;
    BusinessDayConvention MODIFIED_PRECEDING = BusinessDayConventions::modifiedPreceding;
    BusinessDayConvention PRECEDING = BusinessDayConventions::preceding;
    BusinessDayConvention FOLLOWING = BusinessDayConventions::following;
    /**
     * Leaves the date as given, even when it is a holiday.
     */
    BusinessDayConvention ACTUAL = (d, b) -> d;

    LocalDate adjustToBusinessDay(LocalDate date, BusinessDays businessDays);
}
