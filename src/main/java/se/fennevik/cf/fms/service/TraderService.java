package se.fennevik.cf.fms.service;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.fast.template.Templates;
import se.fennevik.fix.messages.StandardHeader;

/**
 * Trader service.
 */
public class TraderService extends ExchangeService {

    /**
     * These keys read the stored channel configuration; the private setters save under the same
     * literals "pub" and "prv", so keep them equal.
     */
    public static final String KEY_NODE_PUBLIC = "pub";
    public static final String KEY_NODE_PRIVATE = "prv";

    private TraderModel traderModel;

    private List<ChannelConfig> publicCfg;
    private List<ChannelConfig> privateCfg;
    private List<Channel> publicChannels;
    private List<Channel> privateChannels;
    private PublicMessageReceiver publicReceiver;
    private PrivateMessageReceiver privateReceiver;
    private PrivateMsgBatchHandler receiverTimer;
    private PublicMessageSender publicSender;
    private PrivateMessageSender privateSender;
    /**
     * One thread, so tasks from scheduleTask run one at a time, never in parallel.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ServerTimeListener serverTimeListener = new ServerTimeListener();

    /**
     * Constructor.
     * 
     * @param applicationNamespace
     *            the name space of the application.
     * @param vendorIdExtra
     *            extra to high level address space representing a vendor.
     * @param useLocalCache
     *            true if a local cache should be used.
     * @param storageDir
     *            location for store files.
     * @param fastTemplates
     *            templates for FAST encoding (can be null if FAST is not used).
     * @param tidMapping
     *            explicit template id mappings (can be null if no mapping is
     *            used).
     * @throws FMSException
     */
    public TraderService(String applicationNamespace, String vendorIdExtra, boolean useLocalCache, File storageDir,
            Templates fastTemplates, Map<String, Long> tidMapping) throws FMSException 
    {
        // Defaults to 4096 buffers of 4096 each.
        this(applicationNamespace, vendorIdExtra, useLocalCache, storageDir, 4096, 4096, fastTemplates, tidMapping);
    }

    /**
     * Constructor.
     * 
     * @param applicationNamespace
     *            the name space of the application.
     * @param vendorIdExtra
     *            extra to high level address space representing a vendor.
     * @param useLocalCache
     *            true if a local cache should be used.
     * @param storageDir
     *            location for store files.
     * @param comBufSize
     *            size of each message buffer
     * @param comNumBuffers
     *            number of message buffers.
     * @param fastTemplates
     *            templates for FAST encoding (can be null if FAST is not used).
     * @param tidMapping
     *            explicit template id mappings (can be null if no mapping is
     *            used).
     * @throws FMSException
     */
    public TraderService(String applicationNamespace, String vendorIdExtra, boolean useLocalCache, File storageDir,
            int comBufSize, int comNumBuffers, Templates fastTemplates, Map<String, Long> tidMapping)
            throws FMSException 
    {
        super(applicationNamespace, vendorIdExtra, useLocalCache, storageDir, "trader", comBufSize, comNumBuffers,
                fastTemplates, tidMapping);

        // model comes from the base class; the cast holds as long as it was made by createModel
        // below.
        traderModel = (TraderModel) model;

        publicCfg = getChannelConfig(KEY_NODE_PUBLIC);
        publicChannels = createChannels(publicCfg, true);

        privateCfg = getChannelConfig(KEY_NODE_PRIVATE);
        privateChannels = createChannels(privateCfg, true);

        publicReceiver = new PublicMessageReceiver(traderModel);
        registerMessageListener(publicReceiver, publicChannels);

        privateReceiver = new PrivateMessageReceiver(traderModel);
        // Private messages do not go straight to privateReceiver: the batch handler queues them
        // and delivers them on its own timer thread, at most 200 per 500 ms tick.
        receiverTimer = new PrivateMsgBatchHandler(privateReceiver);
        registerMessageListener(receiverTimer, privateChannels);

        publicSender = new PublicMessageSender(publicChannels);
        privateSender = new PrivateMessageSender(privateChannels, this);

        // Reset only when no model was restored from the store, so a restored model keeps its
        // state.
        if (!modelRestored) {
            reset();
        }
        
        // Runs once the channels exist, and again after each channel change.
        cleanUpModel();
        
        // The server time listener takes session messages as well as messages from both channel
        // sets.
        addSessionMessageListener(serverTimeListener);
        registerMessageListener(serverTimeListener, publicChannels);
        registerMessageListener(serverTimeListener, privateChannels);
    }

    public void close() {
        super.close();
        // By default the executor still runs delayed tasks that were scheduled before shutdown;
        // scheduleTask after this throws RejectedExecutionException.
        executor.shutdown();
        // Stops queuing new private messages; the timer drains what is queued on its next tick and
        // then cancels itself.
        receiverTimer.shutdown();
    }
    
    /**
     * Check if channel is a public channel?
     * 
     * @param channel
     *            the channel to check.
     * @return <code>true</code> if public.
     */
    public boolean isPublicChannel(String channel) {
        return scanConfig(publicCfg, channel);
    }

    /**
     * Check if channel is a private channel?
     * 
     * @param channel
     *            the channel to check.
     * @return <code>true</code> if private.
     */
    public boolean isPrivateChannel(String channel) {
        return scanConfig(privateCfg, channel);
    }

    /** 
     * Get channel configuration info.
     * 
     * @param channel
     *            the channel.
     * @return configuration 
     */
    public ChannelConfig getConfig(String channel) {
        ChannelConfig cfg = findConfig(publicCfg, channel);
        // If a channel is in both lists, the public config wins.
        return (cfg != null) ? cfg : findConfig(privateCfg, channel); 
    }
    
    /**
     * Get current public channel configuration. A copied snapshot.
     * 
     * @return the configuration.
     */
    public List<ChannelConfig> getPublicConfig() {
        return copyConfig(publicCfg);
    }

    /**
     * Get current private channel configuration. A copied snapshot.
     * 
     * @return the configuration.
     */
    public List<ChannelConfig> getPrivateConfig() {
        return copyConfig(privateCfg);
    }

    /**
     * Set public channels and save the changes.
     * 
     * @param cfg
     *            channel configuration.
     */
    public void setPublicChannels(List<ChannelConfig> cfg) throws FMSException {
        setPublicChannels(cfg, true);
    }

    /**
     * Check if the configuration is identical.
     * 
     * @param cfg
     *            the configuration to compare.
     * @return true if identical.
     */
    public boolean isIdenticalPublicConfig(List<ChannelConfig> cfg) {
        return isIdentical(publicCfg, cfg);
    }
    
    /**
     * Set private channels and save the changes.
     * 
     * @param cfg
     *            channel configuration.
     */
    public void setPrivateChannels(List<ChannelConfig> cfg) throws FMSException {
        setPrivateChannels(cfg, true);
    }

    /**
     * Check if the configuration is identical.
     * 
     * @param cfg
     *            the configuration to compare.
     * @return true if identical.
     */
    public boolean isIdenticalPrivateConfig(List<ChannelConfig> cfg) {
        return isIdentical(privateCfg, cfg);
    }
    
    /**
     * Reload public channels.
     */
    @Deprecated
    public void reloadPublicChannels() throws FMSException {
        // Applies the stored configuration without writing it back.
        setPublicChannels(getChannelConfig(KEY_NODE_PUBLIC), false);
    }

    /**
     * Reload private channels.
     */
    @Deprecated
    public void reloadPrivateChannels() throws FMSException {
        setPrivateChannels(getChannelConfig(KEY_NODE_PRIVATE), false);
    }

    /**
     * Get the public message sender.
     * 
     * @return the message sender.
     */
    public PublicMessageSender getPublicMessageSender() {
        return publicSender;
    }

    /**
     * Get the private message sender.
     * 
     * @return the message sender.
     */
    public PrivateMessageSender getPrivateMessageSender() {
        return privateSender;
    }

    public MessageListener getPrivateMessageReceiver() {
        return privateReceiver;
    }
    
    /**
     * Add a public update listener. The listener will be notified when new data
     * has arrived on the channel.
     * 
     * @param listener
     *            the update listener to add.
     */
    public void addPublicUpdateListener(PublicUpdateListener listener) {
        // Registers only on the channels present now; a later setPublicChannels drops every public
        // update listener, so listeners must be added again after it.
        for (Channel ch : publicChannels) {
            publicReceiver.addUpdateListener(ch.getId(), listener);
        }
    }

    /**
     * Add a public update listener for a specific channel. The listener will be
     * notified when new data has arrived.
     * 
     * @param channel
     *            the channel.
     * @param listener
     *            the update listener to add.
     */
    public void addPublicUpdateListener(String channel, PublicUpdateListener listener) {
        publicReceiver.addUpdateListener(channel, listener);
    }

    /**
     * Remove a public update listener for a specific channel.
     * 
     * @param channel
     *            the channel
     * @param listener
     *            the update listener.
     */
    public void removePublicUpdateListener(String channel, PublicUpdateListener listener) {
        publicReceiver.removeUpdateListener(channel, listener);
    }

    /**
     * Add a private update listener. The listener will be notified when new
     * data has arrived on the channel.
     * 
     * @param listener
     *            the update listener to add.
     */
    public void addPrivateUpdateListener(PrivateUpdateListener listener) {
        for (Channel ch : privateChannels) {
            privateReceiver.addUpdateListener(ch.getId(), listener);
        }
    }

    /**
     * Add a private update listener for a specific channel. The listener will
     * be notified when new data has arrived.
     * 
     * @param channel
     *            the channel.
     * @param listener
     *            the update listener to add.
     */
    public void addPrivateUpdateListener(String channel, PrivateUpdateListener listener) {
        privateReceiver.addUpdateListener(channel, listener);
    }

    /**
     * Remove a private update listener for a specific channel.
     * 
     * @param channel
     *            the channel
     * @param listener
     *            the update listener.
     */
    public void removePrivateUpdateListener(String channel, PrivateUpdateListener listener) {
        privateReceiver.removeUpdateListener(channel, listener);
    }

    /**
     * Get trader model.
     * 
     * @return trader model.
     */
    public TraderModel getModel() {
        return traderModel;
    }
    
    protected ExchangeModel createModel() {
        return new TraderModel();
    }

    private void setPublicChannels(List<ChannelConfig> cfg, boolean saveChanges) throws FMSException {
        // Old channels are disposed before the new ones are created from cfg.
        disposeChannels(publicChannels);
        
        publicReceiver.removeUpdateListeners();

        publicCfg = cfg;
        publicChannels = createChannels(publicCfg, false);

        publicSender.setChannels(publicChannels);

        // The new channels start with no message listeners, then get exactly the receiver and the
        // server time listener.
        removeMessageListeners(publicChannels);
        registerMessageListener(publicReceiver, publicChannels);
        registerMessageListener(serverTimeListener, publicChannels);

        if (saveChanges) {
            // Saved under the same key the constructor reads through KEY_NODE_PUBLIC.
            setChannelConfig(publicCfg, "pub");
        }

        // Runs after the config is saved, so a save failure leaves the model as it was.
        cleanUpModel();
    }

    private void setPrivateChannels(List<ChannelConfig> cfg, boolean saveChanges) throws FMSException {
        disposeChannels(privateChannels);
        
        privateReceiver.removeUpdateListeners();

        privateCfg = cfg;
        privateChannels = createChannels(privateCfg, false);

        privateSender.setChannels(privateChannels);

        removeMessageListeners(privateChannels);
        registerMessageListener(receiverTimer, privateChannels);
        registerMessageListener(serverTimeListener, privateChannels);
        
        if (saveChanges) {
            setChannelConfig(privateCfg, "prv");
        }

        cleanUpModel();
    }

    /**
     * Delay is in milliseconds; the task runs on the single executor thread.
     */
    public void scheduleTask(Runnable task, long delayInMilisec) {
        executor.schedule(task, delayInMilisec, TimeUnit.MILLISECONDS);
    }
    
    public ServerTime getServerTime() {
        // The listener itself serves as the ServerTime.
        return serverTimeListener;
    }
    
    /**
     * Queues incoming private messages and hands them to the private receiver
     * in batches on a timer thread.
     */
    private static class PrivateMsgBatchHandler extends MessageReceiver {
        private PrivateMessageReceiver privateReceiver;
        private LinkedList<ComMsg> msgs = new LinkedList<ComMsg>();
        /**
         * 200 messages per 500 ms tick gives at most 400 messages a second; the rest wait in the
         * queue.
         */
        private int COM_MSGS_BATCH_SIZE = 200;
        private int COM_MSGS_PROCESS_PERIOD = 500;
        /**
         * Once false, incoming drops new messages and the timer drains the queue and stops.
         */
        private volatile boolean activated = true;

        private PrivateMsgBatchHandler(PrivateMessageReceiver privateReceiver) {
            super(privateReceiver.model);
            sheduleTimer();
            this.privateReceiver = privateReceiver;

        }

        public void incoming(StandardHeader message, String channel) {
            // After shutdown, arriving messages are dropped, not queued.
            if (activated) {
                // Guarded because incoming and the timer thread both touch the queue.
                synchronized (msgs) {
                    msgs.add(new ComMsg(channel, message));
                }
            }
        }

        private void handleMsg(ComMsg msg) {
            privateReceiver.incoming(msg.getMsg(), msg.getChannel());
        }

        /**
         * The Timer's single thread runs all delivery; with scheduleAtFixedRate a slow listener
         * makes missed ticks run back to back afterwards.
         */
        private Timer timer = new Timer();

        private void sheduleTimer() {
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    handleBatchOfMsgs(COM_MSGS_BATCH_SIZE);
                    // The tick that first sees shutdown drains the rest before cancelling, so
                    // messages queued before shutdown are still delivered.
                    if (!activated) {
                        handleAllMsgs();
                        timer.cancel();
                    }
                }
            }, 0, COM_MSGS_PROCESS_PERIOD); // normal com process time

        }

        private void handleAllMsgs() {
            // The size at call time bounds the loop; incoming no longer adds once shutdown has
            // run.
            handleBatchOfMsgs(msgs.size());
        }

        private void handleBatchOfMsgs(int batchSize) {
            for (int i = 0; i < batchSize; i++) {
                ComMsg msg = null;
                // A message is removed under the lock but handled outside it, so incoming can keep
                // queuing while a listener runs.
                synchronized (msgs) {
                    if (!msgs.isEmpty()) {
                        msg = msgs.remove();
                    } else {
                        // Stops early when the queue is empty, so a batch may handle fewer than
                        // batchSize messages.
                        break;
                    }
                }
                handleMsg(msg);
            }
        }

        private void shutdown() {
            activated = false;
        }

    }

    /**
     * Keeps each message with the channel it arrived on, so delayed delivery still passes the
     * right channel.
     */
    static class ComMsg {
        private String channel;
        private StandardHeader msg;

        public ComMsg(String channel, StandardHeader msg) {
            this.channel = channel;
            this.msg = msg;
        }

        public String getChannel() {
            return channel;
        }

        public StandardHeader getMsg() {
            return msg;
        }
    }

}
