// Stand-in for the maker's FIX engine: receives the events of the Com's sessions, in order, on the thread driving the Com.
package se.fennevik.fixt.engine;

import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.marketmodel.SessionLogoutStatus;

public interface ComListener {

	/** A FAST session control Alert (this engine sends none). */
	void onAlert(Session source, Alert alert);

	/** A Heartbeat, Logon or Logout the engine handled itself. */
	void onHandledMessageReceived(Session source, StandardHeader msg);

	/** An application message. */
	void onMessageReceived(Session source, StandardHeader msg);

	/** The session is logged on; reset tells whether the Logon reset the sequence numbers. */
	void onSessionLogin(Session source, boolean reset);

	/** The server sent a Logout with this SessionStatus. */
	void onSessionLogout(Session source, SessionLogoutStatus status);

	/** A connection of the session ended; comes once for every connection that login() opened. */
	void onSessionDisconnect(Session source, DisconnectStatus status);
}
