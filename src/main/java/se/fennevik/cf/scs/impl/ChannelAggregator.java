/*
 * Presents a set of child channels as one Channel. Commands such as login, logout and disconnect
 * fan out to every child, and queries combine child answers with any-child or all-children rules.
 * The aggregate state comes from an ordered series of checks. Child events reach a single inner
 * listener, which forwards per-child events unchanged and fires aggregate events on this object
 * only when the combined condition holds; flags keep connecting and synchronizing from firing more
 * than once per cycle. Aggregators can nest, and ID lookup, ID listing, save checks and
 * isSomeConnected recurse into nested aggregators.
 */
package se.fennevik.cf.scs.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;
import se.fennevik.cf.scs.ChannelState;

/**
 * A composite of multiple underlying Channels.
 */
public class ChannelAggregator extends BaseChannelImpl 
{
	/**
	 * Unmodifiable view installed by setChannels, starting empty. With no children, all-children
	 * checks such as isConnected and isDisconnected return true and any-child checks return false.
	 */
	private Collection<? extends Channel> channels;
	
	/**
	 * One shared instance is attached to every child; addChannelListener removes before adding, so
	 * attaching it again does not duplicate events.
	 */
	final MyChannelListener myChannelListener = new MyChannelListener();

	ChannelAggregator(String channelID, String logDirectory)
	{
		super(channelID, logDirectory);
		
		channels = Collections.emptyList();
	}
	
	
	protected void setChannels(Collection<? extends Channel> channels)
	{
		// Detaching the old children first stops them from driving this aggregator's events after
		// replacement.
		for(Channel c : this.channels)
			c.removeChannelListener(myChannelListener);
		
		// An unmodifiable view, not a copy, so later changes the caller makes to the passed
		// collection are still visible here.
		this.channels = Collections.unmodifiableCollection(channels);
		
		for(Channel c : channels)
			c.addChannelListener(myChannelListener);
	}
	
	/**
	 * Return the channels aggregated into this ChannelAggregator
	 * @return an immutable collection of underlying Channels
	 */
	protected Collection<? extends Channel> getChannels()
	{
		return channels;
	}
	
	/**
	 * Depth-first search: a direct child's own ID is checked before its descendants, the first
	 * match wins, and null is returned when nothing matches.
	 */
	public Channel getAggregatedChannel(String id)
	{
		for(Channel c : channels)
		{
			if (c.getChannelID().equals(id))
				return c;
			if(c instanceof ChannelAggregator)
			{
				Channel child = ((ChannelAggregator)c).getAggregatedChannel(id);
				if(child != null)
					return child;
			}
		}
		return null;
	}
	
	public Collection<String> getAllChannelIDs()
	{
		// Pre-order listing with duplicates kept. Example: children A (an aggregator of X and Y)
		// and B give [A, X, Y, B]. The capacity of 6 is only a sizing hint.
		Collection<String> ids = new ArrayList<>(6);
		
		for(Channel c : channels)
		{
			ids.add(c.getChannelID());
			if(c instanceof ChannelAggregator) 
			{
				ChannelAggregator ca = (ChannelAggregator) c;
				ids.addAll(ca.getAllChannelIDs());
			}
		}
		return ids;
	}

	@Override
	public String[] getFullStatus()
	{
		// Each child contributes a header "Status <id>" followed by its own status lines, in
		// iteration order.
		ArrayList<String> al = new ArrayList<>();
		for(Channel c : channels)
		{
			al.add("Status " + c.getChannelID());
			String[] fs = c.getFullStatus();
			for(String s : fs)
				al.add(s);
		}
		return al.toArray(new String[al.size()]);
	}
    

    
	/**
	 * Disconnect the all of the underlying Channels
	 */
	@Override
	public void disconnect() throws IllegalStateException
	{
		for(Channel c : channels)
		{
			// Children that are already disconnected are skipped.
			if(!c.isDisconnected())
				c.disconnect();
		}
	}

	@Override
	public boolean isLeafChannel()
	{
		return false;
	}

	@Override
	public List<Channel> getChildChannels()
	{
		// Returns a fresh list, so callers may modify it without affecting the aggregated set.
		return new ArrayList<>(channels);
	}
	
	public int getNoOfChannels()
	{
		return channels.size();
	}

	@Override
	public boolean promptForPassword()
	{
		for(Channel c : channels)
		{
			if(c.promptForPassword())
				return true;
		}
		return false;
	}
	
	/**
	 * This history list is not insert order
	 */
	@Override
    public List<ChannelState> getHistory()
    {
        List<ChannelState> history = new ArrayList<>();
        for(Channel c : channels)
            history.addAll(c.getHistory());
        return history;
    }
    
	@Override
    public String getStatus()
    {
        StringBuilder sb = new StringBuilder();
        for(Channel c : channels)
            sb.append(c.getStatus() + "\n");
        return sb.toString();
    }

	@Override
	public ChannelState getState()
	{
		// The first matching check wins, so order matters where conditions overlap. With no
		// children, isConnecting is false, isConnected is true but isLoading is false, and
		// isDisconnected is true, so DISCONNECTED_OK is returned. If no check matches, an
		// IllegalStateException is thrown.
		if(isConnecting())
			return ChannelState.LOGGING_IN;
		if(isConnected() && isLoading())
			return ChannelState.CONNECTED_MAKING_SNAP_SHOT;
		if(isDisconnected())
			return ChannelState.DISCONNECTED_OK;
		if(isAllSnapshotOk())
			return ChannelState.CONNECTED_SNAP_SHOT_SUCESS;
		if(isSomeSnapshotFailed())
			return ChannelState.CONNECTED_SNAP_SHOT_FAILED;
		if(isAllConnectFailed())
			return ChannelState.CONNECT_FAILED;
		if(isConnected())
			return ChannelState.CONNECTED;
		
		throw new IllegalStateException("Undefined state in ChannelAggregator");
	}


	@Override
	public boolean isConnecting()
	{
		for(Channel c : channels)
		{
			if(c.isConnecting())
			{
				return true;
			}
		}
		return false;
	}	
	
	private boolean isSomeSnapshotFailed()
	{
		for(Channel c : channels)
		{
			if(c.getState() == ChannelState.CONNECTED_SNAP_SHOT_FAILED)
				return true;
		}
		return false;
	}	
	
	private boolean isAllSnapshotNotNeeded()
	{
		for(Channel c : channels)
		{
			if(c.getState() != ChannelState.CONNECTED_SNAP_SHOT_NOT_NEEDED)
				return false;
		}
		return true;
	}
	
	/**
	 * CONNECTED_SNAP_SHOT_NOT_NEEDED counts as success alongside CONNECTED_SNAP_SHOT_SUCESS.
	 */
	private boolean isAllSnapshotOk()
	{
		for(Channel c : channels)
		{
			ChannelState cs = c.getState();
			if(cs != ChannelState.CONNECTED_SNAP_SHOT_NOT_NEEDED && cs != ChannelState.CONNECTED_SNAP_SHOT_SUCESS)
				return false;
		}
		return true;
	}
	
	private boolean isAllConnectFailed()
	{
		for(Channel c : channels)
		{
			ChannelState cs = c.getState();
			if(cs != ChannelState.CONNECT_FAILED)
				return false;
		}
		
		return true;
	}


	@Override
	public boolean isPrivate()
	{
		for(Channel c : channels)
		{
			if(c.isPrivate())
				return true;
		}
		return false;
	}


	@Override
	public boolean isPublic()
	{
		for(Channel c : channels)
		{
			if(c.isPublic())
				return true;
		}
		return false;
	}
	
	@Override
	public boolean isSynchronized(boolean ignoreStatus)
	{
		for(Channel c : channels)
		{
			if(!c.isSynchronized(ignoreStatus))
				return false;
		}
		
		return true;
	}


	@Override
	public void logListenerList()
	{
		for(Channel c : channels)
		{
			c.logListenerList();
		}
	}


	@Override
	public void requestLogin()
	{
		for(Channel cs : channels)
		{
			cs.requestLogin();
		}
	}

	@Override
	public void requestLogin(String credential)
	{
		for(Channel cs : channels)
		{
			cs.requestLogin(credential);
		}
	}


	@Override
	public void requestLogout()
	{
		for(Channel cs : channels)
		{
			cs.requestLogout();
		}
	}


	@Override
	public boolean isReady()
	{
		// Disconnected children are ignored, and any other child that is not ready makes the
		// result false. Otherwise the result is true only if at least one child is connected.
		// Example: A disconnected and B connected and ready gives true; all children disconnected
		// gives false.
		boolean oneConnected = false;
		for(Channel cs : channels)
		{
			if(cs.isDisconnected())
			{
				continue;
			}
			else
			{
				if(cs.isConnected())
					oneConnected = true;
				if(!cs.isReady())
				{
					log.trace("Child channel " + cs.getChannelID() + " is not ready. isReady will return false. Channel Status was" +cs.getStatus());
					return false;
				}
			}
		}
		
		return oneConnected;
	}


	@Override
	public boolean isLoading()
	{
		for(Channel cs : channels)
		{
			if(cs.isLoading())
				return true;
		}
		
		return false;
	}


	@Override
	public boolean isConnected()
	{
		for(Channel cs : channels)
		{
			if(!cs.isConnected())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Children that are neither ChannelImpl nor ChannelAggregator are not consulted.
	 */
	boolean isOkToSave()
	{
		for(Channel cs : channels)
		{
			if(cs instanceof ChannelImpl)
			{
				ChannelImpl ci = (ChannelImpl ) cs;
				if(!ci.isOkToSave())
					return false;
			}
			else if(cs instanceof ChannelAggregator)
			{
				ChannelAggregator ca = (ChannelAggregator) cs;
				if(!ca.isOkToSave())
					return false;
			}
		}
		return true;
	}

	public boolean isSomeConnected()
	{
		for(Channel cs : channels)
		{
			// A nested aggregator counts if any of its children is connected, whereas its
			// isConnected would require all of them.
			if(cs instanceof ChannelAggregator ? ((ChannelAggregator) cs).isSomeConnected() : cs.isConnected())
				return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isDisconnected()
	{
		for(Channel cs : channels)
		{
			if(!cs.isDisconnected())
				return false;
		}
		
		return true;
	}

	private class MyChannelListener implements ChannelListener 
	{
		/**
		 * Volatile flags for once-per-cycle firing. The disconnected handler resets the connecting
		 * and syncing flags, so the next connection attempt fires again.
		 */
		volatile boolean hasFiredConnecting = false;
		volatile boolean hasFiredIsSyncing = false;
		volatile boolean hasFiredIsReady = false;
		
		MyChannelListener()
		{ }
		
		@Override
		public String toString()
		{
			return "TraderStateConnector";
		}
		
		@Override
		public synchronized void connecting(final Channel channel)
		{
			if(!hasFiredConnecting)
			{
				fireConnecting(ChannelAggregator.this);
				hasFiredConnecting = true;
			}
		}
		
		@Override
		public synchronized void channelReady(final Channel channel)
		{
			log.debug("Channel {} is ready", channel.getChannelID());
			// The child's change is always reported, but the aggregate channelReady fires only
			// when isReady holds, and it can fire again as later children become ready.
			fireChildChannelStateChanged(channel);
			if (isReady())
			{
				log.debug("All channels have either completed login and snapshot or failed to login");
				fireChannelReady(ChannelAggregator.this);
			}
			else
			{
				log.debug("Although {} is ready other channels have not yet completed", channel.getChannelID()); 
			}
		}

		@Override
		public void connectFailed(final Channel channel, final ConnectFailedReason reason)
		{
			// If every child is now disconnected, the failure is reported for the aggregate as
			// well. Otherwise the failed child may have been the last one blocking readiness, so
			// readiness is rechecked.
			fireConnectFailed(channel, reason); //Forward the original one
			
			if(isDisconnected())
				fireConnectFailed(ChannelAggregator.this, reason);
			else
			{
				log.info("{} failed to connect. State is {} isReady={}", channel.getChannelID(), channel.getStatus(), isReady());
				if(isReady())
					fireChannelReady(ChannelAggregator.this);
			}
		}
		
		@Override
		public void disconnected(Channel channel, String reason, DisconnectReason dr)
		{
			fireChildChannelStateChanged(channel);
			
			// The aggregate disconnects only when all children are down; a partial disconnect may
			// instead leave the remaining children ready.
			if(isDisconnected())
				fireDisconnected(ChannelAggregator.this, "All underlying channels disconnected", dr);
			else if(isReady())
				fireChannelReady(ChannelAggregator.this);
			
			hasFiredConnecting = false;
			hasFiredIsSyncing = false;
		}

		@Override
		public void loggedIn(Channel channel)
		{
			fireChildChannelStateChanged(channel);
			// Aggregate loggedIn fires only when every child is connected, which is normally on
			// the last child's login.
			if(isConnected())
			{
				fireLoggedIn(ChannelAggregator.this);
			}
		}


		@Override
		public void synchronizationFromServerFailed(Channel channel, String failReason)
		{
			fireSynchronizationFromServerFailed(channel, failReason);	//Forward the original
		}


		@Override
		public void synchronizationFromServerSucess(Channel channel)
		{
			// Aggregate success fires only once all children report synchronized, checked with
			// ignoreStatus false.
			if(isSynchronized(false))
				fireSynchronizationFromServerSucess(ChannelAggregator.this);
		}

		@Override
		public synchronized void synchronizingFromServer(Channel channel)
		{
			if(!hasFiredIsSyncing)
			{
				// The flag is set before firing, unlike in connecting, so a re-entrant call from a
				// listener cannot fire a second time.
				hasFiredIsSyncing = true;
				fireSynchronizingFromServer(ChannelAggregator.this);
			}
		}

		@Override
		public final void dataReceived(Channel channel, String verbose, MarketModelWrap mmw)
		{
			//Always forward the original
			fireDataReceived(channel, verbose, mmw);
		}

		@Override
		public void modelCleared(Channel channel)
		{
			fireModelCleared(channel);
		}
		
		/**
		 * State changes reported by a nested aggregator about its own children are not passed
		 * further up.
		 */
		@Override
		public void childChannelStateChanged(Channel channel) { // NOTHING TO DO		
		}
	}

}
