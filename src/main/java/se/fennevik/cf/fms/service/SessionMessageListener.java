package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.StandardHeader;

/** 
 * Listener for session level messages.
 */

public interface SessionMessageListener {

	/**
	 * Invoked when a new message has been received.
	 * 
	 * @param message the message.
	 */
	public void messageReceived(StandardHeader message);
	
}
