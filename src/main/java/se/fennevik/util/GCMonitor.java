package se.fennevik.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * Monitor gc time and gc count.
 * The fields count and time in the super class are summed over all garbage collectors.
 */
public class GCMonitor extends SampleMonitor {

    @Override
    protected void sampleMicroSeconds() {
        this.count = 0;
        this.time = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += gc.getCollectionCount();
            time += gc.getCollectionTime() * 1000;
        }
    }
}
