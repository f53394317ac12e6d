/*
 * Divides the actual days from start to end by the days from start to the context's period end
 * times the payment frequency. For example, 91 days accrued in a 182-day semiannual period gives
 * 91 / (182 × 2) = 0.25. The period and period end are both required.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.NoSuchElementException;

public class DayCountConvention_ACT_ACT_ICMA extends DayCountConvention {

	@Override
	public double dayCount(LocalDate start, LocalDate end, Context context) {
		return start.until(end, ChronoUnit.DAYS);
	}

	@Override
	public double fractionOfYear(LocalDate start, LocalDate end, Context context) {
		LocalDate periodEnd = context.getPeriodEnd().orElseThrow(() -> new NoSuchElementException("periodEnd"));
		Period period = context.getPeriod().orElseThrow(() -> new NoSuchElementException("period"));
		double frequency = frequency(period);
		return dayCount(start, end, context) / (dayCount(start, periodEnd, context) * frequency);
	}
}
