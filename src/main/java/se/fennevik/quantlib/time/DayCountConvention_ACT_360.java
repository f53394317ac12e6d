/*
 * Counts actual days with LocalDate.until, which is negative when end precedes start, and divides
 * by 360.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DayCountConvention_ACT_360 extends DayCountConvention {

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		return start.until(end, ChronoUnit.DAYS);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		return dayCount(start, end, context) / 360.0;
	}

}
