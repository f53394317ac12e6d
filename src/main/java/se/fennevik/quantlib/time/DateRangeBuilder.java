/*
 * Accumulates a calendar filter as set bits in one long: day-of-week 1 to 7 at bits 0 to 6, day of
 * month 1 to 31 at bits 8 to 38, and month 1 to 12 at bits 40 to 51. A year range is kept as two
 * ints, where -1 means unset. Each setter validates its arguments, ORs in new bits without
 * clearing earlier ones, and returns this for chaining.
 */
package se.fennevik.quantlib.time;

class DateRangeBuilder {
	
	static final int DAY_OFFSET = 8;
	static final int MONTH_OFFSET = 40;
	static final int DAYOFWEEK_OFFSET = 0;

	private long rangeBitRepresentation = 0L;
	private int startYear, endYear;
	
	DateRangeBuilder() {
		startYear = -1;
		endYear = -1;
	}
	
	DateRangeBuilder(DateRangeBuilder dateRangeBuilder) {
		rangeBitRepresentation = dateRangeBuilder.getRangeBitRepresentation();
		startYear = dateRangeBuilder.getStartYear();
		endYear = dateRangeBuilder.getEndYear();
	}
	
	long getRangeBitRepresentation() {
		return rangeBitRepresentation;
	}
	
	long getYearBitRepresentation() {
		// Packs the start year into the high 32 bits and the end year into the low 32. Masking the
		// end year stops its sign extension from overwriting the start; with both still unset at
		// -1 the result is all ones.
		return ((long) startYear<<32) | (0xFFFFFFFFL & endYear);
	}
	
	DateRangeBuilder setMonth(int month) {
		checkValueBetween(month, 1, 12);
		rangeBitRepresentation = rangeBitRepresentation | ((long)1<<(MONTH_OFFSET+month-1));
		return this;
	}
	
	DateRangeBuilder setMonth(int startMonth, int endMonth) {
		checkMinMaxValues(startMonth, endMonth);
		checkValueBetween(startMonth, 1, 12);
		checkValueBetween(endMonth, 1, 12);
		// Shifting the 1-based months down by one makes bitRange set bits startMonth-1 through
		// endMonth-1. For example, months 3 to 5 set bits 2 to 4, which land on bits 42 to 44
		// after the shift.
		long monthRangeBitRepresentation = bitRange(startMonth-1, endMonth);
		rangeBitRepresentation = rangeBitRepresentation | (monthRangeBitRepresentation<<MONTH_OFFSET);
		return this;
	}
	
	DateRangeBuilder setDay(int day)  {
		checkValueBetween(day, 1, 31);
		rangeBitRepresentation = rangeBitRepresentation | ((long)1<<(DAY_OFFSET+day-1));
		return this;
	}
	
	DateRangeBuilder setDay(int startDay, int endDay) {
		checkMinMaxValues(startDay, endDay);
		checkValueBetween(startDay, 1, 31);
		checkValueBetween(endDay, 1, 31);
		long dayRangeBitRepresentation = bitRange(startDay-1, endDay);
		rangeBitRepresentation = rangeBitRepresentation | (dayRangeBitRepresentation<<DAY_OFFSET);
		return this;
	}
	
	DateRangeBuilder setDayOfWeek(int dayOfWeek) {
		checkValueBetween(dayOfWeek, 1, 7);
		rangeBitRepresentation = rangeBitRepresentation | ((long) 1<<(DAYOFWEEK_OFFSET+dayOfWeek-1));
		return this;
	}
	
	DateRangeBuilder setDayOfWeek(int startDayOfWeek, int endDayOfWeek) {
		checkMinMaxValues(startDayOfWeek, endDayOfWeek);
		checkValueBetween(startDayOfWeek, 1, 7);
		checkValueBetween(endDayOfWeek, 1, 7);
		long dayRangeBitRepresentation = bitRange(startDayOfWeek-1, endDayOfWeek);
		rangeBitRepresentation = rangeBitRepresentation | (dayRangeBitRepresentation<<DAYOFWEEK_OFFSET);
		return this;
	}
	
	DateRangeBuilder setYear(int year) {
		checkValueBetween(year, 0, Integer.MAX_VALUE);
		setYear(year, year);
		return this;
	}
	
	DateRangeBuilder setYear(int startYear, int endYear){
		checkMinMaxValues(startYear, endYear);
		checkValueBetween(startYear, 0, Integer.MAX_VALUE);
		checkValueBetween(endYear, 0, Integer.MAX_VALUE);
		this.startYear = startYear;
		this.endYear = endYear;
		return this;
	}
	
	private boolean checkValueBetween(int value, int min, int max) throws IllegalArgumentException {
		if(value < min)
			throw new IllegalArgumentException("Value is out of range: "+value+" < min:"+min);
		if(value > max)
			throw new IllegalArgumentException("Value is out of range: "+value+" > max:"+max);
		return true;
	}
	
	private boolean checkMinMaxValues(int min, int max) {
		if(min > max)
			throw new IllegalArgumentException("Min value cannot be larger than max value: "+min+" > "+max);
		return true;
	}

	private int getStartYear() {
		return startYear;
	}
	
	private int getEndYear() {
		return endYear;
	}
	
	private static long bitRange(int bitStart, int bitEnd) {
		int numBits = bitEnd - bitStart; // Number of bits
		// The literal -1 is an int, so the shift distance is taken modulo 32. For the 1 to 31 bits
		// that callers request, 64-numBits acts as 32-numBits and leaves numBits low ones, which
		// widen to a long; e.g. numBits 3 shifts by 29 and gives 0b111.
		long bitRepresentaion = -1 >>> (64 - numBits); // All ones
		bitRepresentaion = bitRepresentaion << bitStart;
		return bitRepresentaion;
	}
}
