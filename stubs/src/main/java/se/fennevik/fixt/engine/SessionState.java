// Stand-in for the maker's FIX engine: the state of a Session.
package se.fennevik.fixt.engine;

public enum SessionState {
	/** No connection. */
	OFFLINE,
	/** Connecting, Logon sent, waiting for the answer. */
	LOGGING_IN,
	/** Logon answered; receiving the messages missed since the last session, up to the answer's number. */
	MESSAGE_RETRANSMIT,
	/** Logged on. */
	ONLINE,
	/** Logout sent, waiting for the answer. */
	LOGGING_OUT
}
