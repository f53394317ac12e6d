package se.fennevik.quantlib.time;

import java.time.LocalDate;

/**
 * Functional interface for holiday countries.
 */
public interface Holidays {
	
    /**
     * Check whether supplied date is a holiday or not.
     *
     * @param date The date to check.
     *
     * @return {@code true} if the date is a holiday, {@code false} otherwise.
     */
    public boolean isHoliday(LocalDate date);
    
    default public BusinessDays asBusinessDays() {
     	// A date is a business day exactly when isHoliday is false; weekends are excluded only if
     	// isHoliday reports them.
     	return d -> !isHoliday(d);	
    }
}
