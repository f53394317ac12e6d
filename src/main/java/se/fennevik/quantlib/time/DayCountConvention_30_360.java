package se.fennevik.quantlib.time;

import java.time.LocalDate;

/**
 * No day is adjusted here; subclasses adjust through the hooks. An end before the start gives a
 * negative count.
 */
public class DayCountConvention_30_360 extends DayCountConvention {

	protected LocalDate adjustStart(LocalDate start, LocalDate end, Context context) { return start; }

	protected LocalDate adjustEnd(LocalDate start, LocalDate end, Context context) { return end; }

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context schedule) {
		LocalDate l1 = adjustStart(start, end, schedule);
		LocalDate l2 = adjustEnd(start, end, schedule);
		int y1 = l1.getYear();
		int m1 = l1.getMonthValue();
		int d1 = l1.getDayOfMonth();
		int y2 = l2.getYear();
		int m2 = l2.getMonthValue();
		int d2 = l2.getDayOfMonth();
		// E.g. 15 Jan to 15 Jul of one year: 30 * 6 + 0 = 180.
		return 360.0 * (y2 - y1) + 30.0 * (m2 - m1) + (d2 - d1);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		return dayCount(start, end, context) / 360.0;
	}
	
	/**
	 * True for 28 Feb in a non-leap year and 29 Feb in a leap year.
	 */
	boolean isLastDayOfMonth(LocalDate date) {
		return date.getDayOfMonth() == date.lengthOfMonth();
	}

}
