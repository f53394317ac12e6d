package se.fennevik.quantlib.time;

import java.time.LocalDate;

/**
 * Functional interface for holiday countries.
 */
interface Holiday {
	/**
	 * Check whether supplied date is a holiday or not.
	 * 
	 * @param date
	 *            The date to check.
	 * 
	 * @return {@code true} if the date is a holiday, {@code false} otherwise.
	 */
	public boolean isHoliday(LocalDate date);
}
