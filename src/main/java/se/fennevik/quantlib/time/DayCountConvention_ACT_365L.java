/*
 * Counts actual days and divides by 365 or 366. For annual periods, 366 is used when a 29 February
 * falls after start and on or before the context's period end. For other periods, 366 is used when
 * the period end lies in a leap year.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.Period;
import java.time.chrono.IsoChronology;
import java.time.temporal.ChronoUnit;
import java.util.NoSuchElementException;

public class DayCountConvention_ACT_365L extends DayCountConvention {

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		return start.until(end, ChronoUnit.DAYS);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		// Both the period end and the period must be set in the context, or NoSuchElementException
		// is thrown.
		LocalDate periodEnd = context.getPeriodEnd().orElseThrow(() -> new NoSuchElementException("periodEnd"));
		Period period = context.getPeriod().orElseThrow(() -> new NoSuchElementException("period"));
		double frequency = frequency(period);
		double diy = 365.0;
		if (frequency == 1.0) {
			LocalDate nextLeapDay = nextLeapDay(start);
			if (!periodEnd.isBefore(nextLeapDay))
				diy = 366.0;
		} else if (periodEnd.isLeapYear()) {
			diy = 366.0;
		}
		return dayCount(start, end, context) / diy;
	}
	
	private static LocalDate nextLeapDay(LocalDate date) {
		int year;
		// && binds tighter than ||, so the search starts in the same year only for January or up
		// to 28 February.
		if (date.getMonthValue() == 1 || date.getMonthValue() == 2 && date.getDayOfMonth() <= 28) {
			year = date.getYear();
		} else {
			year = date.getYear() + 1;
		}
		while (!IsoChronology.INSTANCE.isLeapYear(year)) year++;
		// Gives the first 29 February strictly after date; e.g. 1 Mar 2023 gives 29 Feb 2024, and
		// 29 Feb 2024 gives 29 Feb 2028.
		return LocalDate.of(year, 2, 29);
	}

}
