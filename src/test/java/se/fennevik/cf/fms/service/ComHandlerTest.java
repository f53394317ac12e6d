/*
 * Checks that tasks queued on a ComHandler run one after another on a thread named ComRunner. A
 * checked or unchecked exception thrown by a task must reach the exception listeners with
 * stopped=false, while later tasks still run and the runner stays active.
 */
package se.fennevik.cf.fms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ComHandlerTest {

	@Test
	void tasksRunInOrderOnTheComThreadAndAFailingTaskIsReportedWithoutStoppingIt() throws Exception {
		ComHandler handler = new ComHandler(null, null, 4096, 1, "");
		List<String> events = new CopyOnWriteArrayList<String>();
		handler.addExceptionListener((e, stopped) -> events.add(e.getMessage() + " stopped=" + stopped));
		CountDownLatch done = new CountDownLatch(1);
		handler.addTask(() -> events.add("1 " + Thread.currentThread().getName()));
		handler.addTask(() -> {
			throw new IOException("io");
		});
		handler.addTask(() -> events.add("2 " + Thread.currentThread().getName()));
		handler.addTask(() -> {
			throw new IllegalStateException("runtime");
		});
		// The latch task is queued last, so its count-down means all four earlier tasks have run
		// or failed before the events are compared.
		handler.addTask(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("1 ComRunner", "io stopped=false", "2 ComRunner", "runtime stopped=false"), events);
		assertTrue(handler.isComRunnerActive());
	}
}
