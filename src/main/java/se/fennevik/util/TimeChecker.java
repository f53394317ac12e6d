/*
 * Compares a timestamp with a current time. Each value's unit (seconds, milliseconds or
 * microseconds) is inferred from whether it falls within the years 2000 to 2100, and the timestamp
 * is converted to the current time's unit. check returns a sentence about a unit mismatch, a gap
 * over 10 seconds, or both, and an empty string when neither applies.
 */
package se.fennevik.util;

public class TimeChecker {

	/**
	 * Parallel arrays ordered from coarsest to finest; getResolution returns an index into both.
	 */
	private static final String[] resolutionStrings = new String[] { "seconds", "milliseconds", "microseconds" };
	private static final long[] resolutionUnitsPerSecond = new long[] { 1, 1_000, 1_000_000 };

	public static String check(long currentTime, long timestamp) {

		int currentTimeResolutionIndex;
		try {
			currentTimeResolutionIndex = getResolution(currentTime);
		}
		catch (IllegalArgumentException e) {
			// A currentTime whose unit cannot be inferred yields its message prefixed with ";
			// currentTime "; a bad timestamp yields the bare message.
			return "; currentTime " + e.getMessage();
		}

		int timestampResolutionIndex;
		try {
			timestampResolutionIndex = getResolution(timestamp);
		}
		catch (IllegalArgumentException e) {
			return e.getMessage();
		}

		// convert timestamp into same resolution as current time
		if (timestampResolutionIndex > currentTimeResolutionIndex) {
			// Example: a current time in milliseconds and a timestamp in microseconds give indexes
			// 1 and 2, so the timestamp is divided by 1_000_000 / 1_000 = 1000, dropping
			// sub-millisecond digits.
			timestamp /= resolutionUnitsPerSecond[timestampResolutionIndex] / resolutionUnitsPerSecond[currentTimeResolutionIndex];
		}
		else {
			timestamp *= resolutionUnitsPerSecond[currentTimeResolutionIndex] / resolutionUnitsPerSecond[timestampResolutionIndex];
		}

		String resolutionComment = "";

		if (timestampResolutionIndex != currentTimeResolutionIndex) {
			resolutionComment = "seems to be using " + resolutionStrings[timestampResolutionIndex] + " instead of " + resolutionStrings[currentTimeResolutionIndex] + ".";
		}

		String relativeComment;

		// The wording describes the timestamp: it is behind when smaller than the current time.
		if (currentTime > timestamp) {
			relativeComment = "behind";
		}
		else if (currentTime < timestamp) {
			relativeComment = "ahead";
		}
		else {
			relativeComment = "equal";
		}

		long diff = (currentTime - timestamp);
		long absDiff = Math.abs(diff);
		// Truncating division gives every component the sign of diff, and Math.abs below prints
		// only magnitudes. Example: 90_061 seconds gives 1 days 1 hours 1 minutes 1 seconds; zero
		// parts above seconds are omitted.
		long diffSeconds = diff / resolutionUnitsPerSecond[currentTimeResolutionIndex];

		long secondsDiff = diffSeconds % 60L;
		long minutesDiff = (diffSeconds / 60L) % 60L;
		long hoursDiff = (diffSeconds / 3600L) % 24L;
		long daysDiff = (diffSeconds / 86_400L) % 365L;
		long yearsDiff = diffSeconds / 31_536_000L;

		StringBuilder stringBuilder = new StringBuilder();
		String separator = "";

		if (yearsDiff != 0) {
			stringBuilder.append(separator).append(Math.abs(yearsDiff)).append(" years");
			separator = " ";
		}
		if (daysDiff != 0) {
			stringBuilder.append(separator).append(Math.abs(daysDiff)).append(" days");
			separator = " ";
		}
		if (hoursDiff != 0) {
			stringBuilder.append(separator).append(Math.abs(hoursDiff)).append(" hours");
			separator = " ";
		}
		if (minutesDiff != 0) {
			stringBuilder.append(separator).append(Math.abs(minutesDiff)).append(" minutes");
			separator = " ";
		}
		stringBuilder.append(separator).append(Math.abs(secondsDiff)).append(" seconds");

		if (currentTime == timestamp) {
			stringBuilder.setLength(0);
		}

		String diffComment = "";

		long allowedDiff = 10 * resolutionUnitsPerSecond[currentTimeResolutionIndex]; // 10s
		if (absDiff > allowedDiff) {
			diffComment = "is " + stringBuilder.toString() + " " + relativeComment + ".";
		}

		if (diffComment.length() != 0 && resolutionComment.length() != 0) {
			return resolutionComment + " It also " + diffComment;
		}
		else if (diffComment.length() != 0) {
			return diffComment;
		}
		else if (resolutionComment.length() != 0) {
			return resolutionComment;
		}
		else {
			return "";
		}
	}

	/**
	 * Returns the first index whose scaled range contains time. Everything below the seconds range
	 * throws. Around the other ranges, values down to halfway toward the previous resolution's
	 * lower bound, or up to halfway toward the next one's lower bound, throw as too low or too
	 * high.
	 */
	public static int getResolution(long time) {

		final long minYear = 2000L;
		final long maxYear = 2100L;
		// With 365-day years the seconds bounds are 946_080_000 and 4_099_680_000.
		final long year = 31_536_000L;
		// seconds since the 1970 epoch at the start of minYear and maxYear
		final long minSeconds = (minYear - 1970L) * year;
		final long maxSeconds = (maxYear - 1970L) * year;

		int resolutionIndex = 0;

		for (; resolutionIndex < resolutionUnitsPerSecond.length; resolutionIndex++) {

			long min = minSeconds * resolutionUnitsPerSecond[resolutionIndex];
			long max = maxSeconds * resolutionUnitsPerSecond[resolutionIndex];

			long nextMin = resolutionIndex < resolutionUnitsPerSecond.length - 1
					? minSeconds * resolutionUnitsPerSecond[resolutionIndex + 1] : Long.MAX_VALUE;
			long prevMax = resolutionIndex > 0
					? minSeconds * resolutionUnitsPerSecond[resolutionIndex - 1] : 0;

			long lower = prevMax > 0 ? min - (min - prevMax) / 2 : Long.MIN_VALUE;
			long upper = nextMin < Long.MAX_VALUE ? max + (nextMin - max) / 2 : Long.MAX_VALUE;

			if (time >= min && time <= max) {
				break;
			}
			else if (time < min && time >= lower) {
				throw new IllegalArgumentException(time + " is too low; it seems to refer to a time before year " + minYear + ", or the resolution is lower than " + resolutionStrings[resolutionIndex]);
			}
			else if (time > max && time <= upper) {
				throw new IllegalArgumentException(time + " is too high; it seems to refer to a time after year " + maxYear + ", or the resolution is higher than " + resolutionStrings[resolutionIndex]);
			}
		}

		return resolutionIndex;
	}
	
}
