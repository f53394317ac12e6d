/*
 * Checks the native clock and thread CPU time against the JVM's own figures, and checks that
 * native mode is refused when the native library cannot be loaded. The refusal is tested in a
 * child JVM. It is started on the same class path but without the library path, runs this class's
 * main, and reports through its standard output.
 */
package se.fennevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** Needs target/native on java.library.path (the pom's argLine). */
class NativeSystemTimeTest {

	@Test
	void nativeClockAndThreadCpuTime() {
		// Native mode must be accepted here, and the native clock must agree with Instant.now
		// within 5 ms.
		NativeSystemTime.setNativeMode(true);
		assertTrue(NativeSystemTime.isNative());
		long micros = NativeSystemTime.getSystemTimeMicros();
		long javaMicros = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
		assertTrue(Math.abs(javaMicros - micros) < 5_000, () -> javaMicros + " vs " + micros);

		// thread CPU time in microseconds, as CpuTimeMonitor reads it
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		CpuTimeMonitor monitor = new CpuTimeMonitor();
		monitor.update();
		long jvmNanos = threads.getCurrentThreadCpuTime();
		double x = 0;
		// The square-root loop keeps this thread busy on the CPU, and checking x afterwards keeps
		// the result in use.
		for (int i = 0; i < 30_000_000; i++) {
			x += Math.sqrt(i);
		}
		monitor.update();
		long jvmMicros = (threads.getCurrentThreadCpuTime() - jvmNanos) / 1000;
		assertTrue(x > 0);
		assertEquals(1, monitor.getCountDiff());
		assertTrue(monitor.getTimeDiff() > 1_000, () -> "cpu us " + monitor.getTimeDiff());
		// Both readings cover the same loop in microseconds. They must agree within 5 ms plus 20%
		// of the JVM figure.
		assertEquals(jvmMicros, monitor.getTimeDiff(), 5_000 + jvmMicros / 5);
	}

	/** Run by the test below in a JVM without the library. */
	public static void main(String[] args) {
		// setNativeMode is expected to throw here. The catch then prints the mode flag and the
		// time still reported, so the parent reads "false " followed by a number; if nothing
		// throws, nothing is printed.
		try {
			NativeSystemTime.setNativeMode(true);
		} catch (RuntimeException e) {
			System.out.print(NativeSystemTime.isNative() + " " + NativeSystemTime.getSystemTimeMicros());
		}
	}

	@Test
	void nativeModeRefusedWithoutTheLibrary() throws Exception {
		// The child gets the class path but no library path, and its error output is discarded. It
		// must exit normally and print "false ".
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), getClass().getName()).redirectError(Redirect.DISCARD).start();
		String out = new String(java.getInputStream().readAllBytes());
		assertEquals(0, java.waitFor());
		assertTrue(out.startsWith("false "), out);
	}
}
