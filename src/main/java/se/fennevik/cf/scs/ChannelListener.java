package se.fennevik.cf.scs;

import java.util.EventListener;

import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.service.MarketModelWrap;

/**
 * This interface is implemented by a class that want notification when the data of the datamodel changes
 */

public interface ChannelListener extends EventListener {

	/**
	 * Called just before a login attempt is performed.
	 * 
	 * @param channel
	 *            - the channel that fired the event
	 */
	public void connecting(Channel channel);

	/**
	 * Called when the channel successfully logs in. Asynchronism call.
	 * 
	 * @param channel
	 *            - the channel that fired the event
	 */
	public void loggedIn(Channel channel);

	/**
	 * Called when we have failed to logon to a specific channel.
	 * 
	 * @param channel
	 *            - the channel that fired the event
	 * @param reason
	 *            - an enum described the disconnect reason.
	 */
	public void connectFailed(Channel channel, ConnectFailedReason reason);

	/**
	 * Called when the channel disconnects or fails to connect. This can be called on any thread.
	 * 
	 * @param channel
	 *            - the channel that fired the event
	 * @param ReasonNotPrintedForUser
	 *            - a long text of the motive
	 * @param dr
	 *            - the DisconnectReason object.
	 */
	public void disconnected(Channel channel, String ReasonNotPrintedForUser, DisconnectReason dr);

	/**
	 * Called to let us know we are synchronizing the state
	 */
	public void synchronizingFromServer(Channel channel);

	/**
	 * Called to let us know we are have successfully completed the synchronization or gotten sources that do not need
	 * synchronization.
	 */
	public void synchronizationFromServerSucess(Channel channel);

	/**
	 * Called to let us know we are have failed to synchronized state due so some erroening
	 * 
	 * @param channel
	 *            - the channel that fired the event
	 */
	public void synchronizationFromServerFailed(Channel channel, String reason);

	/**
	 * This notifies us of that the market model has been updated.
	 */
	public void dataReceived(Channel channel, String marketModelName, MarketModelWrap rec);

	/** This notifies the that the channel has completed initial sync with the server. */
	public void channelReady(Channel channel);

	/** Called if model is cleared (typically due to secondary marketmodel reload) */
	public void modelCleared(Channel channel);

	/**
	 * Called when a child channel has changed state. A child channel is e.g. a TCPChannel that has the same ID as an aggregated
	 * SCSConnection
	 */
	public void childChannelStateChanged(Channel channel);

	/** These are the possible reasons for a failed connect. */
	public static enum ConnectFailedReason {
		/**
		 * Also the result of convertCFReason for any DisconnectReason not handled in the switch.
		 */
		UNKNOWN,
		ERROR_REQUESTING_LOGIN, /* The login request was dropped */
		LOGIN_INTERRUPTED, /* Login expired without reply. */
		INVALID_CREDENTIAL, /** wrong username/password provided */
		UNRESOLVED_HOST_NAME, /** Address can't be resolved */
		BAD_HOST_NAME, /** Host name has illegal format */
		LOGONS_NOT_ALLOWED, /** We are are not allowed to logon due to server-side settings */
		ALREADY_CONNECTED, /** We are trying to connect to an already logged on channel */
		CLOSED_CHANNEL, /** The receiver dosen't accept any new connections at the moment */
		CONNECTION_REFUSED, /** Can't connect to the host (probarly host is wrong) */
		SYSTEM_ERROR, /**
						 * Can't handle currennt problem as protocol is invalid. Failed to seralis/deseralise the message or data
						 * (Recoverable)
						 */
		GENERIC_IO_ERROR, /**
							 * Occurs on any i/o failure that is not covered by any of the above states. (Recoverable)
							 */
		TIMEOUT, /** Timeout occurred on the channel. */
		REMOTE_DISCONNECT, /**
							 * A disconnect occured due to server being buys or overloaded. Since the server is not running without
							 * error we expect to recover later.
							 */
		ACCOUNT_IS_SUSPENDED; /** The acount is suspended and will need reactivation by ops-team */

		// We are holding on to the original DisconnectReason this value was converted from.
		private DisconnectReason dr;

		/**
		 * Enum constants are singletons, so this overwrites the reason stored on the constant for
		 * every holder of it; the last conversion wins and toString reports that one.
		 */
		private void setOriginal(DisconnectReason dr) {
			this.dr = dr;
		}

		/**
		 * A null dr throws NullPointerException from the switch. The returned constant carries dr
		 * as its recorded original until the next conversion to the same constant.
		 */
		public static ConnectFailedReason convertCFReason(DisconnectReason dr) {
			ConnectFailedReason cfr = convertCFReasonHelp(dr);
			cfr.setOriginal(dr);
			return (cfr);
		}

		@Override
		public String toString() {
			// Name followed by the recorded DisconnectReason in brackets; the brackets hold "null"
			// until a conversion has set it.
			return (this.name() + "[" + dr + "]");
		}

		private static ConnectFailedReason convertCFReasonHelp(DisconnectReason dr) {
			switch (dr) {
				case INVALID_AUTHENTICATION:
				case AUTHENTICATION_FAILED:
					return (INVALID_CREDENTIAL);
				case UNRESOLVED_ADDRESS:
					return (UNRESOLVED_HOST_NAME);
				case UNSUPPORTED_ADDRESS_TYPE:
					return (BAD_HOST_NAME);
				case LOGONS_NOT_ALLOWED:
					return (LOGONS_NOT_ALLOWED);
				case ALLREADY_CONNECTED:
					return (ALREADY_CONNECTED);
				case CLOSED_CHANNEL:
					return (CLOSED_CHANNEL);
				case CONNECTION_REFUSED:
					return (CONNECTION_REFUSED);
				// Logouts and client-forced closes during a login are reported as
				// LOGIN_INTERRUPTED, not as errors.
				case LOGOUT_COMPLETE:
				case LOGOUT:
				case CLIENTSIDE_FORCE:
					return (LOGIN_INTERRUPTED);
				// Protocol, state and security failures all collapse into SYSTEM_ERROR; only the
				// recorded original keeps them apart.
				case RESUME_FAILED:
				case ASYNCHRONOUS_CLOSE:
				case SECURITY_VIOLATION:
				case INVALID_LOGON_REPLY:
				case INVALID_MESSAGE_RECEIVED:
				case ENCODING_FAILED:
				case INVALID_STATE:
				case COMRUNNER_STOP:
					return (SYSTEM_ERROR);
				case TIMEOUT:
					return (TIMEOUT);
				case REMOTE_DISCONNECT:
					return (REMOTE_DISCONNECT);
				case GENERIC_IO_ERROR:
					return (GENERIC_IO_ERROR);
				case ACCOUNT_IS_SUSPENDED:
					return (ACCOUNT_IS_SUSPENDED);
				// Any DisconnectReason without a case lands here as UNKNOWN with a warning, so new
				// DisconnectReason values need a case above to be mapped.
				default:
					LoggerFactory.getLogger(ConnectFailedReason.class.getName()).warn("No support for DisconnectReason {}", dr);
					return (UNKNOWN);
			}
		}

	}
}
