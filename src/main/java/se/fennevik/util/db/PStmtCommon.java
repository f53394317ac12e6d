/*
 * Collects execution statistics per SQL text, shared by every caller that asks for the same text.
 * getInstance returns the single object for a text from a static map, creating it on first use and
 * counting one more instance. Callers report each run through updateStats and release with
 * decrInstances. logStatsCsv and resetStatsAll work on all entries under the same class lock as
 * getInstance, and entries are never removed from the map.
 */
package se.fennevik.util.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.util.StringUtil;
import se.fennevik.util.TimeUtils;
import se.fennevik.util.logging.LevelLogger;

public class PStmtCommon {

	private static final Logger log = LoggerFactory.getLogger(PStmtCommon.class.getName());

	/**
	 * Keyed by the exact short text and guarded by the class lock of the synchronized static
	 * methods.
	 */
	private static final Map<String, PStmtCommon> COMMONS_BY_SHORT_TEXT = new HashMap<String, PStmtCommon>();

	private static final String CSV_HEADER = "instances,instancesAcc,lastExecuted,executionTimeAcc,executionCount,executionTimeLast,opText,shortTextLength,shortText";

	private final String shortText;
	private final int shortTextLength;
	private final String opText;
	/**
	 * instances rises with getInstance and falls with decrInstances; instancesAcc only ever rises.
	 * resetStats leaves both untouched.
	 */
	private final AtomicInteger instances = new AtomicInteger(0);
	private final AtomicInteger instancesAcc = new AtomicInteger(0);
	private final AtomicLong executionCount = new AtomicLong(0);
	private final AtomicLong executionTimeAcc = new AtomicLong(0);
	/**
	 * 0 stands for never executed. toString subtracts this value from System.nanoTime() to show
	 * how long ago the last run was.
	 */
	private volatile long lastExecuted;
	private volatile long lastExecutionTime;

	public static synchronized PStmtCommon getInstance(String shortText) {
		PStmtCommon common = COMMONS_BY_SHORT_TEXT.get(shortText);
		if (common == null) {
			common = new PStmtCommon(shortText);
			COMMONS_BY_SHORT_TEXT.put(shortText, common);
		}
		common.incrInstances();
		return common;
	}

	private PStmtCommon(String shortText) {
		this.shortText = shortText;
		this.shortTextLength = this.shortText.length();
		this.opText = generateOpText(shortText);
	}

	/**
	 * Processes the short text to generate the opText, which is usually a single
	 * word that describes this statement by the operation it performs on the
	 * database.
	 * 
	 * @param shortText
	 *                  text of the SQL.
	 * @return the op text.
	 */
	private static String generateOpText(String shortText) {
		// The op text is everything before the first space, e.g. "UPDATE t SET x=1" gives
		// "UPDATE"; text without a space is used whole.
		int index = shortText.indexOf(' ');
		if (index == -1) {
			return shortText;
		}
		return shortText.substring(0, index);
	}

	@Override
	public String toString() {
		long diff = System.nanoTime() - lastExecuted;
		return "instances=" + instances.get()
				+ ", instancesAcc=" + instancesAcc.get()
				+ ", lastExecuted=" + (lastExecuted == 0 ? "never" : TimeUtils.nsTwoDigitString(diff) + " ago")
				+ ", executionTimeAcc=" + TimeUtils.nsTwoDigitString(executionTimeAcc.get())
				+ ", executionCount=" + executionCount.get()
				+ ", lastExecutionTime=" + TimeUtils.nsTwoDigitString(lastExecutionTime)
				+ ", opText=" + opText
				+ ", shortTextLength=" + shortTextLength
				+ ", shortText=" + shortText;
	}

	public String toCsv() {
		return "" + instances.get()
				+ "," + instancesAcc.get()
				+ "," + lastExecuted
				+ "," + executionTimeAcc.get()
				+ "," + executionCount.get()
				+ "," + lastExecutionTime
				+ "," + opText
				+ "," + shortTextLength
				+ "," + StringUtil.toCsv(shortText, true);
	}

	/**
	 * Instance counters are kept. lastExecuted becomes 0, so toString shows never again.
	 */
	public void resetStats() {
		lastExecuted = 0;
		executionCount.set(0);
		executionTimeAcc.set(0);
		lastExecutionTime = 0;
	}

	public void incrInstances() {
		instances.incrementAndGet();
		instancesAcc.incrementAndGet();
	}

	public void decrInstances() {
		instances.decrementAndGet();
	}

	/**
	 * t0 becomes lastExecuted, executionTime is added to the running total, and the count goes up
	 * by one.
	 */
	public void updateStats(long t0, long executionTime) {
		lastExecuted = t0;
		lastExecutionTime = executionTime;
		executionTimeAcc.addAndGet(executionTime);
		executionCount.incrementAndGet();
	}

	public static void logStatsCsv() {
		logStatsCsv(LevelLogger.Level.INFO);
	}

	/**
	 * Logs statistics in a CSV format.
	 */
	public synchronized static void logStatsCsv(LevelLogger.Level level) {
		// Copying the values under the lock lets sorting and logging work on a snapshot.
		List<PStmtCommon> commonsList = new ArrayList<>(COMMONS_BY_SHORT_TEXT.values());
		Collections.sort(commonsList, PStmtCommon::compare);
		LevelLogger.log(log, level, "PStmt stats: " + commonsList.size() + " sql statements...");
		LevelLogger.log(log, level, "PStmt stats csv: " + CSV_HEADER);
		for (PStmtCommon common : commonsList) {
			LevelLogger.log(log, level, "PStmt stats csv: " + common.toCsv());
		}
	}

	/**
	 * Sorts in descending order: largest accumulated time first, then most executions, then
	 * longest last run, then opText in reverse order, then longer short text. It returns 0 only
	 * when all five tie. E.g. totals 5 and 9 give diff -4 and return 1, so the entry with 9 comes
	 * first.
	 */
	private static int compare(PStmtCommon o1, PStmtCommon o2) {
		long diff = o1.executionTimeAcc.get() - o2.executionTimeAcc.get();
		if (diff < 0) {
			return 1;
		} else if (diff > 0) {
			return -1;
		}
		diff = o1.executionCount.get() - o2.executionCount.get();
		if (diff < 0) {
			return 1;
		} else if (diff > 0) {
			return -1;
		}
		diff = o1.lastExecutionTime - o2.lastExecutionTime;
		if (diff < 0) {
			return 1;
		} else if (diff > 0) {
			return -1;
		}
		diff = o1.opText.compareTo(o2.opText);
		if (diff < 0) {
			return 1;
		} else if (diff > 0) {
			return -1;
		}
		diff = o1.shortText.length() - o2.shortText.length();
		if (diff < 0) {
			return 1;
		} else if (diff > 0) {
			return -1;
		}
		return 0;
	}

	public static synchronized void resetStatsAll() {
		log.info("PStmt reset stats: " + COMMONS_BY_SHORT_TEXT.size() + " sql statement stats...");
		for (PStmtCommon common : COMMONS_BY_SHORT_TEXT.values()) {
			common.resetStats();
		}
	}

}
