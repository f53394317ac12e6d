package se.fennevik.cf.scs;

import java.util.List;
import java.util.logging.Handler;

import org.slf4j.Logger;

/**
 * This interface is used by SCS to interact with a Connection object.
 */
public interface Channel extends Comparable<Channel> {
	/** Returns a verbose description of the connection. */
	public String getStatus();

	/**
	 * Returns an array of a verbose description of the connection. Can be useful if some of the elements are to be stored separately
	 * 
	 * @return String[] - if some status info is available otherwise null
	 */
	public String[] getFullStatus();

	/**
	 * Returns whether this channel is disconnected. Disconnect states include CLOSED, ERROR states.
	 */
	public boolean isDisconnected();

	/**
	 * Returns whether this channel is in loading process.
	 */
	public boolean isLoading();

	/**
	 * Returns whether this channel is connected. This themethod should return true i case we are connected durging the snapshot
	 * stage.
	 */
	public boolean isConnected();

	/**
	 * Informs us if we are still in the process of connecting. All connect methods phases.
	 */
	public boolean isConnecting();

	/**
	 * Returns true if the connection has been fully established, any snap shot loaded and inital marketmodel is now ready.
	 */
	public boolean isReady();

	public boolean isSynchronized(boolean ignoreStatus);

	/**
	 * CFConnectionService.getChannel compares this with equals; the global channel's ID returns
	 * the Connector itself.
	 */
	public String getChannelID();

	/**
	 * Separate queries; callers check each one rather than treating one as the negation of the
	 * other.
	 */
	public boolean isPublic();

	public boolean isPrivate();

	/** Adds a ChannelListner to the channel. */
	public void addChannelListener(ChannelListener listener);

	/** Removes a ChannelListner to the channel. */
	public void removeChannelListener(ChannelListener listener);

	/** Gets a list with previous channel states. This includs previous ones. */
	public List<ChannelState> getHistory();

	/** Requests that the connection is closed. */
	public void disconnect();

	/**
	 * Requests that we log out but don't disconnect as soon as we lose connection.
	 */
	public void requestLogout();

	/** Requests that we log into the channel. This method is asynchronism. */
	public void requestLogin();

	/** Requests that we log into the channel. This method is asynchronism. */
	public void requestLogin(String password);

	/** Logs the contents of the listner list. */
	public void logListenerList();

	/** Adds a log handler to the channel. */
	public void addLogHandler(Handler handler);

	/** Removes a log handler from the channel. */
	public void removeLogHandler(Handler handler);

	/** Gets the state of this channel */
	public ChannelState getState();

	public boolean promptForPassword();

	public boolean isLeafChannel();

	/** returns a list of child channel's that needs to be polled */
	public List<Channel> getChildChannels();

	/**
	 * This is an slf4j Logger, separate from the java.util.logging Handlers managed by
	 * addLogHandler and removeLogHandler.
	 */
	public Logger getLogger();
}
