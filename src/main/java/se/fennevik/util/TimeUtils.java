/*
 * Formatting helpers for durations and microsecond timestamps: a compact duration with at most two
 * digits and a unit, an "ago" breakdown into calendar-like units, and a date string that keeps
 * microsecond precision.
 */
package se.fennevik.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class TimeUtils {

	/**
	 * Print nanoseconds in two digit format, including unit; using exactly at most two digits for the value
	 * Examples: "59 ns", "16 us", "4.8 ms", "1.2 s", "12 s"
	 */
	public static String nsTwoDigitString(long ns) {

		// count indexes the unit and scale holds nanoseconds per unit. The unit steps up while the
		// value would reach three digits and stops at seconds, so large values print more digits.
		long count = 0;
		long scale = 1L;

		while (count <= 3) {

			if (ns >= 100 * scale && count < 3) {
				count++;
				scale *= 1000;
				continue;
			}

			long integerPart = ns / scale;
			long decimalPart = ns - (integerPart * scale);

			// Example: 4_800_000 ns ends at ms with integer 4 and remainder 800_000, cut to 8 for
			// "4.8 ms"; 150 ns ends at us with integer 0, giving "0.15 us". At the ns scale the
			// decimal is forced to 0, so 5 ns prints "5.0 ns".
			if (integerPart < 10 && scale >= 100) {
				if (integerPart >= 1) {
					decimalPart /= scale / 10;
				}
				else if (decimalPart < 10 * scale) {
					decimalPart /= scale / 100;
				}
				else if (decimalPart < 100 * scale) {
					decimalPart /= scale;
				}
			}
			else {
				decimalPart = 0;
			}

			String[] units = new String[] { "ns", "us", "ms", "s" };

			final StringBuilder sb = new StringBuilder();

			sb.append(integerPart);
			if (integerPart < 10) {
				sb.append('.').append(decimalPart);
			}
			sb.append(' ').append(units[(int) count]);

			return sb.toString();
		}

		return "[illegal value " + ns + "]";
	}

	public static String timeAgo(final long msDiff, int maxLevels, boolean includeMs) {

		// Months are 30 days and years 365 days. Each unit is subtracted before the next, so
		// 90_061_000 ms gives "1 day, 1 hour, 1 minute, 1 second ago".
		long[] divs = { 31_536_000_000L, 2_592_000_000L, 604_800_000L, 86_400_000L, 3_600_000L, 60_000L, 1_000L, 1L };
		long[] mods = { 0, 0, 52, 7, 24, 60, 60, 1_000 };
		String[][] strings = { { "year", "years" }, { "month", "months" }, { "week", "weeks" }, { "day", "days" },
				{ "hour", "hours" }, { "minute", "minutes" }, { "second", "seconds" }, { "ms", "ms" } };

		if (msDiff == 0L) {
			return (includeMs ? "0 ms ago / " : "") + "just now";
		}

		long[] vals = new long[divs.length];

		long msDiffTmp = msDiff;

		for (int i = 0; i < divs.length && msDiffTmp != 0; i++) {

			if (msDiffTmp >= divs[i]) {

				vals[i] = msDiffTmp / divs[i];
				msDiffTmp -= vals[i] * divs[i];

				if (mods[i] != 0) {
					vals[i] = vals[i] % mods[i];
				}
			}
		}

		final StringBuilder sb = new StringBuilder();
		int level = 0;

		if (includeMs) {
			sb.append(msDiff).append(" ms ago / ");
		}

		for (int i = 0; i < strings.length; i++) {
			if (vals[i] != 0) {
				level++;
				// maxLevels counts only nonzero units, and -1 means no limit.
				if (maxLevels != -1 && level > maxLevels) {
					break;
				}
				if (level > 1) {
					sb.append(", ");
				}
				sb.append(vals[i]).append(" ").append(strings[i][vals[i] <= 1 ? 0 : 1]);
			}
		}

		sb.append(" ago");

		return sb.toString();
	}

	public static boolean isMicrosecondsTimestamp(long timestamp) {
		return timestamp == 0 || (timestamp > 100000000000000L && timestamp < 10000000000000000L);
	}

	public static String timestampUsToDateString(long timestamp) {

		if (!isMicrosecondsTimestamp(timestamp) || timestamp == 0) {
			throw new IllegalArgumentException("Expected microseconds. timestamp=" + timestamp);
		}

		String timestampString = Objects.toString(timestamp);

		// The last six digits are the fraction of a second. The rest goes through Date in
		// milliseconds and is formatted in the JVM's default time zone.
		String microseconds = timestampString.substring(timestampString.length() - 6);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder string = new StringBuilder(dateFormat.format(new Date(timestamp / 1000)));
		string.append(".").append(microseconds);

		return string.toString();
	}

}
