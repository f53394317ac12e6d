/*
 * Tests the day count conventions, business day adjustment and the crontab-style holiday calendar.
 * Day counts and year fractions are checked against hand-worked dates. Some conventions need a
 * Context carrying a period, a period end or an end-of-month flag, and fail with
 * NoSuchElementException when an entry is missing. Holiday calendars are parsed from text lines,
 * checked day by day, and rendered back to a canonical text that parses to an equal calendar.
 */
package se.fennevik.quantlib.time;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.Period;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import se.fennevik.quantlib.time.DayCountConvention.Context;

class TimeConventionsTest {

	private static LocalDate d(String s) {
		return LocalDate.parse(s);
	}

	@Test
	void dayCountsAndYearFractions() {
		// Both day 31s become 30, so the count is 30 × 2 months + (30 − 30) = 60.
		assertEquals(60, DayCountConvention._30E_360.dayCount(d("2024-01-31"), d("2024-03-31")));
		// The start day 15 is neither 30 nor 31, so end day 31 stays: 30 × 2 + (31 − 15) = 76.
		assertEquals(76, DayCountConvention._30_360_US.dayCount(d("2024-01-15"), d("2024-03-31")));
		// 31 August becomes 30, and 29 February, the last day of that month, becomes 30: 30 × 6 =
		// 180. With the context's period end set to the end date and the flag true, the end day
		// stays 29: 180 + 29 − 30 = 179.
		assertEquals(180, DayCountConvention._30E_360_ISDA.dayCount(d("2023-08-31"), d("2024-02-29")));
		assertEquals(179, DayCountConvention._30E_360_ISDA.dayCount(d("2023-08-31"), d("2024-02-29"),
				new Context().setPeriodEnd(d("2024-02-29"), true)));
		// 31 + 29 + 31 = 91 actual days in 2024's first quarter.
		assertEquals(91 / 360.0, DayCountConvention.ACT_360.fractionOfYear(d("2024-01-01"), d("2024-04-01")), 1e-12);
		// The span is split at the year boundary: 31 December days over a 365-day year, plus 31
		// January days over a 366-day year.
		assertEquals(31 / 365.0 + 31 / 366.0,
				DayCountConvention.ACT_ACT_ISDA.fractionOfYear(d("2023-12-01"), d("2024-02-01")), 1e-12);
		Context sixMonths = new Context().setPeriod(Period.ofMonths(6)).setPeriodEnd(d("2024-07-01"));
		// The period 1 January to 1 July 2024 has 182 days, and six-month periods mean 2 a year:
		// 91 / (2 × 182) = 0.25.
		assertEquals(0.25, DayCountConvention.ACT_ACT_ICMA.fractionOfYear(d("2024-01-01"), d("2024-04-01"), sixMonths), 1e-12);
		// 15 March to 15 September 2024 is 184 days. The period end lies in a leap year, so the
		// denominator is 366.
		assertEquals(184 / 366.0, DayCountConvention.ACT_365L.fractionOfYear(d("2024-03-15"), d("2024-09-15"),
				new Context().setPeriod(Period.ofMonths(6)).setPeriodEnd(d("2024-09-15"))), 1e-12);
	}

	@Test
	void dayCountRules() {
		// 30/360 US: a February month end counts as 30 only under the end-of-month convention
		assertEquals(33, DayCountConvention._30_360_US.dayCount(d("2023-02-28"), d("2023-03-31")));
		assertEquals(30, DayCountConvention._30_360_US.dayCount(d("2023-02-28"), d("2023-03-31"),
				new Context().setEndOfMonthConvention(true)));
		// ACT/365L annual: 366 only when a 29 February lies after the start and by the period end
		Context annual = new Context().setPeriod(Period.ofYears(1)).setPeriodEnd(d("2025-01-15"));
		// 15 January to 17 July 2024 is 184 days, and 29 February 2024 lies after the start and
		// before the 2025-01-15 period end, giving 366.
		assertEquals(184 / 366.0, DayCountConvention.ACT_365L.fractionOfYear(d("2024-01-15"), d("2024-07-17"), annual), 1e-12);
		annual.setPeriodEnd(d("2025-03-15"));
		// From 15 March 2024 to a 2025-03-15 period end, 29 February 2024 is before the start and
		// 2025 has none, so 365 is used.
		assertEquals(184 / 365.0, DayCountConvention.ACT_365L.fractionOfYear(d("2024-03-15"), d("2024-09-15"), annual), 1e-12);
		// Reversed dates give a negative fraction: −180 / 360.
		assertEquals(-0.5, DayCountConvention._30E_360.fractionOfYear(d("2024-07-15"), d("2024-01-15")), 1e-12);

		// The exception message names the missing context entry.
		NoSuchElementException e = assertThrows(NoSuchElementException.class,
				() -> DayCountConvention.ACT_365L.fractionOfYear(d("2024-01-01"), d("2024-02-01")));
		assertEquals("periodEnd", e.getMessage());
		assertThrows(NoSuchElementException.class,
				() -> DayCountConvention.ACT_ACT_ICMA.fractionOfYear(d("2024-01-01"), d("2024-02-01")));
		assertThrows(NoSuchElementException.class, () -> DayCountConvention.ACT_ACT_ICMA.fractionOfYear(d("2024-01-01"),
				d("2024-02-01"), new Context().setPeriodEnd(d("2024-07-01"))));
		// A period with a day part is rejected with IllegalArgumentException, even though both
		// entries are present.
		assertThrows(IllegalArgumentException.class, () -> DayCountConvention.ACT_ACT_ICMA.fractionOfYear(d("2024-01-01"),
				d("2024-02-01"), new Context().setPeriod(Period.of(0, 6, 1)).setPeriodEnd(d("2024-07-01"))));
	}

	@Test
	void businessDaysAndConventions() {
		// ISO day-of-week values 1 to 5, Monday to Friday, are the business days.
		BusinessDays weekdays = date -> date.getDayOfWeek().getValue() < 6;
		// Friday 31 May plus two business days skips the weekend: Monday 3 June, then Tuesday 4
		// June.
		assertEquals(d("2024-06-04"), weekdays.addBusinessDays(d("2024-05-31"), 2));
		// Saturday 31 August would roll forward into September, so modified following goes back to
		// Friday 30 August.
		assertEquals(d("2024-08-30"), BusinessDayConvention.MODIFIED_FOLLOWING.adjustToBusinessDay(d("2024-08-31"), weekdays));

		assertEquals(d("2024-05-31"), weekdays.addBusinessDays(d("2024-06-03"), -1));
		// A zero step returns the date unchanged, even a Saturday.
		assertEquals(d("2024-06-01"), weekdays.addBusinessDays(d("2024-06-01"), 0));
		// The next business day is strictly after the given date, even when that date is a
		// business day.
		assertEquals(d("2024-06-04"), weekdays.nextBusinessDay(d("2024-06-03")));
		assertEquals(d("2024-06-03"), BusinessDayConvention.FOLLOWING.adjustToBusinessDay(d("2024-06-01"), weekdays));
		assertEquals(d("2024-06-03"), BusinessDayConvention.MODIFIED_FOLLOWING.adjustToBusinessDay(d("2024-06-01"), weekdays));
		assertEquals(d("2024-05-31"), BusinessDayConvention.PRECEDING.adjustToBusinessDay(d("2024-06-01"), weekdays));
		// Preceding from Sunday 1 September would land in August, so modified preceding moves
		// forward to Monday 2 September.
		assertEquals(d("2024-09-02"), BusinessDayConvention.MODIFIED_PRECEDING.adjustToBusinessDay(d("2024-09-01"), weekdays));
		assertEquals(d("2024-08-30"), BusinessDayConvention.MODIFIED_PRECEDING.adjustToBusinessDay(d("2024-08-31"), weekdays));
		assertEquals(d("2024-06-01"), BusinessDayConvention.ACTUAL.adjustToBusinessDay(d("2024-06-01"), weekdays));
		assertEquals(d("2024-06-05"), BusinessDayConvention.PRECEDING.adjustToBusinessDay(d("2024-06-05"), weekdays));
	}

	@Test
	void crontabHolidayCalendar() throws ParseException {
		// Fields are day, month, weekday, year. With Easter 2024 on 31 March, the rules give 29
		// March (two days before), 1 April (Easter Monday, from 2000 on), and all weekends. "-3 *
		// SUN-TUE" matches days 1 to 3 that fall on Sunday, Monday or Tuesday, so Tuesday 2 April
		// counts but Wednesday 2 October does not.
		CrontabHolidays holidays = CrontabHolidays.parse("1 JAN\n@e(-2)\n@easter(1) 2000-\n* * SAT-SUN\n-3 * SUN-TUE");
		for (String holiday : new String[] { "2024-01-01", "2024-03-29", "2024-04-01", "2024-04-02", "2024-06-01" })
			assertTrue(holidays.isHoliday(d(holiday)), holiday);
		assertFalse(holidays.isHoliday(d("2024-05-01")));
		assertFalse(holidays.isHoliday(d("2024-10-02")));
		// After Thursday 28 March, the days up to and including Tuesday 2 April are all holidays,
		// so one business day on is 3 April.
		assertEquals(d("2024-04-03"), holidays.asBusinessDays().addBusinessDays(d("2024-03-28"), 1));

		String text = holidays.toString();
		// The canonical form lists Easter rules first and writes @e as @easter(-2). Missing fields
		// are filled with *, "-3" becomes "1-3", and SUN-TUE becomes MON-TUE,SUN. Every line ends
		// with a newline.
		assertEquals("@easter(-2) *\n@easter(1) 2000-\n1 JAN * *\n* * SAT-SUN *\n1-3 * MON-TUE,SUN *\n", text);
		assertEquals(holidays, CrontabHolidays.parse(text));
	}

	@Test
	void crontabRules() throws ParseException {
		// Tabs and runs of spaces both separate fields, # starts a comment, and empty or
		// comment-only lines add no rule.
		CrontabHolidays h = CrontabHolidays.parse(new String[] {
				"1,15\tJAN-MAR,12 * 2024-2025  # lists, ranges, numbers and a comment", "", "# only a comment",
				"* * 0 -1999", "@e 2024", "@easter(-3) 2020-2022" });
		assertTrue(h.isHoliday(d("2024-02-15")));
		assertTrue(h.isHoliday(d("2025-12-01")));
		assertFalse(h.isHoliday(d("2024-04-15")));
		assertFalse(h.isHoliday(d("2026-01-01")));
		// Weekday 0 is Sunday, and the year field "-1999" is open toward the past.
		assertTrue(h.isHoliday(d("1999-12-26"))); // a Sunday (0) up to 1999
		assertFalse(h.isHoliday(d("2000-01-02")));
		assertTrue(h.isHoliday(d("2024-03-31"))); // Easter Sunday 2024
		assertFalse(h.isHoliday(d("2023-04-09"))); // Easter Sunday 2023, outside the year
		assertTrue(h.isHoliday(d("2021-04-01"))); // Easter 2021 is 4 April
		// Three days before Easter 2023 would match the rule, but 2023 is outside 2020-2022.
		assertFalse(h.isHoliday(d("2023-04-06")));
		assertEquals(d("1961-04-02"), EasterHoliday.getEasterDateInYear(1961));
		assertEquals(d("2038-04-25"), EasterHoliday.getEasterDateInYear(2038));

		// Out-of-range day and month, unknown month and weekday names, a reversed year range, a
		// non-numeric year, an unknown @ rule, two Easter offsets, a reversed year range on an
		// Easter rule, and a non-numeric offset. Each must raise ParseException, and the input
		// names the failing case.
		for (String bad : new String[] { "32 * * *", "* 13", "1 FOO", "* * XYZ", "* * * 2025-2020", "* * * 20x4", "@x",
				"@e(1,2)", "@e 2025-2020", "@e(x)" })
			assertThrows(ParseException.class, () -> CrontabHolidays.parse(bad), bad);
	}
}
