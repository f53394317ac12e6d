package se.fennevik.cf.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date formatting helpers.
 */
public final class DateUtil {

	private static final DateTimeFormatter COMPACT_US = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss.SSSSSS");

	/**
	 * Formats a time in microseconds since the epoch in the local time zone, e.g.
	 * "20240115 09:30:00.123456".
	 */
	public static String toCompactString_us(long timeUs) {
		Instant t = Instant.ofEpochSecond(Math.floorDiv(timeUs, 1000000L), Math.floorMod(timeUs, 1000000L) * 1000L);
		return COMPACT_US.format(t.atZone(ZoneId.systemDefault()));
	}

	private DateUtil() {
	}
}
