/*
 * Static rules that move a non-business date to a business day using the calendar's next and
 * previous lookups; each returns a business date unchanged before searching.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;

public class BusinessDayConventions {

    private BusinessDayConventions() {}

    public static LocalDate following(LocalDate date, BusinessDays businessDays) {
        if(businessDays.isBusinessDay(date)) return date;
        return businessDays.nextBusinessDay(date);
    }

    public static LocalDate modifiedFollowing(LocalDate date, BusinessDays businessDays) {
        if(businessDays.isBusinessDay(date)) return date;
        LocalDate next = businessDays.nextBusinessDay(date);
        // When the next business day falls in another month, say 31 May rolls to 2 June, roll back
        // to the previous business day instead.
        if(date.getMonth() != next.getMonth()) {
            return businessDays.previousBusinessDay(date);
        } else {
            return next;
        }
    }

    public static LocalDate preceding(LocalDate date, BusinessDays businessDays) {
        if(businessDays.isBusinessDay(date)) return date;
        return businessDays.previousBusinessDay(date);
    }

    public static LocalDate modifiedPreceding(LocalDate date, BusinessDays businessDays) {
        if(businessDays.isBusinessDay(date)) return date;
        LocalDate previous = businessDays.previousBusinessDay(date);
        // Mirror case: if the previous business day lies in another month, roll forward to the
        // next business day instead.
        if(date.getMonth() != previous.getMonth()) {
            return businessDays.nextBusinessDay(date);
        } else {
            return previous;
        }
    }

}
