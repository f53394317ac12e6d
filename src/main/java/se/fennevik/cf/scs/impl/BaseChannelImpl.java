/*
 * Shared base for channel implementations. It holds the per-channel loggers, the listener list and
 * an optional file log, and delivers lifecycle events to listeners. The constructor calls
 * isLeafChannel() before any subclass field initializers have run, so overrides must return a
 * value that does not depend on subclass state. Only leaf channels get a file handler. close()
 * releases that handler and drops every listener. The fire methods share one pattern: they walk a
 * snapshot of the listener list, call only ChannelListener entries, and catch each listener's
 * Exception so that a failing listener does not stop delivery to the ones after it.
 */
package se.fennevik.cf.scs.impl;

import java.io.File;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;
import se.fennevik.cf.scs.EventType;

/**
 * An implementation of the Channel interface
 */
abstract class BaseChannelImpl implements Channel
{
	/**
	 * SLF4J logger named "se.fennevik.cf.fms.service.Channel." plus the channel ID; julLog below
	 * uses the same name and is the logger that file and added handlers attach to.
	 */
	protected final Logger log;
	protected final java.util.logging.Logger julLog;
	protected final String channelID;
	/**
	 * Copy-on-write, so every fire loop iterates a snapshot and listeners may add or remove
	 * themselves during delivery without a ConcurrentModificationException. Entries are typed
	 * EventListener, which is why the fire methods filter with instanceof ChannelListener.
	 */
	protected final List<EventListener> listenerList;
	
	/**
	 * Stays null for non-leaf channels, when no log directory is given, or when the file could not
	 * be opened, so close() must null-check it.
	 */
	private final FileHandler fileHandler;
	
	BaseChannelImpl(
		final String channelID, 
		String logDirectory)
	{
		this.channelID = channelID;
		String loggerName = "se.fennevik.cf.fms.service.Channel." + channelID;
		
		this.log = LoggerFactory.getLogger(loggerName);
		this.julLog = java.util.logging.Logger.getLogger(loggerName);
		
		this.listenerList = new CopyOnWriteArrayList<>();
		
		// Virtual call from the constructor; for ChannelAggregator it returns false, so
		// aggregators never open a file.
		if(isLeafChannel())
		{
			this.fileHandler = createLogHandler(logDirectory);
		}
		else
		{
			this.fileHandler = null;
		}
	}
	
	@Override
	public void addLogHandler(Handler h)
	{
		julLog.addHandler(h);
	    // A null level means the logger inherits its parent's level, which may filter FINE
	    // records. The level is forced to FINE only in that case, so a level that was already set
	    // explicitly is kept.
	    if (julLog.getLevel() == null)
	    {
	      julLog.setLevel(Level.FINE);
	    }
	}


	@Override
	public void removeLogHandler(Handler h)
	{
		julLog.removeHandler(h);
	}

	@Override
	public int compareTo(Channel o)
	{
		// Leaf channels sort before aggregators and ties are broken by channel ID. Example: a leaf
		// "B" compared with an aggregator "A" gives -1, while two leaves "A" and "B" compare by
		// string order.
		if(this.isLeafChannel() == o.isLeafChannel())
		{
			return channelID.compareTo(o.getChannelID());
		}
		else
		{
			if(this.isLeafChannel())
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Package-private teardown; after it no listener receives events from this channel.
	 */
	void close() 
	{
		if(fileHandler!=null)
			fileHandler.close();
	
		listenerList.clear();
	}

	@Override
	public void addChannelListener(ChannelListener tl)
	{
		// Removing first keeps a listener registered at most once, and re-adding an existing
		// listener moves it to the end of the delivery order.
		listenerList.remove(tl);
		listenerList.add(tl);
	}
	
	@Override
	public void removeChannelListener(ChannelListener tl)
	{
		listenerList.remove(tl);
	}

	@Override
	public String getChannelID()
	{
		return channelID;
	}
	
	/*************************************************************************
	 *                                                                       *
	 *   Logging Support Methods                                             *
	 *                                                                       *
	 *************************************************************************/
	
	
	private FileHandler createLogHandler(String logDirectory)
	{
		// A null or empty directory disables file logging without error.
		if(logDirectory == null || logDirectory.equals(""))
		{
			log.debug("No key scs.logDir found in preferences. File logging for channles disabled");
			return null;
		}
		try
		{
			// Example: directory "logs" and channel "ch1" give "logs/ch1_%u.txt" where the
			// separator is '/'. The %u is a unique number that FileHandler fills in when the file
			// is already locked.
			String pattern = logDirectory + 
					File.separatorChar + getChannelID() + "_%u.txt";
			
			// Limit 50*1024*1024 = 52,428,800 bytes with a count of 1 gives a single generation,
			// so the file starts over when full. append=false truncates any existing file on open.
			FileHandler fh = new FileHandler(pattern, 50*1024*1024, 1, false);
			fh.setFormatter(new SimpleFormatter());
			// Routed through addLogHandler, so the logger level drops to FINE if it was unset.
			addLogHandler(fh);
			
			return fh;
		}
		catch(Exception e)
		{
			// Failure is only logged at debug level; construction continues without file logging.
			log.debug("Failed to create log file for channel " +  getChannelID(), e);
			return null;
		}		
	}
	

	/**
	 * Builds a multi-line description of the configured connection, one "label:value" line per
	 * field, with "Missing" for null values. The last line lists each address as "host:port " with
	 * no trailing newline. Returns "Not Initialized" when the connector has no init.
	 */
	public static String connectionString(Connector con, String channelID)
	{
		if(con.hasInit())
		{
			ChannelConfig config = con.getTraderService().getConfig(channelID);
			StringBuffer sb = new StringBuffer();
			append(sb, "Username:", config.getUser());
			append(sb, "Localname:", config.getLocalName());
			append(sb, "Remotename:", config.getRemoteName());
			// Concatenation with "" always yields a non-null string, so this label never prints
			// "Missing".
			append(sb, "Prompt Login Pwd:", "" + config.getUseSessionPass());
			List<ChannelConfig.Address> addresses = config.getAddresses();
			sb.append("Addresses: ");
			
			for(ChannelConfig.Address cca : addresses)
				sb.append(cca.getHost() + ":" + cca.getPort() + " ");
						
			return sb.toString();
		}
		else
		{
			return "Not Initialized";
		}		
	}
	
	private final static void append(StringBuffer sb, String label, String s)
	{
		if(s != null)
			sb.append(label).append(s).append("\n");
		else
			sb.append(label).append("Missing").append("\n");
	}

	@Override
	public void logListenerList()
	{
		StringBuilder sb = new StringBuilder();
		// Built as a single message and logged at trace level, so nothing is written unless trace
		// is enabled.
		sb.append(listenerList.size() + " Listeners on channel " + channelID + "\n");
		for(EventListener cl : listenerList)
		{
			sb.append(cl.toString() + "\n");
		}
		log.trace(sb.toString());
	}

	
	/*************************************************************************
	 *                                                                       *
	 *   Utility Methods                                                     *
	 *                                                                       *
	 *************************************************************************/
	
	protected void handleNotificationException(Exception e, MarketModelWrap wrap, String event, UpdateOp op, 
		EventType type, EventListener listener)
	{
		// Both overloads delegate to Util, passing this channel's logger so failures appear in the
		// channel's own log.
		Util.handleNotificationException(log, e, wrap, event, op, type, listener);
	}
	
	
	protected void handleNotificationException(Exception e, String event, EventListener listener)
	{
		Util.handleNotificationException(log, e, event, listener);
	}
	
	/*************************************************************************
	 *                                                                       *
	 *   Event Firing Methods                                                *
	 *                                                                       *
	 *************************************************************************/
	
	
	protected void fireConnecting(Channel c)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).connecting(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "connecting", l);
				}
			}
		}
	}
	
	protected void fireChannelReady(Channel c)
	{
		log.trace("Firing ChannelReady Event");
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).channelReady(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "channelReady", l);
				}
			}
		}
	}		
	
	protected void fireConnectFailed(Channel c, ChannelListener.ConnectFailedReason reason)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).connectFailed(c, reason);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "connectFailed", l);
				}
			}
		}
	}
	
	protected void fireLoggedIn(Channel c)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).loggedIn(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "loggedIn", l);
				}
			}
		}
	}	
	
	protected void fireDisconnected(Channel c, String reason, DisconnectReason dr)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					// Traced per listener before delivery, so a hanging listener can be identified
					// from the log.
					log.trace("Firing disconnect event to " + l);
					((ChannelListener) l).disconnected(c, reason, dr);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "disconnected", l);
				}		
			}
		}
	}		
	
	protected void fireSynchronizationFromServerSucess(Channel c)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).synchronizationFromServerSucess(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "synchronizationFromServerSucess", l);
				}		
			}
		}
	}
	
	protected void fireSynchronizationFromServerFailed(Channel c, String reason)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{

					((ChannelListener) l).synchronizationFromServerFailed(c, reason);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "synchronizationFromServerFailed", l);
				}
			}
		}
	}
	
	protected void fireSynchronizingFromServer(Channel c)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).synchronizingFromServer(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "synchronizingFromServer", l);
				}
			}
		}
	}
	
	protected void fireDataReceived(Channel c, String verbose, MarketModelWrap wrap)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).dataReceived(c, verbose, wrap);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "dataReceived", l);
				}
			}
		}
	}
	
	protected void fireModelCleared(Channel c)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).modelCleared(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "modelCleared", l);
				}
			}
		}
	}	
	
	protected void fireChildChannelStateChanged(Channel c)
	{
		for(EventListener l : listenerList)
		{
			if(l instanceof ChannelListener)
			{
				try
				{
					((ChannelListener) l).childChannelStateChanged(c);
				}
				catch(Exception e)
				{
					handleNotificationException(e, "childChannelStateChanged", l);
				}
			}
		}
	}

	@Override
	public Logger getLogger()
	{
		return log;
	}
}
