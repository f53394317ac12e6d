/*
 * Replaces dayCount entirely, so the adjustment hooks are bypassed while the inherited division by
 * 360 is kept. Any last day of a month, including 28 or 29 February, counts as day 30.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.Month;

public class DayCountConvention_30E_360_ISDA extends DayCountConvention_30_360 {

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		int y1 = start.getYear();
		int m1 = start.getMonthValue();
		int d1 = start.getDayOfMonth();
		int y2 = end.getYear();
		int m2 = end.getMonthValue();
		int d2 = end.getDayOfMonth();
		if (isLastDayOfMonth(start)) d1 = 30; 
		// The end keeps its real day only when the context marks it as the maturity period end and
		// it falls in February; e.g. a 28 Feb 2023 maturity stays 28.
		if (isLastDayOfMonth(end) && !(context.isPeriodEndMaturity() && context.getPeriodEnd().filter(end::equals).isPresent() && Month.FEBRUARY.equals(end.getMonth()))) d2 = 30;
		return 360.0 * (y2 - y1) + 30.0 * (m2 - m1) + (d2 - d1);
	}

}
