/*
 * Tracks named counters that move from a start value toward an end value, and logs their progress.
 * get creates and registers a Monitor by name, or returns a shared dummy that is not registered.
 * Callers then increase, decrease or add to the Monitor. A Monitor leaves the shared map when
 * increase or decrease lands it on its end value, or when it is reset to an empty range. log
 * prints every registered Monitor and turns the line into a warning for those left unchanged past
 * a growing deadline.
 */
package se.fennevik.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressMonitor {

	private static final Logger log = LoggerFactory.getLogger(ProgressMonitor.class.getName());

	private static final long INITIAL_TIME_BEFORE_WARNING_LOG = 10_000L;
	private static final long MAX_TIME_BETWEEN_WARNING_LOGS = 1_800_000L;  // 30 minutes

	/**
	 * Registry shared by every Monitor of this instance; monitors delete their own entries through
	 * remove.
	 */
	private final Map<String, Monitor> monitorsByName = new HashMap<>();

	/** dummy that is accepted in progress.get("abc").increase(); but doesn't do anything */
	private final Monitor dummy = new Monitor("dummy").setSkipBoundaryCheck(true);

	public Monitor get(String name) {
		return get(name, true);
	}

	/**
	 * With create false, an unknown name yields the dummy, which is never put in the map and so
	 * never appears in log output.
	 */
	public Monitor get(String name, boolean create) {

		Monitor monitor = monitorsByName.get(name);
		if (monitor != null) {
			return monitor;
		}

		if (!create) {
			return dummy;
		}

		monitor = new Monitor(name);
		monitorsByName.put(name, monitor);

		return monitor;
	}

	public void remove(String name) {
		monitorsByName.remove(name);
	}

	public void log() {
		log(false);
	}

	public void log(boolean force) {

		long now = System.currentTimeMillis();

		// The begin and end markers are printed for an empty registry only when forced.
		if (force || !monitorsByName.isEmpty()) {
			log.debug(logPrefix() + "status: --- begin ---");

			for (Monitor monitor : monitorsByName.values()) {
				String logString = logPrefix() + "status: " + monitor.toString();
				log.info(logString);
				// Each deadline warns once, then updateWarningLimit moves it further from
				// lastModified, so a stalled monitor warns about 10 s, 20 s and 40 s after its
				// last change, and so on.
				if (monitor.isWarningLimitReached(now)) {
					log.warn(logString);
					monitor.updateWarningLimit();
				}
			}

			log.debug(logPrefix() + "status: --- end ---");
		}
	}

	private String logPrefix() {
		return "Progress monitor: ";
	}

	/**
	 * Non-static so it can reach the enclosing registry through remove and use logPrefix.
	 */
	public class Monitor {

		private final String name;
		private int startValue;
		private int endValue;
		private int value;
		private long lastModified;
		private long timeUntilWarningLog;
		private boolean skipBoundaryCheck;

		public Monitor(String name) {
			this.name = name;
			touch();
		}

		public Monitor setSkipBoundaryCheck(boolean skipBoundaryCheck) {
			this.skipBoundaryCheck = skipBoundaryCheck;
			return this;
		}

		/**
		 * Every change resets the backoff to 10 s, so warnings measure only the time since the
		 * latest change.
		 */
		private void touch() {
			lastModified = System.currentTimeMillis();
			timeUntilWarningLog = INITIAL_TIME_BEFORE_WARNING_LOG;
		}

		public long getTimeSinceLastModified() {
			return System.currentTimeMillis() - lastModified;
		}

		public boolean isWarningLimitReached(long now) {
			return now > lastModified + timeUntilWarningLog;
		}

		/**
		 * From 10_000, eight doublings reach 2_560_000, the first value at or above 1_800_000;
		 * after that it becomes 4_360_000, then 6_160_000.
		 */
		public void updateWarningLimit() {
			// doubles the interval until it reaches 30m, then grows linearly by 30m
			if (timeUntilWarningLog >= MAX_TIME_BETWEEN_WARNING_LOGS) {
				timeUntilWarningLog += MAX_TIME_BETWEEN_WARNING_LOGS;
			}
			else {
				timeUntilWarningLog *= 2L;
			}
		}

		public void decrease() {
			value--;
			touch();
			check(false);
			if (value == endValue) {
				done();
			}
		}

		/**
		 * done runs only when value lands exactly on endValue, and it then removes this monitor
		 * from the registry.
		 */
		public void increase() {
			value++;
			touch();
			check(true);
			if (value == endValue) {
				done();
			}
		}

		/**
		 * Equality tests make each boundary warning fire once, at the step that crosses it; new
		 * Exception() only carries the caller's stack into the log. Example: start 5, end 0, value
		 * 5, then increase gives 6 = max + 1 and warns, while a further increase to 7 stays
		 * silent.
		 */
		public void check(boolean increase) {

			if (skipBoundaryCheck) {
				return;
			}

			int min = Math.min(startValue, endValue);
			int max = Math.max(startValue, endValue);

			if (increase) {
				if (value == max + 1) {
					log.warn(logPrefix() + "increase: outside max boundary (" + max + "): " + toString(), new Exception());
				}
				else if (value == min) {
					log.warn(logPrefix() + "increase: inside min boundary (" + min + "): " + toString(), new Exception());
				}
			}
			else {
				if (value == min - 1) {
					log.warn(logPrefix() + "decrease: outside min boundary (" + min + "): " + toString(), new Exception());
				}
				else if (value == max) {
					log.warn(logPrefix() + "decrease: inside max boundary (" + max + "): " + toString(), new Exception());
				}
			}
		}

		public boolean isActive() {
			return value != endValue;
		}

		public boolean isOutside() {
			int min = Math.min(startValue, endValue);
			int max = Math.max(startValue, endValue);
			return value < min || value > max;
		}

		/**
		 * Widens the range on the side progress moves away from. Descending start 10, end 0, value
		 * 7: add(3) gives start 13 and value 10, so remaining grows from 7 to 10 while completed
		 * stays 3. For ascending or static ranges only endValue moves, so a static 0..0 becomes
		 * ascending 0..1.
		 */
		public void add(int increment) {

			if (increment < 0) {
				throw new IllegalArgumentException("invalid negative increment");
			}

			if (isDescending()) {
				startValue += increment;
				value += increment;
			}
			else { // ascending or static
				endValue += increment;
			}

			touch();
		}

		public void add() {
			add(1);
		}

		public void reset(int startValue, int endValue) {

			// An empty range deregisters the monitor and leaves its fields as they were.
			if (startValue == endValue) {
				remove(name);
				return;
			}

			this.startValue = startValue;
			this.endValue = endValue;
			this.value = startValue;

			touch();

			log.info(logPrefix() + "reset: " + this);
		}

		public void done() {
			log.info(logPrefix() + "done: " + this);
			// Removal goes by name, so it drops whatever monitor the registry holds under that
			// name.
			remove(name);
		}

		public boolean isDescending() {
			return startValue > endValue;
		}

		public boolean isAscending() {
			return startValue < endValue;
		}

		@Override
		public String toString() {

			int total = Math.abs(startValue - endValue);
			// Outside the range, completed and remaining report 0. Example: start 10, end 0, value
			// 4 gives total 10, completed 6, remaining 4, 60%; a 0..0 range skips the division and
			// shows 0%.
			int completed = !isOutside() ? Math.abs(value - startValue) : 0;
			int remaining = !isOutside() ? Math.abs(endValue - value) : 0;

			double completion = (total != 0 ? (double) completed / (double) total : 0);
			long completionPercent = Math.round(completion * 100D);

			StringBuilder sb = new StringBuilder();

			sb.append("Monitor[");
			sb.append("name=").append(name).append(" (").append(isAscending() ? "ascending" : (isDescending() ? "descending" : "static")).append(")");
			sb.append(", startValue=").append(startValue);
			sb.append(", endValue=").append(endValue);
			sb.append(", value=").append(value);
			sb.append(", completed=").append(completed).append("/").append( total).append(" (").append(completionPercent).append("%)");
			sb.append(", remaining=").append(remaining).append("/").append(total);
			sb.append(", lastModified=").append(lastModified).append(" (").append(TimeUtils.timeAgo(getTimeSinceLastModified(), -1, true)).append(")");
			sb.append("]");

			return sb.toString();
		}
	}

}
