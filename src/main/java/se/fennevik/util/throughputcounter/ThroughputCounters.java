package se.fennevik.util.throughputcounter;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counter to calculate the inbound and outbound throughput, or
 * incoming and outgoing messages from an external client. 
 * Internal messages within the system should not count.
 * The throughput can be read by JMX @see {@link ThroughputCountersMBean}
 * The reset method is also accessible via JMX though this interface.
 */
public class ThroughputCounters implements ThroughputCountersMBean {
	private volatile long inboundMessagesCount = 0;
	private volatile long outboundMessagesCount = 0;
	private volatile long rejectionCount = 0;
	private volatile long lastResetTimestampMs;
	private final ThroughputCounter inboundThroughput;
	private final ThroughputCounter outboundThroughput;
	
	private static final Logger log = LoggerFactory.getLogger(ThroughputCounters.class);

	public ThroughputCounters() {
		inboundThroughput = new ThroughputCounter();
		outboundThroughput = new ThroughputCounter();
		resetMsgCounters();
		//Install JMX MBean
		try
		{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		    ObjectName objectName = new ObjectName("se.fennevik.util:type=ThroughputCounters");
		    mbs.registerMBean(this, objectName);
		}
		catch (Exception e)
		{            
		    log.warn("Failed to create/register MBean", e);
		}
		
	}
	
	/**
	 * Increments the count of incoming messages (messages into the system).
	 */
	public synchronized void incrementInbound() {
		inboundMessagesCount += 1;
		inboundThroughput.increment();
	}
	/**
	 * Increments the count of outgoing messages (messages sent out of the system).
	 */
	public synchronized void incrementOutbound() {
		outboundMessagesCount += 1;
		outboundThroughput.increment();
	}
	
	public synchronized void incrementRejection() {
		rejectionCount += 1;
	}

	public synchronized long getInboundThroughput() {
		return inboundThroughput.getThroughput();
	}
	
	public synchronized long getOutboundThroughput() {
		return outboundThroughput.getThroughput();
	}
	
	public synchronized long getInboundMessageCount() {
		return inboundMessagesCount;
	}

	public synchronized long getOutboundMessageCount() {
		return outboundMessagesCount;
	}
	
	public synchronized long getRejectionCount() {
		return rejectionCount;
	}
	
	public synchronized long getLastResetTimestampMs() {
		return lastResetTimestampMs;
	}


	/**
	 * Resets the msg counter and the timer for msg pr sec.
	 */
	public final synchronized void resetMsgCounters() {
		inboundMessagesCount = 0;
		outboundMessagesCount = 0;
		rejectionCount = 0;
		inboundThroughput.reset();
		outboundThroughput.reset();
		lastResetTimestampMs = System.currentTimeMillis();
	}
	
	/**
	 * Perceived throughput is in msg/sec, counted over one ThroughputCounter.TIME_FRAME.
	 */
	private class ThroughputCounter {
		private static final int TIME_FRAME=1000;//In millisecs
		private int count;
		private long timeout;
		private volatile long throughput;
		private volatile long throughputTimeout;
		private volatile long maxThroughput=0;
		private volatile long maxThroughputTimestampMs=0;

		public void increment() {
			calc();
			count++;
		}

		private void calc() {
			long curtime = System.currentTimeMillis() / TIME_FRAME;
			if (curtime > timeout) {
				if (curtime > timeout + 1) { // No message last sec. 
					throughput = 0;
				} else {
					throughput = count * TIME_FRAME / TIME_FRAME;
				}
				throughputTimeout = curtime + 1; //the 'throughput' metric is valid in the current time-frame and the next
				if (count > maxThroughput) { //the frame 'timeout' counts, also when a quiet frame followed
					maxThroughput = count; //Pick up max rate
					maxThroughputTimestampMs = (timeout + 1) * TIME_FRAME;
				}
				timeout = curtime;
				count = 0;
			}
		}
		
		public long getThroughput()
		{
			long curtime = System.currentTimeMillis() / TIME_FRAME;
			if(curtime > throughputTimeout ) { //throughputTimeout allows for a margin (one timeframe) for reading the throughput in the next time frame.
				return 0;
			}
			return throughput;
		}
			
		public void reset() {
			count = 0;
			timeout = 0;
			throughput = 0;
			throughputTimeout= 0;
			maxThroughput=0;
			maxThroughputTimestampMs=0;
		}

		public long getMaxThroughput() {
			return maxThroughput;
		}

		public long getMaxThroughputTimestampMs() {
			return maxThroughputTimestampMs;
		}

	}


	
	@Override
	public synchronized long getInboundMaxThroughput() {
		return inboundThroughput.getMaxThroughput();
	}

	@Override
	public synchronized long getInboundMaxThroughputTimestampMs() {
		return inboundThroughput.getMaxThroughputTimestampMs();
	}

	@Override
	public synchronized long getOutboundMaxThroughput() {
		return outboundThroughput.getMaxThroughput();
	}

	@Override
	public synchronized long getOutboundMaxThroughputTimestampMs() {
		return outboundThroughput.getMaxThroughputTimestampMs();
	}
}
