// Stand-in for the maker's FIX engine: the engine object; runs its sessions' events and the jobs it is given, one at a time, on the thread that drives it.
package se.fennevik.fixt.engine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import se.fennevik.fast.template.Templates;

public class Com {

	/**
	 * Work run by {@link Com#dispatch()}.
	 */
	public interface Job {
		void run() throws IOException;
	}

	private final int bufSize;

	private final BlockingQueue<Job> jobs = new LinkedBlockingQueue<Job>();
	private final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "Com timer");
		t.setDaemon(true);
		return t;
	});
	private volatile ComListener listener;

	/**
	 * Messages travel as serialized objects, not FAST encoded: the templates are not used.
	 *
	 * @param templates the FAST templates, may be null
	 * @param tidMapping template id by name, may be null
	 * @param bufSize buffer size of each connection's streams, in bytes
	 */
	public Com(Templates templates, Map<String, Long> tidMapping, int bufSize) {
		this.bufSize = bufSize;
	}

	/**
	 * Sets the one listener that gets the events of all sessions of this Com.
	 */
	public void setListener(ComListener listener) {
		this.listener = listener;
	}

	/**
	 * Queues a job behind the events and jobs already queued; thread-safe.
	 */
	public void invokeLater(Job job) {
		jobs.add(job);
	}

	/**
	 * Waits for the next event or job and runs it on the calling thread.
	 *
	 * @throws IOException if the job throws it
	 * @throws InterruptedException if interrupted while waiting
	 */
	public void dispatch() throws IOException, InterruptedException {
		jobs.take().run();
	}

	/**
	 * Queues an event for the listener.
	 */
	void fire(Consumer<ComListener> event) {
		jobs.add(() -> {
			ComListener l = listener;
			if (l != null)
				event.accept(l);
		});
	}

	int getBufSize() {
		return bufSize;
	}

	/**
	 * Runs the check every second on the Com's timer thread until cancelled.
	 */
	ScheduledFuture<?> everySecond(Runnable check) {
		return timer.scheduleAtFixedRate(check, 1, 1, TimeUnit.SECONDS);
	}
}
