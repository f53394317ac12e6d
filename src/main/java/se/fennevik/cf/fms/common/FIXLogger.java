/*
 * Writes FIX session events and message traffic to an slf4j logger, checking the level before each
 * line is built. Sent and received messages both pass through logMsg, which adds more detail at
 * finer levels and reads field values by reflection at trace level. Round-trip timing uses the
 * static timerMap. addTimer starts a timer under a request id or channel label, then logReceive or
 * logLogin stops the matching timer and logs the elapsed time. Request ids are found by reflection
 * as the first declared field whose name ends in ReqID or RequestID.
 */
package se.fennevik.cf.fms.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.util.Timer;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fixt.engine.DisconnectStatus;
import se.fennevik.fixt.engine.Session;
import se.fennevik.marketmodel.SessionLogoutStatus;

/**
 * Generic logger for FIX messages.
 * 
 * All methods can be called without performance issues, the actual logging
 * operations are correctly guarded for log level.
 */
public class FIXLogger {

	private static final Logger log = LoggerFactory.getLogger(FIXLogger.class.getName());

	/**
	 * Keyed by request id or channel label. addTimer replaces entries; logReceive removes a
	 * request's entry at its first response.
	 */
	private static final Map<String, Timer> timerMap = new ConcurrentHashMap<>();

	/**
	 * Null tags are skipped because ConcurrentHashMap rejects null keys. Timers are kept only at
	 * trace level, the only level that reads them.
	 */
	public static void addTimer(String tag) {
		if (tag != null && log.isTraceEnabled()) {
			timerMap.put(tag, new Timer());
		}

	}

	public static void addTimer(StandardHeader msg) {
		addTimer(getReqId(msg));
	}

	/**
	 * Looks the timer up by channel label with get, not remove, so a login timer stays in the map
	 * after it is logged.
	 */
	public static void logLogin(Session source, boolean reset) {
		if (log.isInfoEnabled())
			log.info("Recieved login. Channel " + source.getLabel() + " Reset: " + reset);
		if (log.isTraceEnabled()) {
			Timer timer = timerMap.get(source.getLabel());
			if ( timer != null) {
				timer.stop().logElapsed("Login request -> response");
			} else {
				log.trace("Login request -> response time not meassured. No timer found.");
			}
		}
	}

	public static void logLogout(Session source, SessionLogoutStatus reason) {
		if (log.isInfoEnabled())
			log.info("Received logout. Channel " + source.getLabel() + " Reason: " + reason);
	}

	public static void logDisconnect(Session source, DisconnectStatus reason) {
		if (log.isInfoEnabled())
			log.info("Received disconnect. Channel " + source.getLabel() + " Reason: " + reason);
	}

	public static void logMessageNotify(String channel, Object listener) {
		// A null listener is reported as a warning, outside the trace check.
		if (listener != null) {
			if (log.isTraceEnabled())
				log.trace("Notify msg listener on channel: " + channel);
		} else
			log.warn("No listeners registered for channel: " + channel);
	}

	public static void logSend(StandardHeader hdr, String channel) {
		logMsg(">>>", hdr, channel);
	}

	/**
	 * Timers are read only at trace level. The first response with an id removes its entry, so a
	 * later response with the same id finds no timer.
	 */
	public static void logReceive(StandardHeader hdr, String channel) {
		logMsg("<<<", hdr, channel);
		if (log.isTraceEnabled()) {
			String reqId = getReqId(hdr);
			if (reqId != null) {
				Timer timer = timerMap.remove(reqId);
				if (timer != null) {
					timer.stop().logElapsed("Request -> Response for reqID " + reqId);
				} else {
					log.trace("No timer found for reqID: " + reqId);
				}
			}
		}
	}

	public static void logMsg(String directionTag, StandardHeader hdr, String channel) {
		// Debug level gives the direction, channel, message class and sequence number. Trace level
		// adds the sender and target ids and the field values.
		if (log.isDebugEnabled()) {
			String msg = directionTag + " " + channel + " " + hdr.getClass().getSimpleName() + " #" + hdr.getMsgSeqNum();
			boolean verbose = log.isTraceEnabled();
			if (verbose)
				msg += " (" + hdr.getSenderCompID() + ":" + hdr.getSenderSubID() + ">" + hdr.getTargetCompID() + ":"
						+ hdr.getTargetSubID() + ") ";
			// Attributes are added only at trace level, where verbose is already true, so each
			// value is cut at 1024 characters.
			if (log.isTraceEnabled())
				msg += getAttributeInfo(hdr, verbose ? 1024 : 64);
			log.debug(msg);
		}
	}

	private static String getAttributeInfo(StandardHeader hdr, int limit) {
		// Builds " name=value, name=value" with a leading space, and adds a decoded meaning in
		// parentheses wherever addFieldSpecificInfo finds one. A field that cannot be read shows
		// the exception text instead of its value.
		StringBuilder sb = new StringBuilder();
		for (Field f : getAllAttributes(hdr)) {
			// setAccessible lets private message fields be read.
			f.setAccessible(true);
			String name = f.getName();
			String value = "-";
			try {
				value = asLimitedString(f.get(hdr), limit);
			} catch (IllegalArgumentException ill) {
				value = "<read value failed: " + ill + ">";
			} catch (IllegalAccessException acce) {
				value = "<read value failed: " + acce + ">";
			}
			sb.append((sb.length() > 0) ? ", " : " ").append(name).append("=").append(value);
			String info = addFieldSpecificInfo(hdr.getClass(), name, value);
			if (info != null)
				sb.append(" (").append(info).append(")");
		}
		return sb.toString();
	}

	/**
	 * Values arrive as the strings built by asLimitedString. A SecurityResponseType of "1" or "5"
	 * is named directly. An UpdateAction value is parsed as a number and matched as a character
	 * code: "68" becomes Delete, and "65" becomes Activate for field names starting with Order,
	 * otherwise Add. Text that is not a number, such as "<null>", yields null.
	 */
	private static String addFieldSpecificInfo(Class<? extends StandardHeader> hdr, String name, String value) {
		if (name.equals("SecurityResponseType"))
			return value.equals("1") ? "Accept" : (value.equals("5") ? "Reject" : null);
		if (name.endsWith("UpdateAction")) {
			try {
				switch (Integer.parseInt(value)) {
				case 'D':
					return "Delete";
				case 'R':
					return "Reject";
				case 'M':
					return "Modify";
				case 'A':
					return name.startsWith("Order") ? "Activate" : "Add";
				case 'C':
					return "Cancel";
				case 'S':
					return "Suspend";
				default:
					return null;
				}
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		return null;
	}

	private static String asLimitedString(Object object, int limit) {
		// Null prints as "<null>". With limit 64 and a value of 100 characters, the result is the
		// first 64 characters plus "...[+36 chars]".
		String res = object != null ? object.toString() : "<null>";
		int size = res.length();
		if (size > limit)
			res = res.substring(0, limit) + "...[+" + (size - limit) + " chars]";
		return res;
	}

	private static String getReqId(StandardHeader msg) {
		// Returns the value of the first matching field in reflection order, which is null when
		// the field is unset. A read failure, or no matching field, also gives null, and addTimer
		// and logReceive skip null ids.
		try {
			for (Field f : getAllAttributes(msg)) {
				String name = f.getName();
				if (name.endsWith("ReqID") || name.endsWith("RequestID")) {
					f.setAccessible(true);
					return (String) f.get(msg);
				}
			}
		} catch (IllegalArgumentException ill) {
		} catch (IllegalAccessException acce) {
		}
		return null;
	}

	private static List<Field> getAllAttributes(StandardHeader hdr) {
		List<Field> res = new ArrayList<Field>();
		// Only fields declared on the message class itself are seen. Below trace level, the header
		// fields in FILTER_FIELDS are dropped; at trace level every field is kept.
		for (Field f : hdr.getClass().getDeclaredFields())
			if (log.isTraceEnabled() || !filter(f))
				res.add(f);
		return res;
	}

	private static final String[] FILTER_FIELDS = new String[] { "MsgSeqNum", "SenderCompID", "SenderSubID",
			"TargetCompID", "TargetSubID", "SendingTime" };

	private static boolean filter(Field f) {
		String name = f.getName();
		for (String filter : FILTER_FIELDS)
			if (filter.equals(name))
				return true;
		return false;
	}

	/**
	 * No instances are made; every member is static.
	 */
	private FIXLogger() {
	}

}
