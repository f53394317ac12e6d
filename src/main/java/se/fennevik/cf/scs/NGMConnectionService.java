/*
 * Defines the entry point of the connection layer. It exposes the data model, the public, private
 * and global channels, channel lookup by id, and listeners for service and SSL proxy events.
 * Beyond these it covers logout, resetting channel settings, saving state to disk, clearing the
 * cache and the identity of the current user, trader group and participant. DataModel takes an
 * instance of this service and reads its channels, while getDataModel hands a DataModel back, so
 * implementations hold the two together.
 */
package se.fennevik.cf.scs;

import java.util.Collection;
import java.util.List;

import javax.swing.BoundedRangeModel;

import se.fennevik.cf.fms.service.ServerTime;
import se.fennevik.cf.ssl.SSLProxyListener;

public interface NGMConnectionService {
    /**
     * Interface fields are implicitly static and final; these string constants give shared names
     * whose use lies in implementing and calling classes.
     */
    public static final String ALWAYS_RESET_PREF_KEY = "scs.always-reset";
    public static final String STORAGE_DIR_PREF_KEY = "scs.CFStorageDirectory";
    public static final String TEST_STATE_DIR = "CF-STATE-TEST";
    public static final String FAST_TEMPLATE_PREF_KEY = "scs.fastTemplate";
    public static final String LOGICAL_PUBLIC_CHANNEL_ID = "Public";

    public static final String LOG_DIRECTORY_PREF_KEY = "scs.logDir";
    public static final String PRIVATE_CHANNEL_SSL_KEY = "scs.sslOnPrivate";
    public static final String LOGOUT_ALL_INTERVAL = "scs.logoutAll.interval";
    public static final String LOGOUT_ALL_TIMEOUT = "scs.logoutAll.timeout";
    public static final String USE_LOCAL_CACHE = "scs.use.local.cache";
    public static final String GLOBAL_CHANNEL_ID = "All";
    public static final String SERVER_TIME_ZONE_ID = "scs.sever.time.zone";
    public static final String ALLOWED_SERVER_TIME_DIFFERENCE = "scs.sever.allowed.time.diff";
    public static final String USE_AUTO_LOGIN_ALL_CHANNELS = "autologin.all";
    public static final String VENDOR_ID_EXTRA = "scs.vendor.id.extra";
    public static final String INSTRUMENT_FILTER = "scs.instrument.filter";


    public void addServiceListener(ServiceListener l);

    public void removeServiceListener(ServiceListener l);
    
    public void addSSLProxyListener(SSLProxyListener listener);
    
    public void removeSSLProxyListener(SSLProxyListener listener);
    
    public DataModel getDataModel();
    
    public boolean hasState();
    
    public PublicChannel getPublicChannel();
    public PrivateChannel getPrivateChannel();
    
    public Channel getGlobalChannel();
    /**
     * Takes a channel id string; getAllChannelIDs lists the ids that implementations report.
     */
    public Channel getChannel(String channelID);
    public Collection<String> getAllChannelIDs();
    

    public boolean promptForPassword(String channelID);
    
    /**
     * Takes the private config and the list of public configs together, matching the two narrower
     * reset methods below.
     */
    public void resetSettings(SCSChannelConfig privConfig, List<SCSChannelConfig> pubConfigs);
    
    public void resetPublicSettings(List<SCSChannelConfig> pubConfigs);
    
    public void resetPrivateSettings(SCSChannelConfig privConfig);
    
    /**
     * Unlike logoutAllAndWait, this declares no InterruptedException, so callers need no interrupt
     * handling.
     */
    public boolean logoutAll();
    
    /**
     * Declares InterruptedException, so callers must handle interruption while it runs.
     */
    public boolean logoutAllAndWait() throws InterruptedException;
    
    public boolean isSomeConnected();
    
    public boolean isDisconnected();
    
    public boolean isUsedLocalCache();
    
    public boolean getConfirmQuoteRequestReplay();
    
    public void setConfirmQuoteRequestReplay(boolean confirm);
    
    /**
     * Takes a Swing BoundedRangeModel so that progress can be reported to a UI component, and
     * declares IllegalStateException.
     */
    public boolean storeStateToDisk(BoundedRangeModel progress) throws IllegalStateException;
    
    public boolean clearCache() throws IllegalStateException;
    
    public String getUserID();
    
    public String getTraderGroupID();
    
    public String getParticipantID();
    
    public EventUnicaster getEventUnicaster();

    /**
     * Returns the service's ServerTime object.
     */
    public ServerTime getServerTime();

}
