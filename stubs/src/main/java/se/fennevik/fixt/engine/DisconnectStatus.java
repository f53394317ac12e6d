// Stand-in for the maker's FIX engine: why a Session's connection ended.
package se.fennevik.fixt.engine;

public enum DisconnectStatus {
	/** Nothing listens at the address. */
	CONNECTION_REFUSED,
	/** The host name could not be resolved. */
	UNRESOLVED_ADDRESS,
	/** The peer sent something that is no message, a message out of sequence, or one not allowed in the session's state. */
	INVALID_MESSAGE_RECEIVED,
	/** The peer closed the connection without a Logout. */
	REMOTE_DISCONNECT,
	/** Closed by disconnect() or dispose(). */
	LOCAL_DISCONNECT,
	/** Closed after a Logout was received. */
	LOGOUT,
	/** No connection, no answer to the Logon or Logout, or no answer to a TestRequest in time. */
	TIMEOUT,
	/** Any other I/O failure. */
	GENERIC_IO_ERROR,
	/** Closed after the server refused the Logon with INVALID_USERNAME_OR_PASSWORD. */
	AUTHENTICATION_FAILED
}
