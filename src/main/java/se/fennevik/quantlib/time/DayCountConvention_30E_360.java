/*
 * Applies 30E/360 by overriding the base's adjustment hooks so that a day 31 on either date
 * becomes 30 before the 30/360 formula runs; e.g. 31 Jan to 31 Mar counts 60 days.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;

public class DayCountConvention_30E_360 extends DayCountConvention_30_360 {
	
	@Override
	protected LocalDate adjustStart(LocalDate start, LocalDate end, Context context) { return adjust31To30(start); }

	@Override
	protected LocalDate adjustEnd(LocalDate start, LocalDate end, Context context) { return adjust31To30(end); }

	private LocalDate adjust31To30(LocalDate date) {
		return date.getDayOfMonth() == 31 ? date.withDayOfMonth(30) : date;
	}

}
