/*
 * Builds and drives one trading session made of a private channel and an aggregate of public
 * channels, backed by a single TraderService that is created lazily. The first call that needs the
 * service, which already happens during construction, loads a FAST template, creates the service,
 * restores the saved model from disk and trims old trades. Later calls reuse that service until
 * storeStateToDisk closes and drops it. Channel configs reach the service only when they differ
 * from what it holds, and an SSL private config is replaced by a localhost one served by an
 * SSLProxy. Results and failures reach ServiceListener objects as events, and communication
 * exceptions from the service become fatal errors.
 */
package se.fennevik.cf.scs.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Properties;

import javax.swing.BoundedRangeModel;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.ComExceptionListener;
import se.fennevik.cf.fms.service.ProgressListener;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.FatalError;
import se.fennevik.cf.scs.PrivateChannel;
import se.fennevik.cf.scs.PublicChannel;
import se.fennevik.cf.scs.SCSChannelConfig;
import se.fennevik.cf.scs.ServiceListener;
import se.fennevik.cf.scs.TcFastConfigLoader;
import se.fennevik.cf.ssl.SSLProxy;
import se.fennevik.cf.ssl.SSLProxyListener;

/**
 * Implementation of {@link Channel} that may contain 1 or more sub channels.
 */
public class Connector extends ChannelAggregator implements ComExceptionListener {
  
  /**
   * Null until getTraderService succeeds, and null again after storeStateToDisk closes the
   * service; hasInit and the guards in resetChannelSettings and storeStateToDisk test this field
   * directly.
   */
  private TraderService myTraderService;	
  
  final PrivateChannelImpl privateChannel;
  final PublicChannelAggregator publicChannel;
  
  private final Properties config;
  /**
   * Placeholder values until resetPrivateSettings copies the user and local name from a private
   * config whose ID matches the private channel.
   */
  private String userName = "Unknow", localName = "Unknown1-1"; 

  private SSLProxyListenerSupport sslProxyListenerSupport;
  /**
   * The proxy started by the latest SSL private reset; it is stopped and detached before a
   * replacement is created.
   */
  private volatile SSLProxy lastSSLProxy;

  public Connector(Properties pref, SCSChannelConfig priConfig, List<SCSChannelConfig> pubConfig) throws IllegalArgumentException {
    super("All", pref.getProperty("scs.logDir", ""));
    this.config = pref;

    if (priConfig == null) {
      log.error("Missing configuration for private channel. Private Channel Config is null.");
      throw new IllegalArgumentException("priConfig is null");
    }
    if (pubConfig == null) {
      log.error("Missing configuration for public channels. Public Channel Configs are null.");
      throw new IllegalArgumentException("pubConfig is null");
    }
    
    // The private channel's ID is fixed here, and resetPrivateSettings later rejects any config
    // with a different ID.
    privateChannel = new PrivateChannelImpl(priConfig.getId(), this);    
    privateChannel.addChannelListener(myChannelListener);
    
    publicChannel = new PublicChannelAggregator("Public", getLogDirectory());
    publicChannel.addChannelListener(myChannelListener);
    
    Collection<Channel> chs = new ArrayList<Channel>();
    chs.add(privateChannel);
    chs.add(publicChannel);
    
    setChannels(chs);
    
    // Both resets call requireTraderService, so the constructor already loads the template,
    // creates the TraderService and restores disk state. Listeners added through
    // addServiceListener are registered only after the constructor returns, so they miss the
    // events fired here.
    resetPublicSettings(pubConfig);
    
    resetPrivateSettings(priConfig);
  }



  /**
   * Set only after a TraderService has been stored. The early returns on failure leave it false,
   * so a later call retries the whole initialization. It stays true after storeStateToDisk, so the
   * service is never rebuilt and later calls return null.
   */
  private volatile boolean bInitialized = false;

  
  public TraderService getTraderService() {
    
    if (!bInitialized) {
      // Double-checked locking on the class object rather than the instance, so the first
      // initializations of all Connector instances run one at a time. The volatile flag makes the
      // unlocked first check see a completed service.
      synchronized (Connector.class) {
        if (!bInitialized) {

          TcFastConfigLoader templateLoader = new TcFastConfigLoader(config.getProperty("scs.fastTemplate"));
          templateLoader.load();
          if (templateLoader.gotError()) {
            FatalError fatalError = new FatalError(FatalError.Type.FAST_TEMPLATE, templateLoader.getErrorType(), templateLoader.getErrorMessage(), templateLoader.getRootCause());
            log.error("Failed to load FIXT Template. No connections will be made");
            fireFatalError(fatalError);
            return null;
          }


          fireSynchronizingFromDisk();
          
          long startTime = System.currentTimeMillis();
          // An absent value means true. The value is read as a Boolean object, not through
          // getProperty, so it must be stored as one.
          Boolean useLocalCache = (Boolean)config.get("scs.use.local.cache");
          if (useLocalCache == null) {
            useLocalCache = true;
          }

          String vendorIdExtra = config.getProperty("scs.vendor.id.extra");          
          TraderService ts;
          
          try {
            log.trace("Creating TraderService we have {} public channels", publicChannel.getNoOfChannels());
            ts = new TraderService("tc", vendorIdExtra, useLocalCache, getCFStorageDir(), templateLoader.getTemplate(), templateLoader.getTidMap());
          } catch (FMSException e) {
            log.error("Failed to create TraderService object", e);
            fireSynchronizingFromDiskFailed("Failed to create TraderService object");

            FatalError fatalError = new FatalError(FatalError.Type.FAILED_TO_CREATE_TRADE_STATE, "CF Error", "TraderService constructor threw exception. Restart.", e);
            fireFatalError(fatalError);
            return null;
          }
          long endTime = System.currentTimeMillis();

          if (ts.isModelRestored()) {
            log.debug("Model on Disk Restored ok");
            // Three days in milliseconds is 3*24*60*60*1000 = 259,200,000, which still fits in an
            // int, so trades older than now minus three days are trimmed from the restored model.
            long expirationTime = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000);
            log.trace("Remove all trades older than {}", new Date(expirationTime));             
            int tradesBefore = ts.getModel().getTrades().size();
            ts.getModel().trimTrades(expirationTime);    
            int tradesAfter = ts.getModel().getTrades().size();
            log.info("{} Trades older than {} ,removed from disk model", (tradesBefore - tradesAfter), new Date(expirationTime));              
          
            // The reported time covers only the TraderService construction, measured between
            // startTime and endTime, and not the trimming.
            fireSynchronizationFromDiskCompleted(endTime - startTime);
          } else { 
            log.info("Failed to restore stored session data from disk");
            fireSynchronizingFromDiskFailed("Model not restored");            
          }

          myTraderService = ts;
          // Registers this connector for communication exceptions, which arrive in
          // onComRunException.
          myTraderService.addComExceptionListener(this);
          
          // This is reached whether or not the model was restored, so a failed restore still
          // leaves a usable, empty service.
          bInitialized = true;
        }
      }
    }
    return myTraderService;
  }
  
  public void addServiceListener(ServiceListener tl) {
    // Duplicate registrations are ignored, so each listener gets every event once.
    if (listenerList.indexOf(tl)==-1){
      listenerList.add(tl);
    }
  }

  public void removeServiceListener(ServiceListener tl) {
    listenerList.remove(tl);
  }

  
  /**
   * Have we performed the initilization phase.
   * 
   * The inti phase includes loading the templates
   * create the trade service, retore state from disk.
   * 
   * @return true if the trader service has been created
   */
  public boolean hasInit() {
    
    // Goes back to false after storeStateToDisk, even though getTraderService will not create a
    // new service.
    if (myTraderService == null) {
      return false;
    }
    return true;
    
  }

  public void resetChannelSettings(SCSChannelConfig privConfig, List<SCSChannelConfig> pubConfigs) {
    
    // Logout is only attempted once a TraderService exists. An interrupt ends the wait and is
    // kept on the thread, and the check below then rejects the reset if channels are still
    // connected.
    if (myTraderService != null){
      if (isSomeConnected()) {
        try{
          log.debug("Connected channels detected will logout all channels....");
          this.logoutAllAndWait();
          log.debug("All channels have been logged out");
        } catch (InterruptedException e) {
          log.debug("Interrupted while logging out");
          Thread.currentThread().interrupt();
        }
      }
    }
    
    if (myTraderService != null) {
      if (isSomeConnected()){
        //something went bad we still have some connections
        throw new IllegalStateException("Can't reset configuration while channels are still logged connected");
      }
    }
    
    // Public channels are reset before the private one. Config failures are reported as fatal
    // error events rather than thrown, except the private ID mismatch.
    resetPublicSettings(pubConfigs);
    resetPrivateSettings(privConfig);
  }
  
  private long getConfigLong(String key, long defaultValue) {
    // Values are in seconds. A missing or non-numeric value falls back to the default, so "abc"
    // for the interval gives 2.
    String value = config.getProperty(key, "" + defaultValue);
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
  
    
  /**
   * Returns true when all channels log out before the timeout and false when it has to force a
   * disconnect. With the defaults it polls every 2000 ms against a 20000 ms limit.
   */
  public synchronized boolean logoutAllAndWait() throws InterruptedException {
    if (isDisconnected()){
      return true;
    }
    
    final long interval = 1000 * getConfigLong("scs.logoutAll.interval", 2);
    final long timeOut  = 1000 * getConfigLong("scs.logoutAll.timeout", 20);
    
    requestLogout();
    
    long startTime = System.currentTimeMillis();
    
    long timeoutTime = startTime + timeOut;
    boolean timedout = false;
    // The deadline is checked only before each sleep, so the total wait can overrun the timeout by
    // up to one interval.
    while (!isDisconnected()) {
      if (System.currentTimeMillis() > timeoutTime){
        timedout = true;
        break;
      }
      //give client time to disconnect.
      Thread.sleep(interval);
      log.debug("Waiting another {} ms for channels to log out. Will force disconnect after {} ms", interval, timeOut);
    }

    
    if (!timedout) {
      log.info("All channels logged out. Took {} to complete logout", System.currentTimeMillis()-startTime);
      return true;
    }
    
    // Forced disconnect after the timeout. The false return lets callers tell this apart from a
    // clean logout.
    disconnect();    
    return false;
  }  
  
  
  /**
   * Applies the public channel configuration. Can also be called from the outside.
   * 
   * @param pubConfigs
   */
  public final void resetPublicSettings(List<SCSChannelConfig> pubConfigs) {
    log.debug("In resetPublicSettings");
    // A null list throws NullPointerException here, before any channel is touched.
    log.debug("Found {} public channels", pubConfigs.size());
    
    // The ID of the first public config, or null for an empty list, is handed to the aggregator
    // along with the configs.
    String segmentChannelID = extractSegmentChannelID(pubConfigs);
    
    publicChannel.recreateChannels(pubConfigs, this, segmentChannelID);
    
    for (SCSChannelConfig scc : pubConfigs) {
      // Only a warning: SSL configs are still passed on unchanged, and no proxy is started for
      // public channels.
      if (scc.getUseSSL()) {
        log.warn("ChannelConfig for channel {} want''s ssl this is not supported on public channels", scc.getId());
      }
    }
    
    // Copied into a list of the supertype because the TraderService methods take ChannelConfig
    // elements.
    List<ChannelConfig> configList = new ArrayList<ChannelConfig>(pubConfigs.size());
    configList.addAll(pubConfigs);
    try {
      TraderService ts = requireTraderService();
      if (ts.isIdenticalPublicConfig(configList)) {
        //public channel already set
      } else {
        ts.setPublicChannels(configList);  
      }
      
      // Fired even when the service already held an identical config.
      firePublicSettingsChanged();
    } catch (FMSException e) {
      log.error("Failed to initilize public channel settings", e);
      FatalError fe = new FatalError(FatalError.Type.PUBLIC_CHANNEL_INIT, "Public channel config", "Failed to set public channel config.", e);
      fireFatalError(fe);
    }    
  }
  
  public synchronized final void resetPrivateSettings(SCSChannelConfig privConfig) {  
    // With SSL, the original config goes to a new SSLProxy, and the rest of this method, including
    // the ID check and the TraderService, uses the localhost config built from the SSL bind port.
    if (privConfig.getUseSSL()) {
      SCSChannelConfig realConfig = privConfig;
      privConfig = realConfig.createLocalhostConfig(realConfig.getSSLBindPort());
      try {
              
       // The old proxy is stopped and removed from the shared listener support first, so listeners
       // only hear from the current proxy.
       if (lastSSLProxy != null) {
         lastSSLProxy.stop(true); 
         lastSSLProxy.removeSSLProxyListener(getSSLProxyListenerSupport());
       }
       lastSSLProxy = new SSLProxy(realConfig);
       lastSSLProxy.addSSLProxyListener(getSSLProxyListenerSupport());
       lastSSLProxy.start();
      } catch (Exception e) {
        log.error("Failed to start SSL Proxy", e);        
        FatalError fe = new FatalError(FatalError.Type.SSL_PROXY_ERROR, "Private channel", "Failed to start SSL Proxy Server", e);
        fireFatalError(fe);
      }
      
      
    }
    try {
        log.debug("In TraderServiceConnector resetPrivate. Private channel id is {}", privConfig.getId());
        // The IllegalArgumentException is not an FMSException, so it escapes this method, and
        // userName and localName stay unchanged.
        if (!privConfig.getId().equals(privateChannel.getChannelID())) {
          throw new IllegalArgumentException("Private channelID differs from value passed into constructor, this is not supported. Old value " + privateChannel.getChannelID() + " new value " + privConfig.getId());
        }
        userName = privConfig.getUser();
        localName = privConfig.getLocalName();

        
        List<ChannelConfig> configList = Collections.singletonList(privConfig);
        TraderService ts = requireTraderService();
        if (ts.isIdenticalPrivateConfig(configList)) {
          log.debug("resetPrivateSettings called but config is identical, won't infrom CF service");
        } else {
          ts.setPrivateChannels(configList);
        }

        firePrivateSettingsChanged();
    } catch (FMSException e) {
        log.error("Failed to initilize private channel settings", e);
        FatalError fe = new FatalError(FatalError.Type.PRIVATE_CHANNEL_INIT, "Private channel config", "Failed to set private channel config.", e);
        fireFatalError(fe);
    }      
  }
  
  /**
   * Null when the template failed to load, the service could not be made or the state was
   * stored; the callers report that like a failure to set the config.
   */
  private TraderService requireTraderService() throws FMSException {
    TraderService ts = getTraderService();
    if (ts == null) {
      throw new FMSException("No TraderService");
    }
    return ts;
  }

  private File getCFStorageDir() {
    // A relative default resolves against the process working directory.
    String s = config.getProperty("scs.CFStorageDirectory", "CFCacheDirectory");
    return new File(s);
  }
  
	/**
	 * Logs for this session will be written to this directory
	 */
	final String getLogDirectory() {
		return config.getProperty("scs.logDir", "");
	}

	
	
  public void preferencesChanged() {
    firePreferencesChanged();
  }

  public String getUserName() {
    return userName;
  }

  public String getLocalName() {
    return localName;
  }

  public PublicChannel getPublicChannel() {
    return publicChannel;
  }

  public PrivateChannel getPrivateChannel() {
    return privateChannel;
  }
  
  /**
   * Clean login is not implemented.
   * 
   * @return always false
   */
  boolean makeCleanLogin(String channelID) {
    return false;
  }

  /**
   * Converts a channel-level corruption into a CHANNEL_STATE_CORRUPTED fatal error for every
   * ServiceListener. The channel argument is not used in the error.
   */
  void throwChannelStateCorrupted(Channel channel, String subType, String detailMsg, Throwable t) {
    FatalError fError = new FatalError(FatalError.Type.CHANNEL_STATE_CORRUPTED, subType, detailMsg, t);
  
    fireFatalError(fError);
  }
  
  
  /**
   * Attempts to store state to disk.
   * 
   * Will throw {@link IllegalStateException} if all channels are not in disconnected state.
   * 
   * @throws IllegalStateException
   */
  public boolean storeStateToDisk(BoundedRangeModel brm) throws IllegalStateException {                                                                                             
    // Checks run in order: no service gives false, channels still connected throw, and either
    // channel out of sync gives false. A failure event is fired in every case.
    if (myTraderService == null) {
      log.debug("Can't store session to disk because TraderService is null");
      fireSaveToDiskFailed("Can't store because TraderService is null");
      return  false;
    }
    
    if (!myTraderService.isFullyDisconnected()) {
      fireSaveToDiskFailed("All channels are not disconnected, can't store session state");
      throw new IllegalStateException("All channels are not disconnected, can't store session state");
    }
    

    if (!privateChannel.isOkToSave()) {
      log.warn("Data for channel {} is not in sync. Session state will not be saved", privateChannel.channelID);
      fireSaveToDiskFailed("Data for channel " + privateChannel.channelID + " is not in sync. Session state will not be saved");
      return false;
    } 
    
    if (!publicChannel.isOkToSave()) {
      log.warn("Data for channel {} is not in sync. Session state will not be saved", publicChannel.channelID);
      fireSaveToDiskFailed("Data for channel " + publicChannel.channelID + " is not in sync. Session state will not be saved");
      return false;
    }

    ProgressListener pl = null;
    if (brm != null) {
      // The progress model's maximum is the service's shutdown task count, and each completed task
      // advances it by one; with 5 tasks the value goes 1, 2, 3, 4, 5.
      final int tasksToComplete = myTraderService.getNumberOfShutdownTasks();
      log.trace("Tasks to complete are {}", tasksToComplete);
      
      brm.setMaximum(tasksToComplete);
      pl = new ProgressListener() {
        int tasksCompleted =0;

        @Override
        public void taskCompleted() {
          brm.setValue(++tasksCompleted);

        }
        
      };
      
    }

    long start = System.nanoTime();
    if (pl != null) {
      myTraderService.close(pl);
    } else {
      myTraderService.close();
    }
    long end = System.nanoTime();

    // Nanoseconds are divided by 1,000,000 to get milliseconds, so 2,500,000 ns is reported as 2
    // ms.
    log.info("Session Data stored to disk. Operation took {} ms", (end-start) / 1000000);
    fireSaveToDiskSucess((end-start) / 1000000);
    
    
    // Dropping the service makes hasInit false. Because bInitialized stays true, getTraderService
    // now returns null, and later settings resets report a fatal error instead of recreating the
    // service.
    myTraderService = null;
    
    return true;
  }
  
  
  public void addSSLProxyListener(SSLProxyListener sl ) {
    getSSLProxyListenerSupport().addSSLProxyListener(sl);
  }

  public void removeSSLProxyListener(SSLProxyListener sl) {
    getSSLProxyListenerSupport().removeSSLProxyListener(sl);
  }

  /**
   * Created on first use and kept for the connector's lifetime, so listeners added here stay
   * attached to every proxy started later.
   */
  private SSLProxyListenerSupport getSSLProxyListenerSupport() {
    if (sslProxyListenerSupport == null) {
      sslProxyListenerSupport = new SSLProxyListenerSupport(); 
    }
    
    return sslProxyListenerSupport;
  }
  
  /**
   * Each fire method walks the shared listener list and calls only entries that are
   * ServiceListener instances; other EventListener types in the list are skipped.
   */
  protected void fireSaveToDiskSucess(long timeMS) {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).saveToDiskSucess(timeMS);
      }
    }  
  }

  protected void fireSaveToDiskFailed(String errMsg) {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).saveToDiskFailed(errMsg);
      }
    }    
  }
  
  
  protected void firePrivateSettingsChanged() {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).privateSettingsChanged();
      }
    }    
  }

  protected void firePublicSettingsChanged() {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).publicSettingsChanged();
      }
    }    
  }

  protected void firePreferencesChanged() {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).preferencesChanged();
      }
    }    
  }
  
  /**
   * Only notifies the listeners. Callers decide whether to return, continue or throw after a fatal
   * error.
   */
  protected void fireFatalError(FatalError fe) {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).fatalError(fe);
      }
    }    
  }

  
  protected void fireSynchronizingFromDisk( ) {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).synchronizingFromDisk();
      }
    }
  }

  protected void fireSynchronizingFromDiskFailed(String msg) {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).synchronizationFromDiskFailed(msg);
      }
    }
    
  }
  
  protected void fireSynchronizationFromDiskCompleted(long timeMS) {
    for (EventListener l : listenerList) {
      if (l instanceof ServiceListener) {
        ((ServiceListener)l).synchronizationFromDiskSucess(timeMS);
      }
    }
    
  }
  

    
  /**
   * Only the first config counts, so the list order decides which public channel gets the segment
   * role.
   */
  private String extractSegmentChannelID(List<SCSChannelConfig> pubConfigs) {
    if (pubConfigs.size() > 0) {
      return pubConfigs.get(0).getId();
    }
    return null;
  }

  @Override
  public void onComRunException(Exception e, boolean stopped) {
    log.warn("Exception in communication layer. Com thread is still running? "+stopped, e);
    // stopped true means the communication thread has ended; it is logged as an error and sets the
    // restart flag on the fatal error.
    if (stopped) { 
      log.error("Fatal exception in communication layer. ComThread is not running", e);
    }

    String detail = e.getMessage();
    // A null exception message is replaced so the fatal error always carries some detail text.
    if (detail == null) {
      detail = "Exception in communication layer. Application may need to restart";
    }
            
    FatalError fe = new FatalError(FatalError.Type.COM_FAILURE, e.getClass().getSimpleName(), detail, e); 
    fe.setShouldRestart(stopped);
    // After storeStateToDisk this returns null, and the session dump is skipped, but the fatal
    // error is still fired.
    TraderService ts = getTraderService();
    if (ts != null) {
      log.warn(ts.dbgSessionsToString());
    }
    fireFatalError(fe);
  }

}
