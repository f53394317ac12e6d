/*
 * Routes a log call to the SLF4J method for a Level chosen at runtime, and reports whether that
 * level is enabled, so callers can pass severity as a value.
 */
package se.fennevik.util.logging;

import org.slf4j.Logger;

public class LevelLogger {
	public enum Level {
		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR
	}

	/**
	 * Throws on every call, so no instance can be made, even through reflection.
	 */
	private LevelLogger() {
		throw new AssertionError();
	}

	public static void log(Logger log, Level level, String string, Object ... os) {
		switch(level) {
		case TRACE:
			log.trace(string, os);
			break;
		case DEBUG:
			log.debug(string, os);
			break;
		case INFO:
			log.info(string, os);
			break;
		case WARN:
			log.warn(string, os);
			break;
		case ERROR:
			log.error(string, os);
			break;
		}
	}

	public static boolean isLoggable(Logger log, Level level) {
	    switch (level) {
	    case TRACE:
	        return log.isTraceEnabled();
	    case DEBUG:
	        return log.isDebugEnabled();
	    case INFO:
	        return log.isInfoEnabled();
	    case WARN:
	        return log.isWarnEnabled();
	    case ERROR:
	        return log.isErrorEnabled();
        default:
            return false;
	    }
	}
}
