/*
 * Splits the span at each 1 January and weights the days in leap years by 1/366 and the others by
 * 1/365. Reassigning start only changes the local parameter.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DayCountConvention_ACT_ACT_ISDA extends DayCountConvention {

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		return start.until(end, ChronoUnit.DAYS);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		double daysNotInLeapYear = 0, daysInLeapYear = 0;
		
		// For example, 1 Dec 2023 to 1 Feb 2024 adds 31 days over 365 and 31 days over 366.
		while (start.getYear() < end.getYear()) {
			LocalDate next = LocalDate.of(start.getYear() + 1, 1, 1);
			if (start.isLeapYear()) {
				daysInLeapYear += start.until(next, ChronoUnit.DAYS);
			} else {
				daysNotInLeapYear += start.until(next, ChronoUnit.DAYS);
			}
			start = next;
		}

		if (start.isLeapYear()) {
			daysInLeapYear += start.until(end, ChronoUnit.DAYS);
		} else {
			daysNotInLeapYear += start.until(end, ChronoUnit.DAYS);
		}

		return daysNotInLeapYear / 365.0 + daysInLeapYear / 366.0;
	}

}
