/*
 * Management interface for StatCounter: by the standard MBean naming pair, the platform MBean
 * server shows each getter as a read-only attribute and reset as an operation.
 */
package se.fennevik.util.statcounter;

public interface StatCounterMBean
{
	public void reset();
	
	public long getValue();

	public long getValueAcc();

	public long getHigh();

	public long getLow();

	public long getMods();

	public long getIncrMods();

	public long getDecrMods();

	public long getZeroMods();

	public long getIncrAcc();

	public long getDecrAcc();

	public long getLastModTimestamp();

	public long getLastHighTimestamp();

	public long getLastLowTimestamp();

	public long getLastIncrModTimestamp();

	public long getLastDecrModTimestamp();

	public long getLastZeroModTimestamp();
	
	public long getLastResetTimestamp();
}
