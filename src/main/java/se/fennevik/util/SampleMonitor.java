/*
 * Subclasses fill count and time in sampleMicroSeconds. update records how much each grew since
 * the previous sample, and the throttled variant samples at most once per 100 ms of the caller's
 * clock.
 */
package se.fennevik.util;

public abstract class SampleMonitor {

	protected long count;
	protected long time;

	private long countDiff;
	private long timeDiff;
	private long last_update;

	public void update() {

		long lastCount = count;
		long lastTime = time;

		sampleMicroSeconds();

		countDiff = (count - lastCount);
		timeDiff = (time - lastTime);
	}

	public void updateOncePer100Ms(long now) {
		updatePerMs(now, 100L);
	}

	private void updatePerMs(long now, long ms) {
		// last_update starts at 0, so the first call with now at or above 100 samples.
		if (last_update + ms <= now) {
			last_update = now;
			update();
		}
	}

	public long getCountDiff() {
		return countDiff;
	}

	public long getTimeDiff() {
		return timeDiff;
	}

	public String getTimeDiffAsTwoDigitString() {
		return TimeUtils.nsTwoDigitString(timeDiff * 1_000L);
	}

	protected abstract void sampleMicroSeconds();

}
