/*
 * Applies optional end-of-month handling for February and then the day-31 rules, inheriting the
 * division by 360.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.Month;

public class DayCountConvention_30_360_US extends DayCountConvention_30_360 {

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		int y1 = start.getYear();
		int m1 = start.getMonthValue();
		int d1 = start.getDayOfMonth();
		int y2 = end.getYear();
		int m2 = end.getMonthValue();
		int d2 = end.getDayOfMonth();

		if (context.isEndOfMonthConvention()) {
			if (isLastDayOfFebruary(start) && isLastDayOfFebruary(end)) d2 = 30;
			if (isLastDayOfFebruary(start)) d1 = 30;
		}
		// Relies on d1 having been set to 30 by the February rule; e.g. 28 Feb 2023 to 31 Mar 2023
		// with the flag gives d1 30, d2 30 and 30 days.
		if (d2 == 31 && (d1 == 30 || d1 == 31)) d2 = 30;
		if (d1 == 31) d1 = 30;
		return 360.0 * (y2 - y1) + 30.0 * (m2 - m1) + (d2 - d1);
	}
	
	private boolean isLastDayOfFebruary(LocalDate date) {
		return Month.FEBRUARY.equals(date.getMonth()) && isLastDayOfMonth(date);
	}

}
