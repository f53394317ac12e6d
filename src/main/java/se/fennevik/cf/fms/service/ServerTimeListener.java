/*
 * Estimates the server clock from the sending times of inbound messages. Heartbeat and Logon set
 * the offset, Logon also records the logon time, and Logout resets everything. Once initialized,
 * incoming business messages refresh the offset only if they are newer than the logon and at least
 * 60 s past the last update. The fields are each volatile, but an update writes them one by one.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.StandardHeader;

class ServerTimeListener 
     implements ServerTime, SessionMessageListener, MessageListener {

	private static final int MSG_TRANSPORT_TIME = 20; // ms
	
	private volatile long offset = 0;
	private volatile boolean initialized = false;
	/**
	 * Long.MAX_VALUE means no logon, so the msgTime > logonTime check in incoming fails until a
	 * Logon arrives.
	 */
	private volatile long logonTime = Long.MAX_VALUE;
	private volatile long nextUpdateTime = 0;

	public void messageReceived(StandardHeader msg) {
		if (msg instanceof Heartbeat) {
			updateServerTime(msg.getSendingTime() / 1000);
		}
		else if (msg instanceof Logon) {
			logonTime = msg.getSendingTime() / 1000;
			updateServerTime(msg.getSendingTime() / 1000);
		}
		else if (msg instanceof Logout) {
			resetServerTime();
		}
	}

	public void incoming(StandardHeader msg, String channel) {
		if (isInitialized()) {
			long msgTime = msg.getSendingTime() / 1000;
			if (msgTime > logonTime && nextUpdateTime < msgTime) {
				updateServerTime(msgTime);
			}
		}
	}
	
	private void updateServerTime(long time) {
		long systemTime = System.currentTimeMillis();
		// Sending time divided by 1000 is used as milliseconds; e.g. time 1000000 at system time
		// 999990 gives offset 1000000 + 20 - 999990 = 30.
		offset = time + MSG_TRANSPORT_TIME - systemTime;
		initialized = true;
		
		nextUpdateTime = time + 60000L; // 60s
	}
	
	private void resetServerTime() {
		offset = 0;
		initialized = false;
		logonTime = Long.MAX_VALUE;
		nextUpdateTime = 0;
	}

	public long currentTime() {
		return System.currentTimeMillis() + offset;
	}

	public long currentTimeOffset() {
		return offset;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
}
