package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.StandardHeader;

/**
 * Receives incoming messages together with the channel they arrived on.
 */
public interface MessageListener {
	
	/**
	 * Channel is the source the message arrived on.
	 */
	void incoming( StandardHeader message, String channel);
  
}
