package se.fennevik.util;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a singleton permitting the choice between using native method to get more precise system time (1 us),
 * or Instant.now() from Java.
 */
public class NativeSystemTime {
    private static final Logger log = LoggerFactory.getLogger(NativeSystemTime.class.getName());

    private static NativeSystemTime instance = null;  // Singleton

    private boolean useNative = false;
    private boolean isLibraryLoaded = false;

    private static native long systemNativeTime();

    private static native long systemCpuTime();

    protected NativeSystemTime(boolean isNative) {
        setNativeModeInternal(isNative);
    }

    /**
     * Used to toggle the system between using classic time methods of Java or using the more precise
     * native methods.
     * <p>
     * When setNativeMode(true) is called, first invocation will load the library or fail. Subsequent calls will only
     * set desired mode.
     *
     * @param useNative true for using native argument. Uses Java method otherwise.
     * @throws java.lang.RuntimeException thrown if native library could not be loaded.
     */
    private void setNativeModeInternal(boolean useNative) {
        if (useNative && !isLibraryLoaded) {
            try {
                System.loadLibrary("nativetime");
                isLibraryLoaded = true;
            } catch (UnsatisfiedLinkError exc) {
                String errorMessage = "Unable to load libnativetime: " + exc.getMessage();
                log.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }

        }
        this.useNative = useNative;
    }

    /**
     * Selects native or Java system time and logs the resulting precision.
     */
    public static void setNativeMode(boolean useNative) {
        NativeSystemTime localInstance = getInstance();
        localInstance.setNativeModeInternal(useNative);

        if (isNative()) {
            log.info("Successfully loaded libnativetime. System time has microsecond precision.");
        } else {
            log.info("Do not use libnativetime, system time will have {} precision.",
                    localInstance.testMicrosecondAccuracy() ? "microsecond" : "millisecond");
        }
    }

    private static NativeSystemTime getInstance() {
        if (instance == null) {
            instance = new NativeSystemTime(false);
        }
        return instance;
    }

    /**
     * Use this to test if system time is native after having called setNativeMode().
     */
    public static boolean isNative() {
        return getInstance().useNative;
    }

    /**
     * Returns number of microseconds since Epoch.
     *
     * @return microseconds
     */
    protected long getSystemTimeMicrosInternal() {
        if (useNative) {
            return systemNativeTime();
        } else {
            Instant now = Instant.now();
            return now.getEpochSecond()*1000_000L + now.getNano()/1000;
        }
    }

    /**
     * Get a value from a thread specific timer in the CPU of the currently executing thread.
     * The values returned are not necessarily actual clock times, just the amount of time spent running.
     *
     * @return CPU time or -1 if native time is not enabled.
     */
    protected long getCpuTimeCurrentThreadInternal() {
        if (useNative) {
            return systemCpuTime();
        } else {
            return -1;
        }
    }

    private boolean testMicrosecondAccuracy() {
        // We assume that not all consecutive 100 calls will be identical.
        int samples = 100;
        for (int i = 0; i < samples; i++) {
            long time = NativeSystemTime.getSystemTimeMicros();
            // 'time' has a non-zero sub-millisecond part.
            if ((time % 1000) != 0) {
                return true;
            }
            // sleep to guarantee that time has changed
            try {
                Thread.sleep(0, 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * Returns number of microseconds since Epoch.
     *
     * @return microseconds.
     */
    public static long getSystemTimeMicros() {
        return getInstance().getSystemTimeMicrosInternal();
    }

    /**
     * Get a value from a thread specific timer in the CPU of the currently executing thread.
     * The values returned are not necessarily actual clock times, just the amount of time spent running.
     *
     * @return CPU time or -1 if native time is not enabled.
     */
    public static long getCpuTimeCurrentThread() {
        return getInstance().getCpuTimeCurrentThreadInternal();
    }

} // class
