package se.fennevik.cf.scs;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.BoundedRangeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.service.ServerTime;
import se.fennevik.cf.scs.impl.Connector;
import se.fennevik.cf.scs.impl.EventUnicasterImpl;
import se.fennevik.cf.ssl.SSLProxyListener;
import se.fennevik.cf.util.IOUtil;

/** This class is the ConnectionService. The class has three objectives - 1) mange the channel, 2)
 * delegation calls to the Channel class, 3) be used by GUI via the NGMConnectionService interface.
 * 
 */
public class CFConnectionService implements NGMConnectionService {
	/**
	 * Set only by clearCache and never reset here, so after a cache clear every later
	 * storeStateToDisk call on this instance is ignored and returns false.
	 */
	boolean dontSaveAsCacheWasCleared = false;
	private DataModel dataModel;

	/**
	 * Creates a new ConnectionService-class.
	 * 
	 * @param pref
	 *            - settings to try.
	 * @param priConfig
	 *            - settings the private channel
	 * @param pubConfig
	 *            - settings the public channels
	 */
	public CFConnectionService(Properties pref, SCSChannelConfig priConfig, List<SCSChannelConfig> pubConfig) {
		this.pref = pref;
		tsc = new Connector(pref, priConfig, pubConfig);
	}

	public void addServiceListener(ServiceListener listener) {
		tsc.addServiceListener(listener);
	}

	public void addSSLProxyListener(SSLProxyListener listener) {
		tsc.addSSLProxyListener(listener);
	}

	public void removeSSLProxyListener(SSLProxyListener listener) {
		tsc.removeSSLProxyListener(listener);
	}

	public DataModel getDataModel() {
		// Created on the first call and the same instance returned afterwards.
		if (dataModel == null)
			dataModel = new DataModel(tsc.getTraderService(), this);
		return (dataModel);
	}

	public String getTraderGroupID() {
		return (tsc.getLocalName());
	}

	public String getParticipantID() {
		String traderGroupID = tsc.getLocalName();
		// The participant ID is the part of the trader group ID before the first '-', e.g.
		// "ABC-01" gives "ABC". Without a '-' the fixed text "Bad TraderGroupID" is returned
		// instead of throwing.
		int idx = traderGroupID.indexOf('-');
		if (idx == -1) {
			return ("Bad TraderGroupID");
		}
		return (traderGroupID.substring(0, idx));
	}

	public String getUserID() {
		return (tsc.getUserName());
	}

	public boolean hasState() {
		return (tsc.hasInit());
	}

	public boolean isSomeConnected() {
		return (tsc.isSomeConnected());
	}

	public boolean isDisconnected() {
		return (tsc.isDisconnected());
	}

	public boolean isUsedLocalCache() {
		return (tsc.getTraderService().isUsedLocalCache());
	}

	public boolean getConfirmQuoteRequestReplay() {
		return (tsc.getTraderService().getConfirmQuoteRequestReplay());
	}

	public void setConfirmQuoteRequestReplay(boolean replay) {
		tsc.getTraderService().setConfirmQuoteRequestReplay(replay);
	}

	public boolean logoutAll() {
		// Returns true only if already disconnected. Otherwise logout is only requested and false
		// is returned; use logoutAllAndWait to block until done.
		if (tsc.isDisconnected())
			return (true);

		tsc.requestLogout();
		return (false);
	}

	public boolean logoutAllAndWait() throws InterruptedException {
		return (tsc.logoutAllAndWait());
	}

	public void removeServiceListener(ServiceListener listener) {
		tsc.removeServiceListener(listener);
	}

	public boolean storeStateToDisk(BoundedRangeModel model) throws IllegalStateException {
		if (!dontSaveAsCacheWasCleared) {
			return tsc.storeStateToDisk(model);
		} else {
			log.info("Request to save state ignored as state cached have previously been deleted");
			return false;
		}
	}

	public boolean clearCache() throws IllegalStateException {
		// Checked before anything changes, so a refused clear leaves saving enabled.
		if (!tsc.isDisconnected())
			throw new IllegalStateException("Can't clear cache while we have channels that are not disconnected");

		// Set before the directory is checked, so saving stays blocked even when the storage
		// directory is set empty and false is returned.
		dontSaveAsCacheWasCleared = true;

		String dir = pref.getProperty("scs.CFStorageDirectory", "CFCacheDirectory");
		if (dir.equals("")) {
			return (false);
		}

		File f = new File(dir);
		if (f.exists() && f.isDirectory()) {
			try {
				IOUtil.deleteDirectory(f);
			} catch (Exception e) {
				log.warn("Failed to delete cache directory " + f.getAbsolutePath(), e);
				return (false);
			}
		}

		return (true);
	}

	private static final Logger log = LoggerFactory.getLogger(CFConnectionService.class.getName());

	private final Connector tsc;
	private final Properties pref;

	// INTERNAL METHODS
	/**
	 * A special method to tell the channel to reload changed preferences.
	 */
	public synchronized void reloadPreferences() throws IllegalStateException {
		tsc.preferencesChanged();
	}

	/** A special method to the channel to reset its private settings.
	 * 
	 */
	public synchronized void resetPrivateSettings(SCSChannelConfig privConfig) {
		tsc.resetPrivateSettings(privConfig);
	}

	/** A special method to the channel to reset its public settings.
	 * 
	 */
	public synchronized void resetPublicSettings(List<SCSChannelConfig> pubConfig) {
		tsc.resetPublicSettings(pubConfig);
	}

	public void resetSettings(SCSChannelConfig privConfig, List<SCSChannelConfig> pubConfigs) {
		tsc.resetChannelSettings(privConfig, pubConfigs);
	}

	/**
	 * Returns a reference to the public Channel.
	 * 
	 * @return a reference to the public channel.
	 */
	public PublicChannel getPublicChannel() {
		return (tsc.getPublicChannel());
	}

	/**
	 * Returns a reference to the private channel.
	 * 
	 * @return a reference to the private channel.
	 */
	public PrivateChannel getPrivateChannel() {
		return (tsc.getPrivateChannel());
	}

	public Channel getGlobalChannel() {
		return (tsc);
	}

	public Channel getChannel(String channelID) {
		// The Connector's own ID selects the Connector itself; any other ID is looked up among its
		// aggregated channels.
		if (channelID.equals(tsc.getChannelID())) {
			return (tsc);
		}
		return (tsc.getAggregatedChannel(channelID));
	}


	public Collection<String> getAllChannelIDs() {
		Collection<String> ids = tsc.getAllChannelIDs();
		// The pseudo ID "All" is added to the collection the Connector returns, so that collection
		// must accept add.
		ids.add("All");
		return (ids);
	}

	/**
	 * Returns a reference to the event unicaster. Don't store a reference to this class.
	 */
	public final EventUnicaster getEventUnicaster() {
		return (EventUnicasterImpl.getInstance(this));
	}

	public boolean promptForPassword(String channelID) {
		// Always false for every channel ID.
		return (false);
	}

	public ServerTime getServerTime() {
		return tsc.getTraderService().getServerTime();
	}

}
