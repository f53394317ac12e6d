// The exchange stand-in: the state it keeps per user across connections (sequence numbers, sent messages, handler state).
package exchange.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.fennevik.fix.messages.StandardHeader;

/**
 * A user's FIX session as the stand-in keeps it: a login without reset resumes it, one with reset
 * starts it again. Sequence numbers and the connection change under this object's lock.
 */
public final class UserSession {

	public final ExchangeData.Rec user;
	/** Free state of the handlers for this user, e.g. its orders; kept across logins and resets. */
	public final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	int nextSendSeqNum = 1;
	int nextExpectedSeqNum = 1;
	/** Every message sent, the one numbered n at n - 1, for resending on a resume. */
	final List<StandardHeader> sent = new ArrayList<StandardHeader>();
	/** The logged-on connection, or null. */
	Conn conn;

	UserSession(ExchangeData.Rec user) {
		this.user = user;
	}

	/** The logged-on connection, or null. */
	public synchronized Conn getConn() {
		return conn;
	}

	synchronized void reset() {
		nextSendSeqNum = 1;
		nextExpectedSeqNum = 1;
		sent.clear();
	}
}
