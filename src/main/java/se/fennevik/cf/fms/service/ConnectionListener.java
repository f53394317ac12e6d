package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.DisconnectReason;

/**
 * Callback definition for FIX service team users
 * interested in connection status.
 *
 */
interface ConnectionListener {

	/**
	 * Called on successful login.
	 *
	 * @param id
	 * 		Connection ID
	 * @param reset
	 * 		True if the login was made with reset
	 */
	public abstract void login(String id, boolean reset);

	/**
	 * Called on logout.
	 *
	 * @param id
	 * 		connection id
	 * @param reason
	 * 		Disconnect status which can be used to locate a more detailed description
	 */
	public abstract void logout(String id, DisconnectReason reason);

	/**
	 * Called on disconnect
	 *
	 * @param id
	 * 		connection id
	 * @param reason
	 * 		Disconnect status which can be used to locate a more detailed description
	 */
	public abstract void disconnect(String id, DisconnectReason reason);
}
