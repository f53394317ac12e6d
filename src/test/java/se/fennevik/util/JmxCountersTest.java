/*
 * Checks that the statistics and throughput counters publish their figures as MBeans on the
 * platform MBean server. Counters are updated in code, and their attributes are then read and
 * their reset operations invoked through JMX by object name. The statistics test also covers the
 * name given to a second counter with a duplicate name. The throughput test times a burst against
 * wall-clock seconds.
 */
package se.fennevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import se.fennevik.util.statcounter.StatCounter;
import se.fennevik.util.throughputcounter.ThroughputCounters;

class JmxCountersTest {

	private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	/**
	 * Reads one attribute of the MBean registered under the given object name.
	 */
	private Object attr(String name, String attribute) throws Exception {
		return mbs.getAttribute(new ObjectName(name), attribute);
	}

	@Test
	void statCounterFiguresThroughJmx() throws Exception {
		StatCounter counter = StatCounter.newInstance("jmxTestQueue");
		// Trace: set 5, set 3, mod +10, mod 0 give the value 3 + 10 = 13, high 13 and low 3. That
		// makes four modifications, one decrease (5 to 3) and one zero change.
		counter.set(5);
		counter.set(3);
		counter.mod(10);
		counter.mod(0);
		String name = "se.fennevik.util.statcounter:type=jmxTestQueue";
		assertEquals(13L, attr(name, "Value"));
		assertEquals(13L, attr(name, "High"));
		assertEquals(3L, attr(name, "Low"));
		assertEquals(8L, attr(name, "ValueAcc"));
		assertEquals(4L, attr(name, "Mods"));
		assertEquals(1L, attr(name, "DecrMods"));
		assertEquals(1L, attr(name, "ZeroMods"));
		// The reset operation, invoked by name with no arguments, clears the modification count.
		mbs.invoke(new ObjectName(name), "reset", null, null);
		assertEquals(0L, attr(name, "Mods"));

		// a second counter of the same name is registered with the thread id added
		StatCounter.newInstance("jmxTestQueue").set(7);
		assertEquals(7L, attr(name + "-thread-" + Thread.currentThread().getId(), "Value"));
	}

	@Test
	void throughputCountersThroughJmx() throws Exception {
		ThroughputCounters counters = new ThroughputCounters();
		counters.incrementInbound();
		counters.incrementInbound();
		counters.incrementOutbound();
		counters.incrementRejection();
		String name = "se.fennevik.util:type=ThroughputCounters";
		// Two inbound, one outbound and one rejection are read back as longs.
		assertEquals(2L, attr(name, "InboundMessageCount"));
		assertEquals(1L, attr(name, "OutboundMessageCount"));
		assertEquals(1L, attr(name, "RejectionCount"));
		assertTrue((Long) attr(name, "LastResetTimestampMs") > 0);
		mbs.invoke(new ObjectName(name), "resetMsgCounters", null, null);
		assertEquals(0L, attr(name, "InboundMessageCount"));

		// a burst, a quiet second, then one message: the burst's second still sets the peak
		while (System.currentTimeMillis() % 1000 > 500) {
			Thread.sleep(10);
		}
		// The loop above waits until the clock is in the first half of a second, so all five
		// increments land in the same second.
		for (int i = 0; i < 5; i++) {
			counters.incrementInbound();
		}
		// The two-second pause leaves a quiet second between the burst and the last message.
		Thread.sleep(2000);
		counters.incrementInbound();
		assertEquals(5L, attr(name, "InboundMaxThroughput"));
	}
}
