/*
 * Runs a set of exchange connection channels over one shared ComHandler. It keeps each channel
 * type's configuration in Java Preferences, under a node derived from the storage directory, and
 * can load and save an ExchangeModel as a binary file in that directory. Public login, logout and
 * disconnect calls look up a Channel by id in channelMap and pass it to private helpers, which may
 * schedule a state check on a single-thread timer. Connection events come back from the ComHandler
 * through ConnectionHandler. It updates channel state, connectedIds and the model, retries on
 * alternative addresses or after a reset, and notifies channel listeners. Subclasses supply the
 * model and the per-channel config, and build channels through the protected helpers.
 */
package se.fennevik.cf.fms.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.ConnectionState;
import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.util.IOUtil;
import se.fennevik.cf.util.Timer;
import se.fennevik.fast.template.Templates;

public abstract class ExchangeService {

    private static final Logger log = LoggerFactory.getLogger(ExchangeService.class.getName());

    /**
     * Preferences layout: channel/<type>/<id> holds the local, remote, user, pass,
     * use-session-pass and enabled attributes, and channel/<type>/<id>/address/<priority> holds
     * host and port.
     */
    private static final String PREFS_NODE_CHANNEL = "channel";
    private static final String PREFS_NODE_ADDRESS = "address";
    private static final String PREFS_ATTR_HOST = "host";
    private static final String PREFS_ATTR_PORT = "port";
    private static final String PREFS_ATTR_LOCAL = "local";
    private static final String PREFS_ATTR_REMOTE = "remote";
    private static final String PREFS_ATTR_USER = "user";
    private static final String PREFS_ATTR_PASSWORD = "pass";
    private static final String PREFS_ATTR_USE_SESSION_PASS = "use-session-pass";
    private static final String PREFS_ATTR_ENABLED = "enabled";

    /** Do not use, use {@link #PREFS_NODE_CHANNEL} instead. */
    @Deprecated
    public static final String KEY_NODE_CHANNEL = "channel";
    /** Do not use, use {@link #PREFS_NODE_ADDRESS} instead. */
    @Deprecated
    public static final String KEY_NODE_ADDRESS = "address";
    /** Do not use, use {@link #PREFS_ATTR_HOST} instead. */
    @Deprecated
    public static final String KEY_ATTR_HOST = "host";
    /** Do not use, use {@link #PREFS_ATTR_PORT} instead. */
    @Deprecated
    public static final String KEY_ATTR_PORT = "port";
    /** Do not use, use {@link #PREFS_ATTR_LOCAL} instead. */
    @Deprecated
    public static final String KEY_ATTR_LOCAL = "local";
    /** Do not use, use {@link #PREFS_ATTR_REMOTE} instead. */
    @Deprecated
    public static final String KEY_ATTR_REMOTE = "remote";
    /** Do not use, use {@link #PREFS_ATTR_USER} instead. */
    @Deprecated
    public static final String KEY_ATTR_USER = "user";
    /** Do not use, use {@link #PREFS_ATTR_PASSWORD} instead. */
    @Deprecated
    public static final String KEY_ATTR_PASSWORD = "pass";
    /** Do not use, use {@link #PREFS_ATTR_USE_SESSION_PASS} instead. */
    @Deprecated
    public static final String KEY_ATTR_USE_SESSION_PASS = "use-session-pass";

    @Deprecated
    public static final String KEY_ATTR_STORAGE_DIR = "storage-dir";
    @Deprecated
    public static final String KEY_ATTR_COM_BUFFER_SIZE = "com-buffer-size";
    @Deprecated
    public static final String KEY_ATTR_COM_NUM_BUFFERS = "com-num-buffers";

    /**
     * Node for this application namespace and storage directory, so two storage directories keep
     * separate channel configurations.
     */
    private Preferences prefs;
    /**
     * Gates both loadModel in the constructor and saveModel; modelFile is only assigned when this
     * is true.
     */
    private boolean useLocalCache;
    private File storageDir;
    private File modelFile;
    private ComHandler comHandler;

    /**
     * Either restored from modelFile or freshly created; ConnectionHandler clears a channel's part
     * of it when a login reports a reset.
     */
    protected ExchangeModel model;
    /**
     * Set only after model.load returned without an exception.
     */
    protected boolean modelRestored;
    /**
     * Volatile because loginRetry reads it on its own thread; each login overwrites it, so
     * automatic retries use the password of the most recent login call.
     */
    private volatile String currentSessionPassword;

    // <channel-id <channel>
    private Map<String, Channel> channelMap = new ConcurrentHashMap<>();

    // <channel-id, listeners>
    private ListenerMap<ChannelListener> channelListeners = new ListenerMap<>();

    /**
     * Copy-on-write, so ComExceptionHandler can iterate while listeners are added or removed.
     */
    private List<ComExceptionListener> comExceptionListeners = new CopyOnWriteArrayList<>();
    /**
     * Ids of known channels that got a login event and no later logout or disconnect event; logout
     * uses it to skip channels that are not connected.
     */
    private Set<String> connectedIds = new CopyOnWriteArraySet<>();

    /**
     * One thread runs all timeout checks; close shuts it down, after which scheduling a positive
     * timeout is rejected, so timed login or logout calls must come before close.
     */
    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    /**
     * Timeout of the last login call, reused for automatic retries in loginRetry; 0 means no
     * timeout check is armed.
     */
    private long retryTimeout = 0;

    private boolean confirmQuoteRequestReplay = true;

    /**
     * An IllegalArgumentException for a bad storage dir propagates as is; only an IOException in
     * the try block is wrapped into FMSException.
     */
    protected ExchangeService(String applicationNamespace, String vendorIdExtra, boolean useLocalCache, File storageDir, String modelType,
                              int comBufSize, int comNumBuffers, Templates fastTemplates, Map<String, Long> tidMapping) throws FMSException {
        try {
            // The base node follows the package of the runtime class, so subclasses in different
            // packages use different preference trees.
            Preferences base = Preferences.userNodeForPackage(getClass());
            this.useLocalCache = useLocalCache;
            this.storageDir = storageDir;

            String path = storageDir.getAbsolutePath();
            // Hex hash of the absolute path followed by the directory name; for a path whose
            // hashCode is 255 and a directory named fms this gives "fffms".
            String pathNamespace = (Integer.toHexString(path.hashCode()) + storageDir.getName());

            this.prefs = base.node(applicationNamespace).node(pathNamespace);

            // A missing directory is created; a path that exists but is not a directory is
            // rejected.
            if (useLocalCache) {
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                } else if (!storageDir.isDirectory()) {
                    throw new IllegalArgumentException("Not a valid storage dir: " + storageDir);
                }
                // The file name depends on modelType; modelType "equity" gives model-equity.bin.
                modelFile = new File(storageDir, "model-" + modelType + ".bin");
                // createModel runs from inside this constructor here and below, so a subclass
                // implementation must not rely on the subclass's own field initialisers.
                loadModel();
            }

            // Also reached when loadModel failed part way; model may then hold a partly loaded
            // object, which is replaced here.
            if (!modelRestored) {
                model = createModel();
            }

            // Listeners registered here receive connection events and exceptions for every channel
            // on this ComHandler.
            comHandler = new ComHandler(fastTemplates, tidMapping, comBufSize, comNumBuffers, vendorIdExtra);
            comHandler.addConnectionListener(new ConnectionHandler());
            comHandler.addExceptionListener(new ComExceptionHandler());

        } catch (IOException e) {
            throw new FMSException("Failed to init ExchangeState.", e);
        }
    }

    public boolean isUsedLocalCache() {
        return useLocalCache;
    }

    public boolean getConfirmQuoteRequestReplay() {
        return confirmQuoteRequestReplay;
    }

    public void setConfirmQuoteRequestReplay(boolean confirm) {
        this.confirmQuoteRequestReplay = confirm;
    }

    /**
     * Registers the listener under the ids in channelMap's key set, that is, under the channels
     * created so far.
     */
    public void addChannelListener(ChannelListener listener) {
        this.channelListeners.add(this.channelMap.keySet(), listener);

    }

    public void addChannelListener(String channel, ChannelListener listener) {
        this.channelListeners.add(channel, listener);
    }

    public void removeChannelListener(String channel, ChannelListener listener) {
        this.channelListeners.remove(channel, listener);
    }

    public void removeChannelListeners(String channel) {
        this.channelListeners.remove(channel);
    }

    public void removeChannelListeners() {
        this.channelListeners.clear();
    }

    public void addComExceptionListener(ComExceptionListener listener) {
        comExceptionListeners.add(listener);
    }

    public void removeComExceptionListener(ComExceptionListener listener) {
        comExceptionListeners.remove(listener);
    }

    public ExchangeModel getModel() {
        return model;
    }

    public boolean isModelRestored() {
        return modelRestored;
    }

    /**
     * Asks the subclass config for each existing channel; false when there are no channels.
     */
    public boolean sessionPasswordRequired() {
        for (String id :  channelMap.keySet()) {
            if (getConfig(id).getUseSessionPass()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts login towards all channels.
     *
     * @param sessionPassword password used in session layer, may be null if not needed.
     * @param reset if true, channel specific data like model and sequence numbers will be reset.
     */
    public void login(String sessionPassword, boolean reset) throws FMSException {
        // A timeout of 0 arms no timeout task.
        login(sessionPassword, reset, 0);
    }

    /**
     * Starts login towards a specific channel.
     * @param channel channel to be affected.
     * @param sessionPassword password used in session layer, may be null if not needed.
     * @param reset if true, channel specific data like model and sequence numbers will be reset.
     */
    public void login(String channel, String sessionPassword, boolean reset) throws FMSException {
        login(channel, sessionPassword, reset, 0);
    }

    /**
     * Logger in på samtliga kanaler som finns i denna ExchangeState.
     * Glöm ej att registrera lyssnare mbt ditt system.
     *
     * @param sessionPassword lösenordet man verifieras mot
     * @param reset om sessions skall nollställas eller ej
     * @param timeout hur lång tid man skall vänta på att alla förbindelser kommer upp.
     */
    public void login(String sessionPassword, boolean reset, long timeout) throws FMSException {
        // Channels are logged in one after another; the first FMSException ends the loop and
        // leaves the remaining channels untouched.
        for (Channel channel : channelMap.values()) {
            login(channel, sessionPassword, reset, timeout);
        }
    }

    /**
     * Logger in på angiven kanal.
     * Glöm ej att registrera lyssnare mbt ditt system.
     *
     * @param channel kanal
     * @param sessionPassword lösenordet man verifieras mot
     * @param reset om sessions skall nollställas eller ej
     * @param timeout hur lång tid man skall vänta på att förbindelsen kommer upp.
     */
    public void login(String channel, String sessionPassword, boolean reset, long timeout) throws FMSException {
        // An unknown id is an error here, not a silent no-op.
        Channel ch = channelMap.get(channel);
        if (ch != null) {
            login((ch), sessionPassword, reset, timeout);
        } else {
            throw new FMSException("Channel does not exist: " + channel);
        }
    }

    public Set<String> getConnectedIds() {
        // Returns a snapshot copy, so later connection events do not change the returned set.
        return new HashSet<>(connectedIds);
    }

    /**
     * Disabled channels are ignored, but hasChannels makes the result false when no channel is
     * enabled; with A ONLINE and enabled and B OFFLINE and disabled, the result is true.
     */
    public boolean isFullyConnected() {
        for (Channel ch : channelMap.values()) {
            if (ch.getState() != ConnectionState.ONLINE && ch.isEnabled()) {
                return false;
            }
        }
        return hasChannels();
    }

    public boolean isFullyDisconnected() {
        // With the com runner inactive, every channel counts as disconnected; otherwise every
        // channel, enabled or not, must be OFFLINE, and WAITING_FOR_RETRY counts as still
        // connected.
        if (comHandler.isComRunnerActive()) {
            for (Channel ch : channelMap.values()) {
                if (ch.getState() != ConnectionState.OFFLINE) {
                    return false;
                }
            }
        }
        return true;
    }

    public Map<String, ConnectionState> getConnectionStates() {
        Map<String, ConnectionState> res = new HashMap<>();
        for (Channel c : channelMap.values()) {
            res.put(c.getId(), c.getState());
        }
        return res;
    }

    /**
     * Kopplar ner alla uppkopplade kanaler.
     */
    public void logout() throws FMSException {
        logout(0);
    }

    /**
     * Kopplar ner angiven kanal om den är uppkopplad.
     */
    public void logout(String channel) throws FMSException {
        logout(channel, 0);
    }

    /**
     * Kopplar ner alla uppkopplade kanaler.
     * @param timeout hur lång tid man skall vänta på att samtliga kanaler skall koppla ner.
     */
    public void logout(long timeout) throws FMSException {
        // Only channels in connectedIds are logged out; a channel left in WAITING_FOR_RETRY after
        // a logout event is not in that set and is skipped.
        for (Channel channel : channelMap.values()) {
            if (connectedIds.contains(channel.getId())) {
                logout(channel, timeout);
            }
        }
    }

    /**
     * Kopplar ner angiven kanal om den är uppkopplad.
     * @param timeout hur lång tid man skall vänta på att kanalen skall koppla ner.
     */
    public void logout(String channel, long timeout) throws FMSException {
        Channel ch = channelMap.get(channel);
        if (ch != null) {
            // An unknown id throws, while a known but unconnected channel is skipped without
            // error.
            if (connectedIds.contains(channel)) {
                logout(ch, timeout);
            }
        } else {
            throw new FMSException("Channel does not exist: " + channel);
        }
    }

    /**
     * Immediate disconnect of all channels.
     */
    public void disconnect() {
        // Unlike logout, this acts on every channel whether it is connected or not.
        for (Channel channel : channelMap.values()) {
            disconnect(channel);
        }
    }

    /**
     * Immediate disconnect for a specific channel.
     */
    public void disconnect(String channel) throws FMSException {
        Channel ch = channelMap.get(channel);
        if (ch != null) {
            disconnect(ch);
        } else {
            throw new FMSException("Channel does not exist: " + channel);
        }
    }

    /**
     * Only enabled channels count.
     */
    public boolean hasChannels() {
        for (Channel channel : channelMap.values()) {
            if (channel.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown channel name.
     */
    public String getChannelUserName(String channelName) {
        Channel channel = channelMap.get(channelName);
        return channel != null ? channel.getUserName() : null;
    }

    public File getStorageDir() {
        return storageDir;
    }

    /**
     * One task per channel plus one for saving the model, matching the taskCompleted calls in
     * close(ProgressListener).
     */
    public int getNumberOfShutdownTasks() {
        return channelMap.size() + 1;
    }

    public void close() {
        close(PASSIVE_LISTENER);
    }

    public void close(ProgressListener pl) {
        // shutdownNow cancels pending timeout checks, so none of them can disconnect a channel
        // while close runs.
        exec.shutdownNow();
        for (Channel channel : channelMap.values()) {
            channel.close();
            pl.taskCompleted();
        }
        // saveModel logs its failures instead of throwing, so the final taskCompleted follows once
        // it returns.
        saveModel();
        pl.taskCompleted();
    }

    public abstract ChannelConfig getConfig(String channelId);
    protected abstract ExchangeModel createModel();

    /**
     * Matches on id only, unlike isIdentical, which compares whole configs with equals.
     */
    protected boolean scanConfig(List<ChannelConfig> cfgs, String channel) {
        return findConfig(cfgs, channel) != null;
    }

    protected ChannelConfig findConfig(List<ChannelConfig> cfgs, String channel) {
        for (ChannelConfig cfg : cfgs) {
            if (cfg.getId().equals(channel)) {
                return cfg;
            }
        }
        return null;
    }

    /**
     * Compares the lists as multisets, ignoring order: each config in current must equal a
     * distinct, not yet matched element of other. With current [A, A] and other [A, B], the second
     * A finds no match and the result is false.
     */
    protected boolean isIdentical(List<ChannelConfig> current, List<ChannelConfig> other) {
        if (current.size() == other.size()) {
            List<ChannelConfig> checkList = new ArrayList<>(other);// copy for manipulation
            for (ChannelConfig cfg : current) {
                ChannelConfig match = findConfig(cfg, checkList);
                if (match == null) {
                    return false;
                } else {
                    checkList.remove(match);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Missing attributes default to empty strings, false flags and port 0, and an unknown type
     * yields an empty list.
     */
    protected List<ChannelConfig> getChannelConfig(String keyNodeChannelType) throws FMSException {
        try {
            List<ChannelConfig> res = new ArrayList<>();

            // Preferences.node creates missing nodes, so an unknown channel type yields an empty
            // node.
            Preferences chType = getChannelTypeNode(keyNodeChannelType);
            for (String id : chType.childrenNames()) {
                Preferences cc = chType.node(id);
                String local = cc.get(PREFS_ATTR_LOCAL, "");
                String remote = cc.get(PREFS_ATTR_REMOTE, "");
                String user = cc.get(PREFS_ATTR_USER, "");
                String pw = cc.get(PREFS_ATTR_PASSWORD, "");
                boolean useSessionPass = cc.getBoolean(PREFS_ATTR_USE_SESSION_PASS, false);
                boolean enabled = cc.getBoolean(PREFS_ATTR_ENABLED, false);

                List<ChannelConfig.Address> addresses = new ArrayList<>();
                Preferences adrNode = cc.node(PREFS_NODE_ADDRESS);

                // Address priority node names are sorted as integers, not as strings; children
                // "10", "2" and "x" give the order 2, 10, and "x" is skipped with a warning.
                List<Integer> prioNames = new ArrayList<>();
                for (String prioNodeName : adrNode.childrenNames()) {
                    try {
                        prioNames.add(Integer.valueOf(prioNodeName));
                    } catch (NumberFormatException e) {
                        log.warn("Ignored bad address priority node. Not an integer: " + prioNodeName);
                    }
                }
                Collections.sort(prioNames);

                for (Integer name : prioNames) {
                    Preferences priNode = adrNode.node(name.toString());
                    String host = priNode.get(PREFS_ATTR_HOST, "");
                    int port = priNode.getInt(PREFS_ATTR_PORT, 0);
                    addresses.add(new ChannelConfig.Address(host, port));
                }
                res.add(new ChannelConfig(id, addresses, local, remote, user, pw, useSessionPass, enabled));
            }
            return res;
        } catch (BackingStoreException e) {
            throw new FMSException("Failed to restore channel config.", e);
        }
    }

    /**
     * Replaces the whole subtree for this channel type, so ids and addresses absent from cfgs
     * disappear. Preferences.put rejects null values, so every string field of each config must be
     * non-null.
     */
    protected void setChannelConfig(List<ChannelConfig> cfgs, String keyNodeChannelType) throws FMSException {
        try {
            Preferences chNode = prefs.node(PREFS_NODE_CHANNEL);

            // remove all config not provided by "cfgs"
            chNode.node(keyNodeChannelType).removeNode();

            Preferences chType = chNode.node(keyNodeChannelType);
            for (ChannelConfig cfg : cfgs) {
                String id = cfg.getId();
                Preferences cc = chType.node(id);
                cc.put(PREFS_ATTR_LOCAL, cfg.getLocalName());
                cc.put(PREFS_ATTR_REMOTE, cfg.getRemoteName());
                cc.put(PREFS_ATTR_USER, cfg.getUser());
                cc.put(PREFS_ATTR_PASSWORD, cfg.getPassword());
                cc.putBoolean(PREFS_ATTR_USE_SESSION_PASS, cfg.getUseSessionPass());
                cc.putBoolean(PREFS_ATTR_ENABLED, cfg.isEnabled());

                Preferences adrNode = cc.node(PREFS_NODE_ADDRESS);
                // Priorities are written as 0, 1, 2 in list order, which getChannelConfig reads
                // back in the same order.
                int pri = 0;
                for (ChannelConfig.Address address : cfg.getAddresses()) {
                    Preferences priNode = adrNode.node(String.valueOf(pri++));
                    priNode.put(PREFS_ATTR_HOST, address.getHost());
                    priNode.putInt(PREFS_ATTR_PORT, address.getPort());
                }
            }
        } catch (BackingStoreException e) {
            throw new FMSException("Failed to store channel config.", e);
        }
    }

    protected void reset() {
        for (Channel ch : channelMap.values()) {
            reset(ch);
        }
    }

    /**
     * Builds a new list holding a new ChannelConfig made from each element by its copy
     * constructor.
     */
    protected static List<ChannelConfig> copyConfig(List<ChannelConfig> src) {
        List<ChannelConfig> dst = new ArrayList<>();
        for (ChannelConfig cc : src) {
            dst.add(new ChannelConfig(cc));
        }
        return dst;
    }

    /**
     * Each channel shares the one comHandler and storageDir; a duplicate id replaces the earlier
     * channelMap entry, while both channels stay in the returned list.
     */
    protected List<Channel> createChannels(List<ChannelConfig> configs, boolean restore) throws FMSException {
        List<Channel> channels = new ArrayList<>();
        for (ChannelConfig cfg : configs) {
            Channel channel = new Channel(cfg, comHandler, storageDir, restore);
            channels.add(channel);
            channelMap.put(channel.getId(), channel);
        }
        return channels;
    }

    /**
     * Removes each channel from channelMap and drops its channel listeners before disposing it.
     */
    protected void disposeChannels(List<Channel> channels) {
        for (Channel channel : channels) {
            channelMap.remove(channel.getId());
            channelListeners.remove(channel.getId());
            removeMessageListeners(channels);
            channel.dispose();
        }
    }

    /**
     * Passes the ids of the channels that currently exist.
     */
    protected void cleanUpModel() {
        model.clean(channelMap.keySet());
    }

    /**
     * Registers the message listener on comHandler once for each channel id.
     */
    void registerMessageListener(MessageListener mr, List<Channel> channels) {
        for (Channel channel : channels) {
            comHandler.registerMessageListener(mr, channel.getId());
        }
    }

    void removeMessageListeners(List<Channel> channels) {
        for (Channel channel : channels) {
            comHandler.removeMessageListeners(channel.getId());
        }
    }

    protected void addSessionMessageListener(SessionMessageListener listener) {
        this.comHandler.addSessionMessageListener(listener);
    }

    protected void removeSessionMessageListener(SessionMessageListener listener) {
        this.comHandler.removeSessionMessageListener(listener);
    }

    /**
     * A missing file is logged at info level and an InvalidClassException as a short warning;
     * other failures are logged with their stack trace. No failure is rethrown.
     */
    protected void loadModel() {
        ObjectInputStream is = null;

        try {
            long ms = Timer.readTime();
            is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(modelFile), BUF_SIZE));
            // The model is assigned before loading, so a failed load leaves a partly loaded model
            // while modelRestored stays false.
            model = createModel();
            model.load(is);
            if (log.isTraceEnabled()) {
                Timer.logElapsed("Model restored from file " + modelFile, ms);
            }
            modelRestored = true;

        } catch (FileNotFoundException e) {
            log.info("Cannot load model. " + modelFile + " not found.");
        } catch (InvalidClassException e) {
            log.warn("Load model " + modelFile + " failed. {}", e.toString());
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            log.warn("Load model " + modelFile + " failed", e);
        } finally {
            IOUtil.closeSilently(is);
        }
    }

    /**
     * Overwrites modelFile with the current model; failures are logged and not thrown.
     */
    protected void saveModel() {
        if (!useLocalCache) return;

        ObjectOutputStream os = null;
        try {
            long ms = Timer.readTime();
            os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(modelFile), BUF_SIZE));
            model.save(os);
            if (log.isTraceEnabled()) {
                Timer.logElapsed("Model saved to file " + modelFile, ms);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Save model " + modelFile + " failed", e);
        } finally {
            IOUtil.closeSilently(os);
        }
    }

    /**
     * Returns the element of cfgList that equals cfg, so isIdentical can remove that element from
     * its working copy.
     */
    private ChannelConfig findConfig(ChannelConfig cfg, List<ChannelConfig> cfgList) {
        for (ChannelConfig check : cfgList) {
            if (cfg.equals(check)) {
                return check;
            }
        }
        return null;
    }

    private void reset(Channel channel) {
        channel.reset();
    }

    private void disconnect(Channel channel) {
        channel.disconnect();
    }

    /**
     * Order matters. Reset comes first if asked, and the password and timeout are stored for
     * automatic retries. Alternative addresses are enabled so the disconnect handler can step
     * through them. The timeout is armed before the login starts: with timeout 5000, a channel
     * that is not ONLINE after 5 s is disconnected.
     */
    private void login(final Channel channel, String sessionPassword, boolean reset, long timeout) throws FMSException {
        if (reset) {
            reset(channel);
        }
        currentSessionPassword = sessionPassword;
        channel.enableAlternativeAddress();
        retryTimeout = timeout;
        initTimeout(timeout, channel, ConnectionState.ONLINE);
        channel.login(sessionPassword);
    }

    /**
     * Arms a check that disconnects the channel if it is not OFFLINE once the timeout has elapsed.
     */
    private void logout(Channel channel, long timeout) throws FMSException {
        initTimeout(timeout, channel, ConnectionState.OFFLINE);
        channel.logout();
    }

    /**
     * Holds at most one pending check per channel id; arming a new one cancels the previous one.
     */
    private Map<String, ScheduledFuture<?>> timeoutTasks = new ConcurrentHashMap<>();
    private void initTimeout(long timeout, final Channel channel, final ConnectionState requiredState) {
        if (timeout > 0) {
            final String id = channel.getId();

            // Forces a disconnect when the channel has not reached the required state, then
            // removes its own map entry.
            Runnable task = () -> {
                if (channel.getState() != requiredState) {
                    channel.disconnect();
                }
                if (log.isTraceEnabled()) {
                    log.trace("Channel timeout check! Id: " + id + ", current state: " + channel.getState() + ", required: " + requiredState);
                }
                timeoutTasks.remove(id);
            };

            ScheduledFuture<?> current = timeoutTasks.get(id);
            // cancel(true) returns false when the previous check already ran or was cancelled, so
            // the trace is only logged for a check that was still pending.
            if (current != null && current.cancel(true)) {
                log.trace("Removed prev task for channel " + id);
            }
            ScheduledFuture<?> future = exec.schedule(task, timeout, TimeUnit.MILLISECONDS);
            timeoutTasks.put(id, future);
        }
    }

    private Preferences getChannelTypeNode(String pathChannelType) {
        return prefs.node(PREFS_NODE_CHANNEL).node(pathChannelType);
    }

    /**
     * The listener list is null when nothing is registered for the id, and then nothing is
     * notified.
     */
    private void notifyModelCleared(String channelId) {
        List<ChannelListener> listeners = channelListeners.get(channelId);
        if (listeners != null) {
            for (ChannelListener cl : listeners) {
                cl.modelClearedOn(channelId);
            }
        }
    }

    private void notifyChannelConnected(String channelId, boolean sessionStateLost) {
        List<ChannelListener> listeners = channelListeners.get(channelId);
        if (listeners != null) {
            for (ChannelListener cl : listeners) {
                cl.connected(channelId, sessionStateLost);
            }
        }
    }

    private void notifyChannelDisconnected(String channelId, DisconnectReason reason) {
        List<ChannelListener> listeners = channelListeners.get(channelId);
        if (listeners != null) {
            for (ChannelListener cl : listeners) {
                cl.disconnected(channelId, reason);
            }
        }
    }

    /**
     * Only ids present in channelMap are tracked, so events for unknown or disposed channels never
     * enter connectedIds.
     */
    private void updateConnectedIds(String channelId, boolean connected) {
        if (channelMap.containsKey(channelId)) {
            if (connected) {
                connectedIds.add(channelId);
            } else {
                connectedIds.remove(channelId);
            }
        }
    }

    /**
     * Receives connection events from comHandler for all channels and turns them into channel
     * state changes, retries and listener notifications.
     */
    private class ConnectionHandler implements ConnectionListener {

        /**
         * A reset login means session state was lost. The channel's model data is cleared and
         * modelClearedOn is sent before connected, so listeners see the cleared model first.
         */
        public void login(String channelId, boolean reset) {
            log.info("=== " + channelId + " Login: " + (reset ? "RESET" : "Resume"));

            updateConnectedIds(channelId, true);

            Channel c = channelMap.get(channelId);
            if (c != null) {
                // Turns off the alternative-address fallback that login(Channel, ...) switched on
                // for this attempt.
                c.disableAlternativeAddresses();
                c.setState(ConnectionState.ONLINE);
                // Cleared only once logged in, so a retry on the next address still resets.
                c.setReset(false);
                if (reset) {
                    log.info("Clearing model and notifying. Channel: " + channelId);
                    model.clear(channelId);
                    notifyModelCleared(channelId);
                }

                notifyChannelConnected(channelId, reset);
            } else {
                log.warn("Login on unknown channel " + channelId + ", known: " + channelMap.values());
            }
        }

        /**
         * A RESUME_FAILED logout on a channel not already reset only moves it to
         * WAITING_FOR_RETRY, without notifying; the following disconnect event then resets the
         * channel and logs in again. Every other logout makes the channel OFFLINE and notifies
         * listeners.
         */
        public void logout(String channelId, DisconnectReason reason) {
            log.info("--- " + channelId + " Logout. Reason: " + reason);
            updateConnectedIds(channelId, false);

            Channel c = channelMap.get(channelId);
            if (c != null) {
                if (!c.isReset() && (reason == DisconnectReason.RESUME_FAILED)) {
                    c.setState(ConnectionState.WAITING_FOR_RETRY);
                } else {
                    c.setState(ConnectionState.OFFLINE);
                    notifyChannelDisconnected(channelId, reason);
                }
            } else {
                log.warn("Logout on unknown channel " + channelId + ", known: " + channelMap.values());
            }
        }

        /**
         * For no-response reasons, the next alternative address is tried, if any. Otherwise a
         * channel in WAITING_FOR_RETRY is reset and logged in again. In every other case it goes
         * OFFLINE and listeners are notified. CONNECTION_REFUSED with an address left retries;
         * with none left it notifies.
         */
        public void disconnect(String channelId, DisconnectReason reason) {
            log.info("-/- " + channelId + " Disconnected. Reason: " + reason);
            updateConnectedIds(channelId, false);

            Channel c = channelMap.get(channelId);
            if (c != null) {
                if (noResponse(reason)) {
                    if (c.tryNextAlternativeAddress()) {
                        loginRetry("Retrying login with alternative address ", c, reason);
                        return;
                    }

                } else if (c.getState() == ConnectionState.WAITING_FOR_RETRY) {
                    c.reset();
                    loginRetry("Retrying login with reset", c, reason);
                    return;
                }
                prepareAndNotifyDisconnected(c, channelId, reason);

            } else {
                log.warn("Disconnect on unknown channel " + channelId + ", known: " + channelMap.values());
            }
        }

        /**
         * The login runs on a new thread so this callback returns without waiting for it. The
         * channel is set OFFLINE, the timeout is re-armed with retryTimeout, and the stored
         * password is reused; if the login request throws, the original reason is reported as a
         * final disconnect.
         */
        private void loginRetry(String msg, final Channel c, final DisconnectReason currentReason) {
            final String id = c.getId();
            log.info(msg + " on channel: " + id);
            new Thread(() -> {
                try {
                    c.setState(ConnectionState.OFFLINE);
                    initTimeout(retryTimeout, c, ConnectionState.ONLINE);
                    c.login(currentSessionPassword);

                } catch (FMSException e) {
                    log.warn("Login request failed on channel " + id + ": " + e);
                    prepareAndNotifyDisconnected(c, id, currentReason);
                }
            }).start();
        }

        /**
         * Notifies only when the channel was not already OFFLINE or the reason is
         * CLIENTSIDE_FORCE. A TIMEOUT in WAITING_FOR_RETRY with no address left notifies, while a
         * TIMEOUT on an OFFLINE channel stays silent.
         */
        private void prepareAndNotifyDisconnected(Channel c, String channelId, DisconnectReason reason) {
            ConnectionState prevState = c.getState();
            c.setState(ConnectionState.OFFLINE);
            if (prevState != ConnectionState.OFFLINE || reason == DisconnectReason.CLIENTSIDE_FORCE) {
                notifyChannelDisconnected(channelId, reason);
            }
        }

        /**
         * Reasons treated as the peer never answering, which is what makes trying another address
         * worthwhile; NONE is included.
         */
        private boolean noResponse(DisconnectReason reason) {
            switch (reason) {
            case CONNECTION_REFUSED:
            case REMOTE_DISCONNECT:
            case UNRESOLVED_ADDRESS:
            case UNSUPPORTED_ADDRESS_TYPE:
            case TIMEOUT:
            case NONE:
                return true;

            default:
                return false;
            }
        }
    }

    /**
     * External listeners hear about the exception first. If the com runner stopped, every channel
     * is set OFFLINE and notified with COMRUNNER_STOP without calling disconnect. Otherwise each
     * channel is disconnected, and only a channel whose disconnect throws is notified directly
     * with CLIENTSIDE_FORCE.
     */
    private class ComExceptionHandler implements ComExceptionListener {

        public void onComRunException(Exception e, boolean stopped) {
            for (ComExceptionListener listener : comExceptionListeners) {
                listener.onComRunException(e, stopped);
            }
            if (stopped) {
                for (Channel c : channelMap.values()) {
                    c.setState(ConnectionState.OFFLINE);
                    notifyChannelDisconnected(c.getId(), DisconnectReason.COMRUNNER_STOP);
                }
            } else {
                for (Channel c : channelMap.values()) {
                    try {
                        c.disconnect();
                    } catch (RuntimeException ex) {
                        log.warn("Failed to disconnect channel " + c.getId());
                        notifyChannelDisconnected(c.getId(), DisconnectReason.CLIENTSIDE_FORCE);
                    }
                }
            }
        }
    }

    /**
     * 1024 * 1024 = 1048576 bytes, used to buffer both the model read and the model write.
     */
    private static final int BUF_SIZE = 1024 * 1024;

    /**
     * No-op progress listener used by close() when the caller tracks no progress.
     */
    private static final ProgressListener PASSIVE_LISTENER = () -> { };

    /**
     * One debug line per channel, in channelMap iteration order.
     */
    public String dbgSessionsToString() {
        StringBuilder sb = new StringBuilder();
        for (Channel ch : channelMap.values()) {
            sb.append(ch.dbgToString()).append("\n");
        }
        return sb.toString();
    }
}
