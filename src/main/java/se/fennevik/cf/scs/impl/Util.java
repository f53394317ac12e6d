/*
 * Reports exceptions thrown by listeners during event forwarding: the message names the event and
 * the listener, and for market-model events also the affected object.
 */
package se.fennevik.cf.scs.impl;

import java.util.EventListener;

import org.slf4j.Logger;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.scs.EventType;

class Util {
    /**
     * listener is logged through its toString. The stack trace goes to
     * the log and also to standard error.
     */
    static void handleNotificationException(Logger log, Exception e, MarketModelWrap wrap, String event, UpdateOp op, EventType type, EventListener listener) {
        log.error("Error forwarding event:" + event + " to listener " + listener + " MarketModel object was " 
                    + toString(wrap), 
                    e);
        e.printStackTrace();
    }

    static void handleNotificationException(Logger log, Exception e, String event, EventListener listener) {
        log.error("Error forwarding event:" + event + " to listener " + listener, e);
        e.printStackTrace();
    }

    /**
     * A null wrap yields null, which the string concatenation in the error message prints as
     * "null"; otherwise the wrap's toLogString is used.
     */
    static String toString(MarketModelWrap wrap) {
        if (wrap != null) {
            return wrap.toLogString();
        }
        return null;
    }
}
