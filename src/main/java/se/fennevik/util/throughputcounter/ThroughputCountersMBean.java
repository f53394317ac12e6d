/*
 * JMX management interface for ThroughputCounters: the getters become read-only attributes for
 * message counts, rates, rejections and last reset time, and resetMsgCounters becomes an
 * operation.
 */
package se.fennevik.util.throughputcounter;

public interface ThroughputCountersMBean {
	public long getInboundThroughput();
	public long getInboundMaxThroughput();
	public long getInboundMaxThroughputTimestampMs();
	public long getInboundMessageCount();
	public long getOutboundMessageCount();
	public long getOutboundThroughput();
	public long getOutboundMaxThroughput();
	public long getOutboundMaxThroughputTimestampMs();
	public long getRejectionCount();
	public long getLastResetTimestampMs();
	public void resetMsgCounters();
}
