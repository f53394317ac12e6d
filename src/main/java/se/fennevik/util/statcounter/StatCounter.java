/*
 * Keeps a single long value plus running statistics about how it changes (counts of increases,
 * decreases and zero changes, their summed sizes, high and low marks, and wall-clock timestamps)
 * and publishes them over JMX. Counters are built only through newInstance, which registers each
 * one with the platform MBean server. Every update goes through mod. set turns an absolute value
 * into a difference for mod, and the timer methods turn a nanoTime interval into a set call once
 * startTimer has recorded the start. reset restores the starting values and serves both as the
 * constructor's setup and as a JMX operation.
 */
package se.fennevik.util.statcounter;

import java.lang.management.ManagementFactory;
import java.util.Collection;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.util.TimeUtils;

public class StatCounter implements StatCounterMBean
{
    private static final Logger log = LoggerFactory.getLogger(StatCounter.class.getName());
    
    private final String name;
    
    /**
     * Start instant from System.nanoTime, written by startTimer and read by both setElapsedTime
     * methods; nanoTime values only mean something as differences.
     */
    private volatile long t0;
    
    private volatile long value;
    /**
     * Sum of every absolute value passed to set; calling mod directly leaves it unchanged.
     */
    private volatile long valueAcc;
    
    private volatile long high;
    private volatile long low;
    private volatile long mods;
    private volatile long incrMods;
    private volatile long decrMods;
    private volatile long zeroMods;
    private volatile long incrAcc;
    private volatile long decrAcc;
    
    private volatile long lastModTimestamp;
    private volatile long lastHighTimestamp;
    private volatile long lastLowTimestamp;
    private volatile long lastIncrModTimestamp;
    private volatile long lastDecrModTimestamp;
    private volatile long lastZeroModTimestamp;
    private volatile long lastResetTimestamp;
    
    /**
     * Registers the counter under type=name. On a name clash it retries with the calling thread's
     * id appended, so "db" becomes "db-thread-7", and adds another suffix each time a clash
     * repeats. Any other registration failure is logged, and the counter is still returned without
     * being registered.
     */
    public static StatCounter newInstance(String name)
    {
        StatCounter statCounter = new StatCounter(name);
        
        String newMbeanName = name;
        String mbeanName;
        
        do
        {
            mbeanName = newMbeanName;
            
            try
            {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                ObjectName objectName = new ObjectName("se.fennevik.util.statcounter:type=" + mbeanName);
                mbs.registerMBean(statCounter, objectName);
            }
            catch (InstanceAlreadyExistsException e)
            {            
                newMbeanName = mbeanName + "-thread-" + Thread.currentThread().getId();
                log.info("MBean already exists; mbeanName=" + mbeanName + "; trying with added thread id suffix; " + newMbeanName);
            }
            catch (Exception e)
            {
                log.info("Failed to create/register MBean; mbeanName=" + mbeanName, e);
            }
        }
        while (!newMbeanName.equals(mbeanName));
        
        return statCounter;
    }
    
    /**
     * Joins name=value pairs with ", ", formatting each counter's current value with
     * TimeUtils.nsTwoDigitString; an empty collection yields an empty string.
     */
    public static String getValuesAsTime(Collection<StatCounter> counters)
    {
        StringBuilder stringBuilder = new StringBuilder();

        for (StatCounter counter : counters)
        {
            if (stringBuilder.length() != 0)
                stringBuilder.append(", ");
            
            stringBuilder.append(counter.name).append("=").append(TimeUtils.nsTwoDigitString(counter.value));
        }
        
        return stringBuilder.toString();
    }

    private StatCounter(String name)
    {
        this.name = name;
        reset();
    }

    @Override
    public final void reset()
    {
        value = 0;
        valueAcc = 0;
        high = Long.MIN_VALUE;
        low = Long.MAX_VALUE;
        mods = 0;
        incrMods = 0;
        decrMods = 0;
        zeroMods = 0;
        incrAcc = 0;
        decrAcc = 0;
        lastModTimestamp = 0;
        lastHighTimestamp = 0;
        lastLowTimestamp = 0;
        lastIncrModTimestamp = 0;
        lastDecrModTimestamp = 0;
        lastZeroModTimestamp = 0;
        lastResetTimestamp = System.currentTimeMillis();
    }

    public void set(long value)
    {
        // Turns the absolute value into a difference for mod: with a value of 5, set(3) gives diff
        // -2, which counts as a decrease and adds 2 to decrAcc.
        long diff = value - this.value;
        mod(diff);
        // Added after mod, so valueAcc sums the values passed to set: 3 in that example.
        this.valueAcc += value;
    }

    public void mod(long diff)
    {
        lastModTimestamp = System.currentTimeMillis();
        mods++;
        value += diff;
        
        if (diff > 0)
        {
            incrMods++;
            incrAcc += diff;
            lastIncrModTimestamp = lastModTimestamp;
        }
        else if (diff < 0)
        {
            decrMods++;
            // Subtracting a negative diff keeps decrAcc a positive size.
            decrAcc -= diff;
            lastDecrModTimestamp = lastModTimestamp;
        }
        else
        {
            zeroMods++;
            lastZeroModTimestamp = lastModTimestamp;
        }
        
        // Compares the updated value, so high and low track the values reached, not the diffs.
        if (value > high)
        {
            high = value;
            lastHighTimestamp = lastModTimestamp;
        }
        
        if (value < low)
        {
            low = value;
            lastLowTimestamp = lastModTimestamp;
        }
    }
    
    public void startTimer()
    {
        t0 = System.nanoTime();
    }
    
    /**
     * Needs startTimer first; stores the elapsed nanoseconds as the new value via set and returns
     * them.
     */
    public long setElapsedTime()
    {
        long diff = System.nanoTime() - t0;
        set(diff);
        return diff;
    }
    
    public long setElapsedTimeWithSubtract(long subtract)
    {
        // Takes subtract nanoseconds off the interval before set, so 900 elapsed with subtract 200
        // records 700.
        long diff = System.nanoTime() - t0 - subtract;
        set(diff);
        return diff;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("StatCounter[");
        sb.append("name=").append(name);        
        sb.append(", value=").append(value);
        sb.append(", valueAcc=").append(valueAcc);
        sb.append(", mods=").append(mods);
        sb.append(", incrMods=").append(incrMods);
        sb.append(", decrMods=").append(decrMods);
        sb.append(", zeroMods=").append(zeroMods);
        sb.append(", incrAcc=").append(incrAcc);
        sb.append(", decrAcc=").append(decrAcc);
        sb.append(", lastModTimestamp=").append(lastModTimestamp);
        sb.append(", lastHighTimestamp=").append(lastHighTimestamp);
        sb.append(", lastLowTimestamp=").append(lastLowTimestamp);
        sb.append(", lastIncrModTimestamp=").append(lastIncrModTimestamp);        
        sb.append(", lastDecrModTimestamp=").append(lastDecrModTimestamp);
        sb.append(", lastZeroModTimestamp=").append(lastZeroModTimestamp);     
        sb.append(", lastResetTimestamp=").append(lastResetTimestamp);
        sb.append("]");
        return sb.toString();
    }

    // MBean attributes
    @Override
    public long getValue()
    {
        return value;
    }

    @Override
    public long getValueAcc()
    {
        return valueAcc;
    }

    @Override
    public long getHigh()
    {
        // Long.MIN_VALUE until the first mod after a reset.
        return high;
    }

    @Override
    public long getLow()
    {
        // Long.MAX_VALUE until the first mod after a reset.
        return low;
    }

    @Override
    public long getMods()
    {
        return mods;
    }

    @Override
    public long getIncrMods()
    {
        return incrMods;
    }

    @Override
    public long getDecrMods()
    {
        return decrMods;
    }

    @Override
    public long getZeroMods()
    {
        return zeroMods;
    }

    @Override
    public long getIncrAcc()
    {
        return incrAcc;
    }

    @Override
    public long getDecrAcc()
    {
        return decrAcc;
    }

    /**
     * Timestamps are System.currentTimeMillis values, and 0 when the event has not happened since
     * reset.
     */
    @Override
    public long getLastModTimestamp()
    {
        return lastModTimestamp;
    }

    @Override
    public long getLastHighTimestamp()
    {
        return lastHighTimestamp;
    }

    @Override
    public long getLastLowTimestamp()
    {
        return lastLowTimestamp;
    }

    @Override
    public long getLastIncrModTimestamp()
    {
        return lastIncrModTimestamp;
    }

    @Override
    public long getLastDecrModTimestamp()
    {
        return lastDecrModTimestamp;
    }

    @Override
    public long getLastZeroModTimestamp()
    {
        return lastZeroModTimestamp;
    }

    @Override
    public long getLastResetTimestamp()
    {
        return lastResetTimestamp;
    }
}
