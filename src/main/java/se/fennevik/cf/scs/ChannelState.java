package se.fennevik.cf.scs;

/**
 * This enum represents status of a channel.
 */
public enum ChannelState {
	NEVER_CONNECTED, /** A new channel was created. */
	LOGGING_IN, /**
				 * We are in a process of establishing a connection to the server (Proxy like SSL proxy log in or direct log in to
				 * TCP-server)
				 */
	CONNECTED, /** The connection has been established, we are no in a phase of synchronizing it. */
	CONNECT_FAILED, /**
					 * We have failed to create a channel. This state is never saved in history as it occurs on the first login
					 * operation.
					 */
	CONNECTED_SNAP_SHOT_NOT_NEEDED, /**
									 * The connection has been established, no synchronizing state is needed as we haven't
									 * downloaded the state from the server. This is probablythe case for TCP-only sites.
									 */
	CONNECTED_MAKING_SNAP_SHOT, /**
								 * The connection has been established and we are in a process of downloading the current state of
								 * the server.
								 */
	CONNECTED_SNAP_SHOT_SUCESS, /**
								 * The connection has been established and we have svucceded to download the current state of the
								 * server.
								 */
	CONNECTED_SNAP_SHOT_FAILED, /**
								 * The connection has been established but we failed to download the current state of the server.
								 * This reconnected may or may not fix the problem.
								 */
	LOGGING_OUT, /**
				 * The channel is now logging out with the user so that we will know we are not in the same state as after
				 * LOGGING_OUT.
				 */
	LOGOUT_FAILED, /**
					 * The logout proccess failed for some reason. The channel is probarly in an error state at this moment and will
					 * probably stay there. Typically we should consider any synchronization already done to be lost.
					 */
	DISCONNECTED,
	DISCONNECTED_OK, /**
					 * This is the state all channels would like to reach. A channel that has been manually logged out and is
					 * disconnected. This state is a subword of DISCONNECTED and is only of significance for the history part.
					 */
	DISCONNECTED_FORCEFULLY, /**
							 * The channel state when it is disconnected for a reason that the user didn't cause. This state is a
							 * subword of DISCONNECTED and is only of significance for the history part.
							 */
	FATAL_ERROR;

	@Override
	public String toString() {
		switch (this) {
			case NEVER_CONNECTED:
				return ("Never Connected");
			case LOGGING_IN:
				return ("Connecting...");
			case CONNECTED:
				return ("Connected");
			case CONNECT_FAILED:
				return ("Failed to Connect");
			case CONNECTED_SNAP_SHOT_NOT_NEEDED:
				// The trailing underscore keeps this distinguishable from
				// CONNECTED_SNAP_SHOT_SUCESS, which also shows "Synchronized".
				return ("Synchronized_");
			case CONNECTED_MAKING_SNAP_SHOT:
				return ("Synchronizing State...");
			case CONNECTED_SNAP_SHOT_SUCESS:
				return ("Synchronized");
			case CONNECTED_SNAP_SHOT_FAILED:
				return ("Not 100% Synchronized");
			case LOGGING_OUT:
				return ("Logging Out...");
			case DISCONNECTED:
				return ("Disconnected");
			case DISCONNECTED_OK:
				return ("Logged Out");
			case DISCONNECTED_FORCEFULLY:
				return ("Disconnected by user");
			case LOGOUT_FAILED:
				return ("Logout Failed");
			case FATAL_ERROR:
				return "Error";
			default:
				// Only reached by a constant without a case above; it then shows the raw name.
				return (this.name());
		}
	}

	/**
	 * Not the complement of isDisconnected: LOGGING_IN, LOGGING_OUT, LOGOUT_FAILED and FATAL_ERROR
	 * are neither connected nor disconnected.
	 */
	public boolean isConnected() {
		switch (this) {
			case CONNECTED:
			case CONNECTED_SNAP_SHOT_NOT_NEEDED:
			case CONNECTED_MAKING_SNAP_SHOT:
			case CONNECTED_SNAP_SHOT_SUCESS:
			case CONNECTED_SNAP_SHOT_FAILED:
				return (true);
			default:
				return (false);
		}
	}

	/**
	 * NEVER_CONNECTED and CONNECT_FAILED count as disconnected, so a channel that never got up is
	 * treated like one that was closed.
	 */
	public boolean isDisconnected() {
		switch (this) {
			case NEVER_CONNECTED:
			case CONNECT_FAILED:
			case DISCONNECTED:
			case DISCONNECTED_OK:
			case DISCONNECTED_FORCEFULLY:
				return (true);
			default:
				return (false);
		}
	}

	/**
	 * Loading covers logging in, plain CONNECTED before any snapshot outcome, and an ongoing
	 * snapshot; it ends once a snapshot outcome state is reached.
	 */
	public boolean isLoading() {
		switch (this) {
			case LOGGING_IN:
			case CONNECTED:
			case CONNECTED_MAKING_SNAP_SHOT:
				return (true);
			default:
				return (false);
		}
	}

	public boolean isLoggingIn() {
		return (this == LOGGING_IN);
	}

	/**
	 * A failed snapshot is connected but not synchronized; only the two outcomes with current
	 * state count.
	 */
	public boolean isSynchronized() {
		switch (this) {
			case CONNECTED_SNAP_SHOT_NOT_NEEDED:
			case CONNECTED_SNAP_SHOT_SUCESS:
				return (true);
			default:
				return (false);
		}
	}

	/**
	 * Marks the end of a connect attempt: a failed connect or any snapshot outcome, including
	 * failure. Disconnected and logout states are not completed.
	 */
	public boolean isCompleted() {
		switch (this) {
			case CONNECT_FAILED:
			case CONNECTED_SNAP_SHOT_NOT_NEEDED:
			case CONNECTED_SNAP_SHOT_SUCESS:
			case CONNECTED_SNAP_SHOT_FAILED:
				return (true);
			default:
				return (false);
		}
	}
}
