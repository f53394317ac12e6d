package se.fennevik.cf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.util.TimeUtils;

/**
 * Measures elapsed time and logs it at trace level. Times are read with {@link #readTime()}, in
 * nanoseconds.
 */
public class Timer {

	private static final Logger log = LoggerFactory.getLogger(Timer.class.getName());

	private final long start;
	private long end;

	/**
	 * Starts a timer now.
	 */
	public Timer() {
		start = readTime();
	}

	/**
	 * The current time in nanoseconds, only meaningful as a difference to another reading.
	 */
	public static long readTime() {
		return System.nanoTime();
	}

	/**
	 * Logs the time from start to now.
	 */
	public static void logElapsed(String what, long start) {
		logElapsed(what, start, readTime());
	}

	/**
	 * Logs the time from start to end, e.g. "Send message: 4.8 ms".
	 */
	public static void logElapsed(String what, long start, long end) {
		if (log.isTraceEnabled())
			log.trace(what + ": " + TimeUtils.nsTwoDigitString(end - start));
	}

	/**
	 * Stops the timer; a later stop moves the end.
	 *
	 * @return this timer
	 */
	public Timer stop() {
		end = readTime();
		return this;
	}

	/**
	 * Logs the time from start to stop.
	 */
	public void logElapsed(String what) {
		logElapsed(what, start, end);
	}
}
