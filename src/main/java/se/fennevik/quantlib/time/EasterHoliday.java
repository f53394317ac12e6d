/*
 * Matches dates that fall offset days after Easter Sunday, optionally limited to a year range
 * where -1 leaves that end open. A one-entry cache, shared by every instance under the class lock,
 * stores the last shifted date and its result. getEasterDateInYear computes the Gregorian Easter
 * Sunday with integer arithmetic.
 */
package se.fennevik.quantlib.time;

import java.time.LocalDate;

class EasterHoliday implements Holiday {
	
	/**
	 * Keyed on the date after the offset is removed, so the cached answer holds for any instance
	 * regardless of its offset.
	 */
	static LocalDate lastCheckedDate = null;
	static boolean lastCheckedDate_isHoliday = false;
	
	private final int offset;
	private final int startYear;
	private final int endYear;
	
	public EasterHoliday(int offset, int startYear, int endYear) {
		this.offset = offset;
		this.startYear = startYear;
		this.endYear = endYear;
	}

	@Override
	public boolean isHoliday(LocalDate date) {
		if ((date.getYear() < startYear && startYear != -1) || (date.getYear() > endYear && endYear != -1)) {
			return false;
		}
		// Subtracting the offset turns the question into whether checkDate is Easter itself; e.g.
		// with offset 1, 1 Apr 2024 becomes 31 Mar 2024, which is Easter.
		LocalDate checkDate = date.minusDays(offset);
		
		synchronized (EasterHoliday.class) {
			if (lastCheckedDate != null && checkDate.equals(lastCheckedDate)) {
				return lastCheckedDate_isHoliday;
			}
			
			lastCheckedDate = checkDate;
			boolean isEaster = getEasterDateInYear(checkDate.getYear()).equals(checkDate);
			lastCheckedDate_isHoliday = isEaster;
			return isEaster;
		}
	}
	
	@Override
	public String toString() {
		String ruleString = offset == 0 ? "@easter" : "@easter(" + offset + ")";
		
		if (startYear == -1 && endYear == -1) {
			return ruleString + " *";
		}
		
		// For example, offset 1 with start 2000 and no end renders as "@easter(1) 2000-".
		return ruleString + " " + (startYear == -1 ? "" : startYear) + "-" + (endYear == -1 ? "" : endYear);
	}
	
	@Override
	public boolean equals(Object object) {
		if (object.getClass() != getClass()) {
			return false;
		}
		
		EasterHoliday easterHolidayObject = (EasterHoliday) object;
		
		if (easterHolidayObject.endYear != endYear) return false;
		if (easterHolidayObject.startYear != startYear) return false;
		if (easterHolidayObject.offset != offset) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal rules hash alike.
		return 31 * (31 * offset + startYear) + endYear;
	}
	
	public static LocalDate getEasterDateInYear(int year) {
		// All arithmetic is integer arithmetic, remainders are truncated
		int C = year/100;
		int N = year - 19 * (year/19);
		int K = (C - 17)/25;
		int I = C - (C >> 2) - (C - K)/3 + 19*N + 15;
		I = I % 30;
		I = I - (I/28) * (1 - (I/28)*(29/(I + 1))*((21 - N)/11));
		int J = year + (year >> 2) + I + 2 - C + (C >> 2);
		J = J % 7;
		int L = I - J;
		int month = 3 + (L + 40)/44;
		int day = L + 28 - 31*(month >> 2);
		
		// For 2024 this yields I 4, J 1, L 3, month 3 and day 31, which is 31 March.
		return LocalDate.of(year, month, day);
	}
}
