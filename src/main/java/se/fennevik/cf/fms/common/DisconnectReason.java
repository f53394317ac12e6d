/*
 * Lists the reasons a client session can end: address and channel failures, authentication
 * problems, logout, timeout and I/O errors, with NONE for no reason. The constants carry no data
 * beyond their names.
 */
package se.fennevik.cf.fms.common;

/**
 * Logout/disconnect reasons.
 */
public enum DisconnectReason {
    LOGOUT_COMPLETE,
    INVALID_AUTHENTICATION,
    LOGONS_NOT_ALLOWED,
    RESUME_FAILED,
    CONNECTION_REFUSED,
    ALLREADY_CONNECTED,
    CONNECTION_PENDING,
    ASYNCHRONOUS_CLOSE,
    CLOSED_CHANNEL,
    UNRESOLVED_ADDRESS,
    UNSUPPORTED_ADDRESS_TYPE,
    SECURITY_VIOLATION,
    INVALID_LOGON_REPLY,
    INVALID_MESSAGE_RECEIVED,

    AUTHENTICATION_FAILED,
    REMOTE_DISCONNECT,
    ENCODING_FAILED,
    INVALID_STATE,
    LOGOUT,
    CLIENTSIDE_FORCE,
    COMRUNNER_STOP,
    TIMEOUT,
    GENERIC_IO_ERROR,
    ACCOUNT_IS_SUSPENDED,
    NONE;
}
