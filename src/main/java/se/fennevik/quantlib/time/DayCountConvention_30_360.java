/*
 * Passes both dates through overridable adjustment hooks, which are identity here, then counts 360
 * per year, 30 per month plus the day difference. fractionOfYear divides that count by 360; e.g.
 * 15 Jan to 15 Apr 2024 gives 90 days and 0.25 years.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;

public class DayCountConvention_30_360 extends DayCountConvention {

	protected LocalDate adjustStart(LocalDate start, LocalDate end, Context context) { return start; }

	protected LocalDate adjustEnd(LocalDate start, LocalDate end, Context context) { return end; }

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		LocalDate adjustedStart = adjustStart(start, end, context);
		LocalDate adjustedEnd = adjustEnd(start, end, context);
		int y1 = adjustedStart.getYear();
		int m1 = adjustedStart.getMonthValue();
		int d1 = adjustedStart.getDayOfMonth();
		int y2 = adjustedEnd.getYear();
		int m2 = adjustedEnd.getMonthValue();
		int d2 = adjustedEnd.getDayOfMonth();
		return 360.0 * (y2 - y1) + 30.0 * (m2 - m1) + (d2 - d1);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		// Calls dayCount virtually, so subclasses that replace dayCount still get the 360 divisor.
		return dayCount(start, end, context) / 360.0;
	}
	
	boolean isLastDayOfMonth(LocalDate date) {
		return date.getDayOfMonth() == date.lengthOfMonth();
	}

}
