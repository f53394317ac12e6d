/*
 * Divides the actual day count by a denominator fixed at construction, which the base constants
 * set to 360, 364, 365.25 or 365; e.g. 182 days at 365 gives about 0.4986.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DayCountConvention_ACT_Fixed extends DayCountConvention {

	private final double daysPerYear;
	
	public DayCountConvention_ACT_Fixed(double daysPerYear) {
		this.daysPerYear = daysPerYear;
	}

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		return start.until(end, ChronoUnit.DAYS);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		return dayCount(start, end, context) / daysPerYear;
	}
	
}
