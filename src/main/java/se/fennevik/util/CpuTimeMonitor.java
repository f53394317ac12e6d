/*
 * Samples the current thread's CPU time from NativeSystemTime and counts samples, resetting both
 * to zero when native time reports -1.
 */
package se.fennevik.util;

public class CpuTimeMonitor extends SampleMonitor {

    @Override
    protected void sampleMicroSeconds() {
        long currentCpuTimeUs = NativeSystemTime.getCpuTimeCurrentThread();
        if (currentCpuTimeUs == -1) {
            this.time = 0;
            this.count = 0;
        } else {
            this.time = currentCpuTimeUs;
            this.count += 1;
        }
    }
}
