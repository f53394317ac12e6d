/*
 * Turns a start and end date into a day count and a year fraction, optionally guided by a Context
 * that carries end-of-month, coupon period and period-end settings. Ready-made instances are
 * exposed as constants. The two-argument overloads pass one shared read-only empty context, and
 * frequency converts a coupon period into payments per year for the conventions that need it.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;
import java.time.Period;
import java.util.Optional;

public abstract class DayCountConvention {

	public static final DayCountConvention _30_360_US = new DayCountConvention_30_360_US();
	public static final DayCountConvention _30E_360 = new DayCountConvention_30E_360();
	public static final DayCountConvention _30E_360_ISDA = new DayCountConvention_30E_360_ISDA();
	public static final DayCountConvention ACT_360 = new DayCountConvention_ACT_Fixed(360.0);
	public static final DayCountConvention ACT_364 = new DayCountConvention_ACT_Fixed(364.0);
	public static final DayCountConvention ACT_365_25 = new DayCountConvention_ACT_Fixed(365.25);
	public static final DayCountConvention ACT_365_FIXED = new DayCountConvention_ACT_Fixed(365.0);
	public static final DayCountConvention ACT_365L = new DayCountConvention_ACT_365L();
	public static final DayCountConvention ACT_ACT_ICMA = new DayCountConvention_ACT_ACT_ICMA();
	public static final DayCountConvention ACT_ACT_ISDA = new DayCountConvention_ACT_ACT_ISDA();

	public abstract double dayCount(LocalDate start, LocalDate end, Context context);

	public abstract double fractionOfYear(LocalDate start, LocalDate end, Context context);

	/**
	 * Delegates with the shared empty context, so conventions that demand a period or period end
	 * from the context throw when called this way.
	 */
	public double dayCount(LocalDate start, LocalDate end) {
		return dayCount(start, end, EMPTY_CONTEXT);
	}

	public double fractionOfYear(LocalDate start, LocalDate end) {
		return fractionOfYear(start, end, EMPTY_CONTEXT);
	}
	
	private static final Context EMPTY_CONTEXT = new EmptyContext();
	
	/**
	 * Mutable, chainable settings holder whose unset values default to false or null. The getters
	 * wrap the nullable values in Optional so that callers can test for absence.
	 */
	public static class Context {

		private boolean eom;
		private Period period;
		private LocalDate periodEnd;
		private boolean periodEndMaturity;

		public boolean isEndOfMonthConvention() {
			return eom;
		}

		public Context setEndOfMonthConvention(boolean eom) {
			this.eom = eom;
			return this;
		}

		public Optional<Period> getPeriod() {
			return Optional.ofNullable(period);
		}

		public Context setPeriod(Period period) {
			this.period = period;
			return this;
		}

		public Optional<LocalDate> getPeriodEnd() {
			return Optional.ofNullable(periodEnd);
		}

		public Context setPeriodEnd(LocalDate periodEnd) {
			this.periodEnd = periodEnd;
			return this;
		}
		
		/**
		 * Routes through the single-argument setter, so a subclass that blocks that setter also
		 * blocks this one.
		 */
		public Context setPeriodEnd(LocalDate periodEnd, boolean maturity) {
			setPeriodEnd(periodEnd);
			return setPeriodEndMaturity(maturity);
		}
		
		public boolean isPeriodEndMaturity() {
			return periodEndMaturity;
		}

		public Context setPeriodEndMaturity(boolean periodEndMaturity) {
			this.periodEndMaturity = periodEndMaturity;
			return this;
		}

	}
	
	/**
	 * Every setter throws, so no caller can alter the single instance that all two-argument calls
	 * share.
	 */
	private static class EmptyContext extends Context {
		@Override
		public Context setEndOfMonthConvention(boolean eom) {
			throw new UnsupportedOperationException("Immutable");
		}
		@Override
		public Context setPeriod(Period period) {
			throw new UnsupportedOperationException("Immutable");
		}
		@Override
		public Context setPeriodEnd(LocalDate periodEnd) {
			throw new UnsupportedOperationException("Immutable");
		}
		@Override
		public Context setPeriodEndMaturity(boolean periodEndMaturity) {
			throw new UnsupportedOperationException("Immutable");
		}
	}
	
	static double frequency(Period period) {
		if (period.getDays() != 0)
			throw new IllegalArgumentException("Period of days is not supported");
		// Gives payments per year for a whole-month period; e.g. six months gives 12/6 = 2.0 and
		// one year gives 1.0.
		return 12.0 / (period.getYears() * 12 + period.getMonths());
	}
	
}
