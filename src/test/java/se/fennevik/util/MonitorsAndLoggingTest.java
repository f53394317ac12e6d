/*
 * Tests the timing, progress and sampling monitors and the logging helpers. The logging tests
 * attach a Captured handler to the java.util.logging logger that an slf4j logger of the same name
 * reaches, call the helper, and read the captured records. The handler is removed in finally so
 * that later tests see no extra handler. The timer test also swaps System.out to capture its demo
 * main, and the connection test builds a real loopback connection to get concrete addresses.
 */
package se.fennevik.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.util.logging.LevelLogger;
import se.fennevik.util.logging.OneLineFormatter;

class MonitorsAndLoggingTest {

	/** Collects what reaches the java.util.logging logger behind an slf4j logger of this name. */
	private static class Captured extends Handler {
		/**
		 * Records are kept in publish order. last() reads the newest message and fails on an empty
		 * list.
		 */
		final List<LogRecord> records = new ArrayList<>();
		final java.util.logging.Logger julLogger;

		Captured(String name) {
			// The handler attaches on construction, so records count from this point; close
			// detaches it.
			julLogger = java.util.logging.Logger.getLogger(name);
			julLogger.addHandler(this);
		}

		@Override
		public void publish(LogRecord record) {
			records.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			julLogger.removeHandler(this);
		}

		String last() {
			return records.get(records.size() - 1).getMessage();
		}
	}

	/**
	 * Public and static so that ResourceBundle lookup can create it by class name. It holds only a
	 * "version" key.
	 */
	public static class VersionBundle extends ListResourceBundle {
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "version", "1.2" } };
		}
	}

	@Test
	void hierarchicalTimer() throws InterruptedException {
		HierarchicalTimer ht = new HierarchicalTimer("top");
		ht.enter("a");
		ht.start("x");
		Thread.sleep(5);
		ht.stop("x");
		// x is started again with an extra argument, and the timer below reports a count of 2 for
		// it.
		ht.start("x", "second");
		ht.enter("b");
		ht.enter("a"); // re-entering a level leaves the levels under it
		// levelList keeps every level entered, while levelNestingList is the current path.
		assertTrue(ht.toString().startsWith("HierarchicalTimer[levelList=top, a, b, levelNestingList=top, a]"));
		// Exiting the outermost level empties the nesting list.
		ht.exit("top");
		assertTrue(ht.toString().contains("levelNestingList=]"));
		assertTrue(ht.toString().contains("Timer[id=x, count=2, total="));
		assertTrue(ht.getTotalTime() >= ht.getTotalTime("a"));
		// a is timed for at least the 5 ms sleep, an unknown level reports 0, and reset clears the
		// total.
		assertTrue(ht.getTotalTime("a") >= 5_000_000L);
		assertEquals(0, ht.getTotalTime("none"));
		ht.reset();
		assertEquals(0, ht.getTotalTime());

		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// main prints to System.out, so its output goes to a buffer and the original stream is
		// restored in finally.
		System.setOut(new PrintStream(bytes, true));
		try {
			HierarchicalTimer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertTrue(printed.startsWith("hello world!"));
		assertTrue(printed.contains("loop 2:Timer[id=2-1, count=100, total="));
		assertTrue(printed.contains("*** ht=HierarchicalTimer[levelList=foo, loop 1, loop 2, levelNestingList=]"));
	}

	@Test
	void progressMonitor() {
		ProgressMonitor progress = new ProgressMonitor();
		ProgressMonitor.Monitor load = progress.get("load");
		// Ascending from 0 to 3, one increase gives 1/3, shown as 33% because the percentage is
		// truncated.
		load.reset(0, 3);
		load.increase();
		assertTrue(load.toString().contains("(ascending), startValue=0, endValue=3, value=1, completed=1/3 (33%), remaining=2/3"));
		// add() raises the end to 4, so two more increases reach 3 and the monitor stays active.
		load.add();
		load.increase();
		load.increase();
		assertTrue(load.isActive());
		// While the monitor is active, a non-creating get returns the same object. After removal
		// it returns a different one.
		assertSame(load, progress.get("load", false));
		load.increase(); // reaches the end value: done, removed
		assertFalse(load.isActive());
		assertNotSame(load, progress.get("load", false));
		progress.get("absent", false).increase(); // the dummy accepts calls

		ProgressMonitor.Monitor down = progress.get("down");
		// Descending from 5 to 0, one decrease gives 4. add(2) then raises the start to 7 and the
		// value to 6, so 1 of 7 is done, 14% after truncation. Negative amounts throw.
		down.reset(5, 0);
		down.decrease();
		down.add(2);
		assertTrue(down.toString().contains("(descending), startValue=7, endValue=0, value=6, completed=1/7 (14%)"));
		assertThrows(IllegalArgumentException.class, () -> down.add(-1));
		down.reset(2, 2); // an empty range removes the monitor
		assertNotSame(down, progress.get("down", false));

		ProgressMonitor.Monitor stalled = progress.get("stalled");
		// A fresh monitor warns once 10 s have passed since creation. After updateWarningLimit the
		// limit lies between now + 10_001 and now + 20_001 ms.
		long now = System.currentTimeMillis();
		assertFalse(stalled.isWarningLimitReached(now));
		assertTrue(stalled.isWarningLimitReached(now + 10_001));
		stalled.updateWarningLimit();
		assertFalse(stalled.isWarningLimitReached(now + 10_001));
		assertTrue(stalled.isWarningLimitReached(now + 20_001));

		// Only the untouched monitor is still active, so log() writes a single line, and its
		// status reads as static.
		Captured log = new Captured(ProgressMonitor.class.getName());
		try {
			progress.log();
			assertEquals(1, log.records.size());
			assertTrue(log.last().startsWith("Progress monitor: status: Monitor[name=stalled (static)"));
		} finally {
			log.close();
		}
	}

	@Test
	void sampleMonitors() {
		// The subclass feeds fixed samples: each one adds 1 to count and 250 µs to time, so one
		// update gives diffs of 1 and 250.
		SampleMonitor counting = new SampleMonitor() {
			@Override
			protected void sampleMicroSeconds() {
				count += 1;
				time += 250;
			}
		};
		counting.update();
		assertEquals(1, counting.getCountDiff());
		assertEquals(250, counting.getTimeDiff());
		assertEquals("0.25 ms", counting.getTimeDiffAsTwoDigitString());
		// Trace: at 1_000 it samples (count 2). 1_099 is only 99 ms later and is skipped. 1_100 is
		// 100 ms later and samples again (count 3).
		counting.updateOncePer100Ms(1_000);
		counting.updateOncePer100Ms(1_099);
		counting.updateOncePer100Ms(1_100);
		assertEquals(3, counting.count);

		GCMonitor gc = new GCMonitor();
		gc.update();
		// The test relies on System.gc() running at least one collection between the two updates.
		System.gc();
		gc.update();
		assertTrue(gc.getCountDiff() >= 1);
		assertTrue(gc.getTimeDiff() >= 0);
	}

	@Test
	void levelLoggerAndOneLineFormatter() {
		Logger logger = LoggerFactory.getLogger("test.levellogger");
		Captured log = new Captured("test.levellogger");
		try {
			// WARN maps to the java.util.logging WARNING level, and {} is replaced by the
			// argument. DEBUG stays below the default INFO threshold, so only one record arrives.
			LevelLogger.log(logger, LevelLogger.Level.WARN, "a {} c", "b");
			LevelLogger.log(logger, LevelLogger.Level.DEBUG, "hidden");
			assertEquals(1, log.records.size());
			assertEquals(Level.WARNING, log.records.get(0).getLevel());
			assertEquals("a b c", log.last());
			assertTrue(LevelLogger.isLoggable(logger, LevelLogger.Level.INFO));
			assertFalse(LevelLogger.isLoggable(logger, LevelLogger.Level.DEBUG));
		} finally {
			log.close();
		}

		LogRecord record = new LogRecord(Level.WARNING, "hi");
		record.setLoggerName("lg");
		record.setSourceClassName("C");
		record.setSourceMethodName("m");
		record.setInstant(Instant.parse("2024-06-15T12:00:00Z"));
		// Tokens: %t is the time in the given date pattern, %L the level, %l the logger name, %M
		// the message, %c the class, %m the method, and %% a literal percent. Each record ends
		// with "\n".
		assertEquals("2024 WARNING [lg] hi 100% C.m\n", new OneLineFormatter("%t %L [%l] %M 100%% %c.%m", "yyyy", Locale.US).format(record));
		record.setLoggerName(null);
		record.setThrown(new IllegalStateException("boom"));
		// Only the year and month of the default date are checked, so the assertion holds in any
		// zone. The thrown exception follows the message line.
		String formatted = new OneLineFormatter().format(record);
		assertTrue(formatted.startsWith("2024-06-"));
		assertTrue(formatted.contains("  WARNING: hi\njava.lang.IllegalStateException: boom\n"));
		// Parameters fill the {0}-style placeholders in the message.
		LogRecord withParameters = new LogRecord(Level.INFO, "order {0} of {1}");
		withParameters.setParameters(new Object[] { "A1", 5 });
		assertEquals("order A1 of 5\n", new OneLineFormatter("%M", "yyyy", Locale.US).format(withParameters));
	}

	@Test
	void connectionInfoLogger() throws Exception {
		Logger logger = LoggerFactory.getLogger("test.connectioninfo");
		Captured log = new Captured("test.connectioninfo");
		// Binding port 0 picks a free loopback port, and try-with-resources closes all four
		// channels.
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel client = SocketChannel.open(server.getLocalAddress());
				SocketChannel accepted = server.accept();
				SocketChannel unconnected = SocketChannel.open()) {
			int serverPort = ((InetSocketAddress) server.getLocalAddress()).getPort();
			int clientPort = ((InetSocketAddress) client.getLocalAddress()).getPort();
			String serverEnd = "/127.0.0.1:" + serverPort, clientEnd = "/127.0.0.1:" + clientPort;

			// With both flags the text is local->remote, and with the first flag false it is only
			// the remote end. An unconnected channel gives question marks, and null gives zeros.
			assertEquals(clientEnd + "->" + serverEnd, ConnectionInfoLogger.getHostPortStringFromSocketChannel(client, true, true));
			assertEquals(serverEnd, ConnectionInfoLogger.getHostPortStringFromSocketChannel(client, false, true));
			assertEquals("?.?.?.?:?->?.?.?.?:?", ConnectionInfoLogger.getHostPortStringFromSocketChannel(unconnected, true, true));
			assertEquals("0.0.0.0:0->0.0.0.0:0", ConnectionInfoLogger.getHostPortStringFromSocketChannel(null, true, true));

			// For the accepted channel, the local end is the server port and the remote end is the
			// client.
			ConnectionInfoLogger.logAccepted(logger, "P: ", accepted);
			assertEquals("P: Accepted connection on " + serverEnd + " from " + clientEnd, log.last());
			ConnectionInfoLogger.logConnected(logger, "P: ", client);
			assertEquals("P: Connected to " + serverEnd + " from " + clientEnd, log.last());
			ConnectionInfoLogger.logConnecting(logger, "P: ", server.getLocalAddress());
			assertEquals("P: Connecting to " + serverEnd + "...", log.last());
			// A null prefix or a null channel is refused.
			assertThrows(IllegalArgumentException.class, () -> ConnectionInfoLogger.logConnected(logger, null, client));
			assertThrows(IllegalArgumentException.class, () -> ConnectionInfoLogger.logConnected(logger, "P: ", null));
		} finally {
			log.close();
		}
	}

	@Test
	void versionLogger() {
		Logger logger = LoggerFactory.getLogger("test.version");
		Captured log = new Captured("test.version");
		try {
			VersionLogger.logVersion(logger, "Prod", "1.2");
			assertEquals("Initialising Prod version '1.2'...", log.last());
		} finally {
			log.close();
		}
		String bundle = VersionBundle.class.getName();
		// The bundle is named by its class, and its "version" key supplies 1.2. A bundle that
		// cannot be found gives "unknown".
		assertEquals("1.2", VersionLogger.getVersion(bundle, "Prod", true));
		assertEquals("unknown", VersionLogger.getVersionLong(bundle, "Prod", false)); // no versionstring
		assertEquals("unknown", VersionLogger.getVersion("se.fennevik.util.NoSuchBundle", "Prod", false));
	}
}
