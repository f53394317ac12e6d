/*
 * Drives one exchange channel through login, snapshot and logout against the TraderService
 * obtained from the connector. requestLogin registers this object as the service's ChannelListener
 * and calls login; the service then calls back connected, disconnected and modelClearedOn. Those
 * callbacks move the inner StateObject through its states, and each transition fires events to the
 * channel's listeners. Subclasses supply the snapshot request, the listening start and stop, and
 * the names of the snapshot requests. Debug logging formats messages with a MessageFormat cached
 * per thread.
 */
package se.fennevik.cf.scs.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.ChannelListener;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.cf.scs.ChannelState;
import se.fennevik.cf.scs.RequestType;

/**
 * A Channel represents a connection to an exchange.
 */
public abstract class ChannelImpl extends BaseChannelImpl implements ChannelListener {

	/**
	 * Supplies the TraderService, the log directory, the clean-login decision and the reporting of
	 * corrupted channel state.
	 */
	final Connector connector;
	/**
	 * Holds the state machine; every status query below delegates to it.
	 */
	final StateObject myState;

	
	/**
	 * noOfSnapshotRequests sizes the snapshot aggregator; request indexes 0 to n-1 are used by
	 * getFullStatus and requestIndexToString.
	 */
	ChannelImpl(String channelID, Connector connector, int noOfSnapshotRequests) {
		super(channelID, connector.getLogDirectory());
		this.connector = connector;
		myState = new StateObject(noOfSnapshotRequests);
	}

	/**
	 * Called by connected() only after the state has become CONNECTED_MAKING_SNAP_SHOT;
	 * setSnapshotSucess and setSnapshotFailed assert that this state still holds.
	 */
	abstract void makeSnapshot();
	

	@Override
	public abstract boolean isPublic();

	@Override
	public abstract boolean isPrivate();

	/**
	 * Called in requestLogin after the channel listener is re-registered and before login is sent.
	 */
	protected abstract void startListening();

	/**
	 * Called from disconnected() after the state change and disconnect events have been handled.
	 */
	protected abstract void stopListening();

	@Override
	public boolean promptForPassword() {
		log.trace("checking promptForPassword on channel {}", channelID);
		return connector.getTraderService().getConfig(channelID).getUseSessionPass();
	}

	void addListener(Class<? extends EventListener> type, EventListener l) {
		// Removing before adding keeps a repeated call from registering the same listener a second
		// time.
		listenerList.remove(l);
		listenerList.add(l);
	}

	void removeListener(Class<? extends EventListener> type, EventListener l) {
		listenerList.remove(l);
	}

	@Override
	public List<ChannelState> getHistory() {
		return myState.getHistory();
	}

	@Override
	public String toString() {
		String s = (isPublic() ? "Public " : "Private ");
		s += "[channelID=" + channelID + " -- ";
		s += "state=" + myState.toString() + " -- ";
		s += "isCompleted " + myState.isCompleted() + " -- ";
		s += "NoOfListeners=" + listenerList.size() + "]";
		return s;
	}

	/**
	 * Caches keyed by the calling thread, so each thread formats with its own MessageFormat, since
	 * MessageFormat instances are not synchronized; each map holds one pattern.
	 */
	private static final ConcurrentHashMap<Thread, MessageFormat> incomingTSafeMap = new ConcurrentHashMap<Thread, MessageFormat>(2);
	private static final ConcurrentHashMap<Thread, MessageFormat> outgoingTSafeMap = new ConcurrentHashMap<Thread, MessageFormat>(2);
	private static final ConcurrentHashMap<Thread, MessageFormat> outgoingSS_TSafeMap = new ConcurrentHashMap<Thread, MessageFormat>(2);

	protected void logIncoming(String callbackMethod, MarketModelWrap wrap, UpdateOp operation, String requestID) {
		// Returns before any lookup or formatting when debug logging is off.
		if (!log.isDebugEnabled())
			return;
		MessageFormat mf = incomingTSafeMap.get(Thread.currentThread());
		if (mf == null) {
			mf = new MessageFormat(">>>{0} on {1} Mth:{2} RequestID:{3}");
			incomingTSafeMap.put(Thread.currentThread(), mf);
		}
		// A null wrap is logged as <NONE>.
		String wrapStr = "<NONE>";
		if (wrap != null) {
			wrapStr = wrap.toLogString();
			if (wrap instanceof PrivateTradeWrap) {
				PrivateTradeWrap ptWrap = (PrivateTradeWrap) wrap;
				wrapStr += " Trade State:" + ptWrap.getTradeState();
			}

		}
		// A null requestID is printed as "Report"; for example, a null wrap with a null requestID
		// gives ">>>{op} on <NONE> Mth:{callback} RequestID:Report".
		Object obj[] = { operation, wrapStr, callbackMethod, requestID != null ? requestID : "Report" };
		log.debug(mf.format(obj));
	}

	protected void logOutgoing(MarketModelWrap wrap, RequestType operation, String requestID) {
		if (!log.isDebugEnabled())
			return;
		MessageFormat mf = outgoingTSafeMap.get(Thread.currentThread());
		if (mf == null) {
			mf = new MessageFormat("<<<{0} on {1} Mth:{2} RequestID:{3}");
			outgoingTSafeMap.put(Thread.currentThread(), mf);
		}
		// Unlike logIncoming, wrap must be non-null here because toLogString is called directly.
		Object obj[] = { operation, wrap.toLogString(), "Send", requestID };
		String s = mf.format(obj);
		// The two instanceof checks are independent, and each prepends its sub IDs ahead of the
		// formatted text.
		if (wrap instanceof PrivateTradeWrap) {
			PrivateTradeWrap tWrap = ((PrivateTradeWrap) wrap);
			String buySubID = tWrap.getBuySide().getSubId();
			String sellSubID = tWrap.getSellSide().getSubId();
			s = "BuySubID=" + buySubID + " SellSubID=" + sellSubID + " " + s;
		}
		if (wrap instanceof PrivateOrderWrap) {
			PrivateOrderWrap oWrap = ((PrivateOrderWrap) wrap);
			s = "OwnerSubID=" + oWrap.getOwnerSubId() + " " + s;
		}
		log.debug(s);
	}

	protected void logOutgoingSSRequest(String sendMethod, String requestID) {
		if (!log.isInfoEnabled())
			return;
		MessageFormat mf = outgoingSS_TSafeMap.get(Thread.currentThread());
		if (mf == null) {
			mf = new MessageFormat("<<<Snapshot Request For {0} RequestID:{1}");
			outgoingSS_TSafeMap.put(Thread.currentThread(), mf);
		}
		log.debug(mf.format(new Object[] { sendMethod, requestID }));
	}

	protected void logNonMatchingSnapshotReply(String replyType, String expectedRequestID, String replyID) {
		// Arguments are given in placeholder order: reply type, received ID, then expected ID.
		log.warn("ReplyID doesn''t match requestID. {} was called with replyID {} expected {} Snapshot Data will be ignored", new Object[] { replyType, replyID, expectedRequestID });
	}

	/**
	 * Starts a new named thread for each call and returns at once without waiting for it.
	 */
	void executeTask(Runnable run, String name) {
		final Thread t = new Thread(run);
		t.setName(name);
		t.start();
	}
	

	@Override
	public boolean isSynchronized(boolean ignoreStatus) {
		return myState.isSynchronized();
	}

	@Override
	public void requestLogin() {
		// A null credential makes requestLogin log in with the default password.
		requestLogin(null);
	}

	@Override
	public void requestLogin(String credential) {

		// Logins are accepted only from a disconnected state; otherwise nothing is sent to the
		// service.
		if (!myState.isDisconnected()) {
			log.debug("Requesting Login on non disconnected channel. Request will be Ignored");
			return;
		}

		boolean makeCleanLogin = false;
		// Asks the connector whether the service should reset state; the answer is passed as
		// login's third argument.
		makeCleanLogin = connector.makeCleanLogin(getChannelID());

		// The state becomes LOGGING_IN before login is sent, so that the connected callback, which
		// asserts LOGGING_IN, finds it set.
		myState.setConnecting();
		try {
			TraderService ts = connector.getTraderService();
			// Remove then add, so a listener left over from an earlier session is not registered
			// twice.
			ts.removeChannelListener(channelID, this);
			ts.addChannelListener(channelID, this);
			startListening();
			log.debug("Connection Info\n{}", connectionString(connector, channelID));
			log.info("Requesting login with reset={}", makeCleanLogin);
			long start = System.nanoTime();
			if (credential != null) {
				log.debug("Logging in using credential");
			} else {
				log.debug("Logging in using default password");
			}
			ts.login(channelID, credential, makeCleanLogin);
			long end = System.nanoTime();
			// Integer division of nanoseconds by 1,000,000; for example, 2,700,000 ns is logged as
			// 2 ms.
			log.trace("TradeState login returned after {} ms",  (end - start) / 1000000L);
		} catch (Exception e) {
			log.error("Got Error requesting login: " + e.getMessage(), e);
			// Any exception ends the attempt: the service is told to disconnect, the state becomes
			// CONNECT_FAILED, and both connect-failed and disconnected events fire.
			myState.setRequestLoginFailed(se.fennevik.cf.scs.ChannelListener.ConnectFailedReason.ERROR_REQUESTING_LOGIN);
		}

	}

	abstract void killPendingRequests();
	
	@Override
	public void requestLogout() {
		try {
			log.info("Requesting logout");
			// Ignored while disconnected, logging in or loading a snapshot, and after a failed
			// logout once more than two retries have been counted.
			if (myState.isDisconnected()) {
				log.debug("Requesting Logout on already disconnected channel. Request Ignored");
				return;
			} else if (myState.isLoggingIn()) {
				log.debug("requestLogout called on channel that is logging in. Request will be ignored");
				return;
			} else if (myState.isLoading()) {
				log.debug("requestLogout called on channel that is making snapshot. Request will be ignored");
				return;
			} else
			if (myState.isLogoutFailed() && myState.logoutAtempts>2) {
				return;
			}
			// LOGGING_OUT must be set before logout, so that a later LOGOUT_COMPLETE disconnect
			// maps to DISCONNECTED_OK.
			myState.setLoggingOut();
			connector.getTraderService().logout(channelID);

		} catch (Exception e) {
			log.warn("Logout Request Failed. Error:" + e.getMessage() + " will force disconnect", e);
			if (connector.getTraderService().getConnectedIds().contains(channelID)) {
				log.warn("ExchangeService considers this channel to be connected, as it is still inside getConnectedIds()");

			}
			// StateObject.disconnect only asks the service to drop the channel; it does not change
			// the state.
			myState.disconnect();
		}
	}

	@Override
	public boolean isLoading() {
		return myState.isLoading();
	}

	@Override
	public boolean isConnecting() {
		return myState.isLoggingIn();
	}

	@Override
	public boolean isConnected() {
		return myState.isConnected();
	}

	@Override
	public boolean isDisconnected() {
		return myState.isDisconnected();
	}

	/**
	 * @return true if this channel is ready to be used <br>
	 * (i.e it has completed synchronization with the server)
	 */
	@Override
	public boolean isReady() {
		// Ready means the current state reports completed, whether the snapshot succeeded, failed
		// or was not needed.
		return myState.isCompleted();
	}

	@Override
	public String getStatus() {
		return myState.getStatus();
	}

	@Override
	public String[] getFullStatus() {
		return myState.getFullStatus();
	}

	boolean isOkToSave() {
		// History is never cleared, so one failed snapshot at any time in this object's life
		// blocks saving.
		return myState.isDisconnected() && myState.isOkToSave();
	}

	void logSnapshotStatus() {
		StringBuilder sb = new StringBuilder();
		// The first entry is the overall state, followed by one entry per snapshot request.
		String currentStatus[] = getFullStatus();
		for (String s : currentStatus) {
			sb.append(s).append("\n");
		}
		log.trace(sb.toString());
	}

	@Override
	public ChannelState getState() {
		return myState.state;
	}

	@Override
	public void disconnect() {
		log.debug("Disconnecting Channel");
		// Does not change the state itself; a failure from the service is logged and swallowed.
		myState.disconnect();
		TraderService ts = connector.getTraderService();
		if (ts != null) {
			ts.removeChannelListener(channelID, this);
			log.debug("Removed Channel Listener");
		}
	}

	int noOfSnapshotRequests() {
		return myState.getSnapshotResult().noOfSnapshotRequests;
	}

	// snapShot related methods

	abstract String requestIndexToString(int requestIndex);

	/**
	 * Owns the current state, its history and the snapshot aggregator. Transitions change state
	 * while holding this object's lock and fire events after releasing it; setGotDisconnect and
	 * setLogOutFailed are the exceptions and act while holding it.
	 */
	class StateObject {

		ChannelState state = ChannelState.NEVER_CONNECTED;
		/**
		 * Appended on every setState and never trimmed; readers get a copy through getHistory.
		 */
		List<ChannelState> history = new ArrayList<ChannelState>();

		private final SnapshotResultAggregator snapshotResult;

		private StateObject(int noOfSnapshotRequests) {
			snapshotResult = new SnapshotResultAggregator(noOfSnapshotRequests, log);
		}

		/**
		 * copyConstructor
		 */
		@SuppressWarnings("unused")
		private StateObject(StateObject original) {
			state = original.state;
			snapshotResult = original.snapshotResult;
		}

		SnapshotResultAggregator getSnapshotResult() {
			return snapshotResult;
		}

		@Override
		public String toString() {
			return state.toString() + " is synchronized " + isSynchronized();
		}

		private void disconnect() throws IllegalStateException {
			try {
				log.debug("Resetting channel. Will call disconnect");
				connector.getTraderService().disconnect(channelID);
				log.debug("Channel disconnected? {}", getStatus());
			} catch (FMSException e) {
				log.debug("Failed to disconnect channel", e);
			}
		}

		private List<ChannelState> getHistory() {
			ArrayList<ChannelState> list;
			// Copied under the lock that setState also holds, so callers can iterate without
			// meeting concurrent appends.
			synchronized (this) {
				list = new ArrayList<ChannelState>(history);
			}
			return list;
		}

		// =========================================================
		// ==================State Transitions======================
		// =========================================================

		private void setConnecting() {
			// These assertions run only when assertions are enabled; otherwise the transition
			// proceeds from any state.
			assert isDisconnected() : "State Transition Error setting LOGGING_IN when state was not NEVER_CONNECTED, DISCONNECTED or DISCONNECTED OK Channel " + channelID;

			synchronized (this) {
				setState(ChannelState.LOGGING_IN);
			}
			fireConnecting(ChannelImpl.this);
		}

		private void setRequestLoginFailed(se.fennevik.cf.scs.ChannelListener.ConnectFailedReason reason) {
			assert state == ChannelState.LOGGING_IN : "State Transition Error setting CONNECT_FAILED when state was not LOGGING_IN  Channel " + channelID;
			// Only these two reasons trigger a hard disconnect on the service before
			// CONNECT_FAILED is set.
			if (reason == se.fennevik.cf.scs.ChannelListener.ConnectFailedReason.ALREADY_CONNECTED || reason == se.fennevik.cf.scs.ChannelListener.ConnectFailedReason.ERROR_REQUESTING_LOGIN) {
				try {
					log.info("Login failed due to {} will make a hard disconnect on channel", reason);
					connector.getTraderService().disconnect(channelID);
					log.info("Hard disconnect completed");
				} catch (FMSException e) {
					log.warn("Attempt to do hard disconnect on already connected channel failed",e);
				}
			}
			synchronized (this) {
				setState(ChannelState.CONNECT_FAILED);
			}
			fireConnectFailed(ChannelImpl.this, reason);
			// A disconnected event follows the connect-failed event, so listeners that only track
			// disconnects still see the attempt end.
			fireDisconnected(ChannelImpl.this, "Failed to connect",DisconnectReason.NONE);
		}

		private void setLoginOK() {
			assert state == ChannelState.LOGGING_IN : "State Transition Error setting CONNECTED when state was not LOGGING_IN  Channel " + ChannelImpl.this.toString();
			synchronized (this) {
				setState(ChannelState.CONNECTED);
			}
			fireLoggedIn(ChannelImpl.this);
		}

		private void setMakingSnapshot() {
			assert state == ChannelState.CONNECTED : "State Transition Error setting MAKING_SNAP_SHOT when state was not CONNECTED  Channel " + channelID;
			synchronized (this) {
				// Clearing first keeps results from an earlier snapshot out of the new attempt.
				snapshotResult.clear();
				setState(ChannelState.CONNECTED_MAKING_SNAP_SHOT);
			}
			fireSynchronizingFromServer(ChannelImpl.this);
		}

		private void setSnapshotNotNeeded() {
			synchronized (this) {
				setState(ChannelState.CONNECTED_SNAP_SHOT_NOT_NEEDED);
				snapshotResult.setNotNeeded();
			}
			fireChannelReady(ChannelImpl.this);
		}

		private void setLoggingOut() {
			// Allowed from any connected state and from LOGOUT_FAILED or LOGGING_OUT, which the
			// retry path in setLogOutFailed relies on.
			assert isConnected() || state == ChannelState.LOGOUT_FAILED || state == ChannelState.LOGGING_OUT : "State Transition Error setting LOGGING_OUT when state was not connected  Channel " + ChannelImpl.this.toString();
			synchronized (this) {
				setState(ChannelState.LOGGING_OUT);
			}
		}

		/**
		 * Counts logout retries; it goes back to 0 only after a successful hard disconnect.
		 */
		private int logoutAtempts = 0;
		private void setLogOutFailed() {
			assert state == ChannelState.LOGGING_OUT : "Got logout failed while not in state LOGGING out. Channel " + ChannelImpl.this.toString();
			synchronized (this) {
				Set<String> connected = connector.getTraderService().getConnectedIds();
				// If the service no longer lists the channel, this is treated as a disconnect;
				// from LOGGING_OUT with INVALID_STATE that yields DISCONNECTED.
				if (!connected.contains(channelID)) {
					setGotDisconnect(DisconnectReason.INVALID_STATE);
					return;
				}
				// The hard-disconnect branch runs only once the counter already exceeds 2.
				if(logoutAtempts>2) {
					log.debug("We have made two failed logout attempts, will try to hard disconnect channel");
					try {
						connector.getTraderService().disconnect(channelID);
					} catch (FMSException e) {
						String logString = "Channel " + channelID + " failed to forcefully disconnect underlying channel. This was done after failing to request a normal logout. Channel state may be corrupted";
						log.error(logString);
						// A failed hard disconnect is reported through the connector and leaves
						// the channel in FATAL_ERROR.
						connector.throwChannelStateCorrupted(ChannelImpl.this, "Channel Disconnect Failed", logString, e);
						setState(ChannelState.FATAL_ERROR);
						return;
					}
					logoutAtempts = 0;
					return;
				}
				setState(ChannelState.LOGOUT_FAILED);
				logoutAtempts++;
				log.debug("Logout Failed. Trying to logout a {} time",logoutAtempts);
				// Retries while still holding this lock, which is allowed because Java locks are
				// reentrant. The counter goes 0 to 1 to 2 to 3 over three failures, and at 3
				// requestLogout returns without sending.
				requestLogout();
			}
		}

		

		/**
		 * Maps the current state and the reported reason to the next state, then fires
		 * disconnected while still holding the lock.
		 */
		private void setGotDisconnect(DisconnectReason dr) {
			String reason = "Unknown";
			synchronized (this) {
				switch (state) {
					case LOGGING_IN :
						setState(ChannelState.CONNECT_FAILED);
						reason = "Failed to Connect, while logging in.";
						// The disconnect reason is converted to the connect-failed reason that
						// listeners receive.
						se.fennevik.cf.scs.ChannelListener.ConnectFailedReason cfr = se.fennevik.cf.scs.ChannelListener.ConnectFailedReason.convertCFReason(dr);
						fireConnectFailed(ChannelImpl.this, cfr);
						break;
					case LOGGING_OUT :
						if (dr == DisconnectReason.LOGOUT_COMPLETE) {
							setState(ChannelState.DISCONNECTED_OK);
							reason = "Due to previous logout call.";

						} else if (dr == DisconnectReason.CLIENTSIDE_FORCE) {
							setState(ChannelState.DISCONNECTED_FORCEFULLY);
							reason = "Client made disconnect";

						} else {
							setState(ChannelState.DISCONNECTED);
						}
						break;
					// The state stays unchanged here, but the disconnected event below still
					// fires, with "Unknown" as its text.
					case DISCONNECTED_OK :
						// do nothing
						break;
					default :
						// Any other state goes to DISCONNECTED_FORCEFULLY for a client-side force
						// and to DISCONNECTED for anything else.
						if (dr == DisconnectReason.CLIENTSIDE_FORCE) {
							setState(ChannelState.DISCONNECTED_FORCEFULLY);
							reason = "Client made disconnect";
						} else {
							setState(ChannelState.DISCONNECTED);
						}
						break;
				}
				log.trace("Will call fireDisconnected we have {} listeners", listenerList);
				fireDisconnected(ChannelImpl.this, reason, dr);
			}
		}

		void setSnapshotSucess() {
			assert state == ChannelState.CONNECTED_MAKING_SNAP_SHOT : "State Transition Error setting SNAP_SHOT_SUCESS when state was not MAKING_SNAP_SHOT  Channel " + ChannelImpl.this.toString();
			synchronized (this) {
				setState(ChannelState.CONNECTED_SNAP_SHOT_SUCESS);
			}
			fireSynchronizationFromServerSucess(ChannelImpl.this);
			fireChannelReady(ChannelImpl.this);
		}

		void setSnapshotFailed() {
			// Counts successful requests; for example, 3 requests with 2 OK gives "1 out of 3
			// snapshots failed".
			int noOfReqs = snapshotResult.noOfSnapshotRequests;
			int ok = 0;
			for (int i = 0; i < noOfReqs; i++) {
				if (snapshotResult.isOK(i)) {
					ok++;
				}
			}
			setSnapshotFailed(noOfReqs - ok + " out of " + noOfReqs + " snapshots failed");
		}

		void setSnapshotFailed(String status) {
			assert state == ChannelState.CONNECTED_MAKING_SNAP_SHOT : "State Transition Error setting SNAP_SHOT_FAILED when state was not MAKING_SNAP_SHOT  Channel " + channelID;
			synchronized (this) {
				setState(ChannelState.CONNECTED_SNAP_SHOT_FAILED);
			}
			fireSynchronizationFromServerFailed(ChannelImpl.this, status);
			// The channel is still announced as ready after a failure, and the failure stays in
			// history, which blocks isOkToSave.
			fireChannelReady(ChannelImpl.this);
		}

		// =========================================================
		// ==================End of State Transitions===============
		// ==================Query state Methods====================
		// =========================================================

		void setState(ChannelState state) {
			// The old state is read for the log before the lock is taken.
			log.debug("{}->{}", this.state, state);

			synchronized (this) {
				this.state = state;
				history.add(state);
				// Entering any disconnected or failed state discards the snapshot results.
				switch (state) {
					case DISCONNECTED_OK :
					case NEVER_CONNECTED :
					case DISCONNECTED :
					case CONNECT_FAILED :
					case DISCONNECTED_FORCEFULLY :
						snapshotResult.clear();
						break;
					default :
						break;

				}
			}
		}

		public boolean isCompleted() {
			return state.isCompleted();
		}

		public String getStatus() {
			return state.toString();
		}

		public boolean isSynchronized() {
			return state.isSynchronized();
		}

		public boolean isLogoutFailed() {
			return (state == ChannelState.LOGOUT_FAILED);
		}

		public boolean isConnected() {
			boolean connected;
			synchronized (this) {
				connected = state.isConnected();
			}
			return connected;
		}

		public boolean isDisconnected() {
			boolean disconnected;
			synchronized (this) {
				disconnected = state.isDisconnected();
			}
			return disconnected;
		}

		public boolean isLoading() {
			return state.isLoading();
		}

		public boolean isLoggingIn() {
			return (state == ChannelState.LOGGING_IN);
		}

		public String[] getFullStatus() {
			// Size is 1 + n; for example, n = 2 gives [state, name0:status, name1:status].
			String fullStatus[] = new String[1 + noOfSnapshotRequests()];
			fullStatus[0] = getStatus();
			for (int i = 0; i < noOfSnapshotRequests(); i++) {
				String val = snapshotResult.getStatus(i);
				fullStatus[i + 1] = requestIndexToString(i) + ":" + val;
			}
			return fullStatus;
		}

		public boolean isOkToSave() {
			List<ChannelState> previousStates = getHistory();
			return (!previousStates.contains(ChannelState.CONNECTED_SNAP_SHOT_FAILED));
		}

	}

	@Override
	public void modelClearedOn(String channel) {
		log.debug("modelClearedOn");
		fireModelCleared(this);
		
		// Listeners have already been told the model was cleared before this throws for any state
		// other than LOGGING_IN or a disconnected one.
		if(myState.state!=ChannelState.LOGGING_IN && !myState.state.isDisconnected()){
			throw new IllegalStateException("modelClearedOn called when not disconnected or in LOGGING_IN state, this is not supported and may give strange results. ChannelInfo:"+toString());
		}
		
	}


	@Override
	public void connected(String channelID, boolean stateLost) {
		// Must come first, because it asserts LOGGING_IN and moves the state to CONNECTED before
		// the snapshot decision.
		myState.setLoginOK();
		if (stateLost) {
			log.debug("Server informs that reset state is necessary on channel");
			// When state was lost, pending requests are dropped before the new snapshot is
			// requested.
			killPendingRequests();
		}
		log.info("Logged In. StateLost={}: Will Make Snapshot={}", stateLost, stateLost);
		// Request a snapshot when the server reports that state was lost
		if (stateLost) {
			log.trace("Asking for snapshot on channel...");
			// Moves to CONNECTED_MAKING_SNAP_SHOT and clears the aggregator before the subclass
			// sends its requests.
			myState.setMakingSnapshot();
			makeSnapshot();
		} else {
			// With no state lost, the channel goes straight to CONNECTED_SNAP_SHOT_NOT_NEEDED and
			// channel-ready fires at once.
			myState.setSnapshotNotNeeded();
		}
	}

	@Override
	public void disconnected(String channelID, DisconnectReason reason) {
		log.info("Disconnected on channel {}. CF Reason was {}", channelID,reason);
		// State and disconnect events are handled before listening stops.
		myState.setGotDisconnect(reason);
		stopListening();
	}

}
