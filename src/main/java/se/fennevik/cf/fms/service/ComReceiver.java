/*
 * Receives engine callbacks and routes them to registered listeners, using each session's label as
 * the channel ID. Received messages are logged, then passed only to the message listeners
 * registered under that label, with the handling time recorded. Messages the engine has already
 * handled go to every session message listener, whatever the session. Login, logout and disconnect
 * events go to every connection listener, with the engine's logout and disconnect statuses
 * translated into DisconnectReason values. A message listener must be registered under the exact
 * label before a message arrives, or that message reaches no message listener.
 */
package se.fennevik.cf.fms.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.common.FIXLogger;
import se.fennevik.cf.util.Timer;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fixt.engine.ComListener;
import se.fennevik.fixt.engine.DisconnectStatus;
import se.fennevik.fixt.engine.Session;
import se.fennevik.marketmodel.SessionLogoutStatus;

final class ComReceiver implements ComListener {

	/**
	 * Holds all registered connection listeners
	 */
	private List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();

	/**
	 * Holds all registered message listeners for specific sessions/channels by ID
	 */
	private Map<String, List<MessageListener>> messageListenerMap = new HashMap<String, List<MessageListener>>();

	/**
	 * Unlike the per-channel map, these listeners are not keyed by session, so each one sees
	 * handled messages from all sessions.
	 */
	private List<SessionMessageListener> sessionListeners = new ArrayList<SessionMessageListener>();

	/**
	 * Registers a new connection listener.
	 *
	 * @param listener
	 *      New connection listener
	 */
	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/**
	 * Registers a new message listener for the specified
	 * session ID.
	 *
	 * @param listener
	 *      New message listener
	 * @param channel
	 *      Channel/Session ID associated with the new message listener
	 */
	public void registerMessageListener(MessageListener listener, String channel) {
		// The list is created on the first registration for a channel; no duplicate check is made,
		// so a listener registered twice is called twice per message.
		List<MessageListener> listeners = messageListenerMap.get(channel);
		if (null == listeners) {
			listeners = new ArrayList<MessageListener>();
			messageListenerMap.put(channel, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * Removes all registered message listeners for the specified
	 * session ID.
	 *
	 * @param channel
	 *      Channel/Session ID
	 */
	public void removeMessageListeners(String channel) {
		// This drops the whole list for the channel, so later messages for it reach no message
		// listener until one is registered again.
		messageListenerMap.remove(channel);
	}

	/**
	 * Registers a new session listener for incoming messages.
	 *
	 * @param listener New incoming message session listener
	 */
	public void addSessionMessageListener(SessionMessageListener listener) {
	    sessionListeners.add(listener);
	}

    /**
     * Removes a session listener.
     *
     * @param listener Listener to remove
     */
    public void removeSessionMessageListener(SessionMessageListener listener) {
        sessionListeners.remove(listener);
    }

	/**
	 * Alerts are accepted and ignored.
	 */
	@Override
	public void onAlert(Session source, Alert alert) {
	}

	@Override
	public void onHandledMessageReceived(Session source, StandardHeader msg) {
		// No FIX receive logging or timing is done on this path, and the channel ID is not passed
		// to these listeners.
		for (SessionMessageListener listener : sessionListeners)
            listener.messageReceived(msg);
	}

	/**
	 * The label must equal the channel string used in registerMessageListener; Channel sets a new
	 * session's label to its own ID, which makes the two match.
	 */
	private void handleMsg(Session source, StandardHeader msg) {
		FIXLogger.logReceive(msg, source.getLabel());

		// Get the message label, which we use for notifying
		// message listeners
		String id = getSessionId(source);

		// The timing covers only listener notification, not the FIX logging above.
		long s = Timer.readTime();
		notifyMessageListeners(msg, id);
		long e = Timer.readTime();

		Timer.logElapsed("Handle received message", s, e);
	}

	@Override
	public void onMessageReceived(Session source, StandardHeader msg) {
		handleMsg(source, msg);
	}

	@Override
	public void onSessionLogin(Session source, boolean reset) {
		FIXLogger.logLogin(source, reset);
		String id = getSessionId(source);
		// The reset flag is passed on unchanged from the engine.
		for (ConnectionListener listener : connectionListeners)
			listener.login(id, reset);
	}

	@Override
	public void onSessionLogout(Session source, SessionLogoutStatus reason) {
		FIXLogger.logLogout(source, reason);
		String id = getSessionId(source);
		for (ConnectionListener listener : connectionListeners)
			listener.logout(id, getReason(reason));
	}

	@Override
	public void onSessionDisconnect(Session source, DisconnectStatus reason) {
		FIXLogger.logDisconnect(source, reason);
		String id = getSessionId(source);
		for (ConnectionListener listener : connectionListeners)
			listener.disconnect(id, getReason(reason));
	}

	/**
	 * The lookup is logged even when it finds nothing; with no listeners the message is dropped
	 * without error.
	 */
	private void notifyMessageListeners(StandardHeader msg, String channel) {
		// Get listeners for a specific Channel (if any)
		List<MessageListener> listeners = messageListenerMap.get(channel);

		FIXLogger.logMessageNotify(channel, listeners);

		if (null != listeners) {
			for (MessageListener listener : listeners)
				listener.incoming(msg, channel);
		}
	}

	/**
	 * The five sequence-number and history statuses all collapse into RESUME_FAILED, and any
	 * status not listed here becomes NONE.
	 */
	private DisconnectReason getReason(SessionLogoutStatus reason) {
		switch(reason) {
		case ACCEPTOR_HAS_LOST_THE_SESSION_STATE :
		case INITIATORS_MSGSEQNUM_IS_TOO_LOW :
		case INITIATORS_NEXTEXPECTEDMSGSEQNUM_IS_TOO_HIGH :
		case REQUESTED_HISTORY_IS_NOT_AVAILABLE :
		case INITIATIORS_MSGSEQNUM_MUST_BE_EQUAL_TO_ONE_WHEN_RESETTING :
			return DisconnectReason.RESUME_FAILED;

		case INVALID_USERNAME_OR_PASSWORD :
			return DisconnectReason.INVALID_AUTHENTICATION;

		case LOGONS_ARE_NOT_ALLOWED_AT_THIS_TIME :
			return DisconnectReason.LOGONS_NOT_ALLOWED;

		case SESSION_LOGOUT_COMPLETE :
			return DisconnectReason.LOGOUT_COMPLETE;

		case ACCOUNT_IS_SUSPENDED :
		    return DisconnectReason.ACCOUNT_IS_SUSPENDED;

		default:
			return DisconnectReason.NONE;
		}
	}

	/**
	 * Each listed engine status maps to one reason, with LOCAL_DISCONNECT reported as
	 * CLIENTSIDE_FORCE; unlisted statuses become NONE.
	 */
	private DisconnectReason getReason(DisconnectStatus reason) {
		switch(reason) {
		case CONNECTION_REFUSED :
			return DisconnectReason.CONNECTION_REFUSED;

		case UNRESOLVED_ADDRESS :
			return DisconnectReason.UNRESOLVED_ADDRESS;

		case INVALID_MESSAGE_RECEIVED :
			return DisconnectReason.INVALID_MESSAGE_RECEIVED;

		case REMOTE_DISCONNECT :
			return DisconnectReason.REMOTE_DISCONNECT;

		case LOCAL_DISCONNECT :
			return DisconnectReason.CLIENTSIDE_FORCE;

		case LOGOUT :
			return DisconnectReason.LOGOUT;

		case TIMEOUT :
			return DisconnectReason.TIMEOUT;

		case GENERIC_IO_ERROR :
			return DisconnectReason.GENERIC_IO_ERROR;

		case AUTHENTICATION_FAILED :
			return DisconnectReason.AUTHENTICATION_FAILED;

		default:
			return DisconnectReason.NONE;
		}
	}

	private String getSessionId(Session s) {
		return s.getLabel();
	}
}
