package se.fennevik.cf.fms.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.ConnectionState;
import se.fennevik.cf.fms.common.FIXLogger;
import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.util.IOUtil;
import se.fennevik.cf.util.Timer;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fixt.engine.Com;
import se.fennevik.fixt.engine.Session;

class Channel {
    private final Logger log;

    private final File storageDir;
    private List<ChannelConfig.Address> adr;
    private int adrPos;
    private String id;
    private Session session;
    private boolean reset;
    private ComHandler comHandler;
    private Com com;
    private String cfgPassword;
    private boolean useSessionPass;
    private boolean isEnabled;
    /**
     * volatile so a state change is visible to other threads that read it without locking.
     */
    private volatile ConnectionState state = ConnectionState.OFFLINE;

    /**
     * 1 MiB (1048576 bytes) read buffer used when restoring a session file.
     */
    private static final int BUF_SIZE = 1048576;

    /**
     * Constructs a new Channel for the specified COM and stores session-related files
     * in the specified directory.
     *
     * @param cfg Configuration to use for the Channel.
     * @param comHandler COM Handler for adding delayed tasks
     * @param storageDir Directory for storing session-related files
     * @param restore If true, try to restore session from file, if false, use default settings
     * @throws FMSException Thrown if there was a problem loading a session from file.
     */
    public Channel(ChannelConfig cfg, ComHandler comHandler, File storageDir, boolean restore) throws FMSException {
        log = LoggerFactory.getLogger(Channel.class.getName()+"."+cfg.getId());

        this.comHandler = comHandler;
        com = comHandler.getCom();
        this.storageDir = storageDir;

        adr = cfg.getAddresses();
        id = cfg.getId();

        Session ses;
        ses = restore ? restoreSession() : null;

        // A restored session is kept only if local name, remote name, user and password all equal
        // the config. Otherwise a new one is built and the reset flag is set, so its first login
        // is made with reset.
        if (!valid(ses, cfg)) {
            reset = true;
            ses = new Session(com, cfg.getLocalName(), cfg.getRemoteName());
            ses.setLabel(id);
            ses.setUserName(cfg.getUser());
            ses.setPassword(cfg.getPassword());
        }

        cfgPassword = cfg.getPassword();
        useSessionPass = cfg.getUseSessionPass();
        isEnabled = cfg.isEnabled();

        session = ses;
    }

    private boolean valid(Session ses, ChannelConfig cfg) {
        return null != ses &&
                ses.getLocalName().equals(cfg.getLocalName()) &&
                ses.getRemoteName().equals(cfg.getRemoteName()) &&
                ses.getUserName().equals(cfg.getUser()) &&
                ses.getPassword().equals(cfg.getPassword());
    }

    /**
     * Provides a String ID for this Channel.
     *
     * @return Channel ID
     */
    public String getId() {
        return id;
    }

    /**
     * Provides the user name being used on this connection
     *
     * @return user name on the connection
     */
    public String getUserName() {
        return session.getUserName();
    }

    /**
     * Checks if this Channel is currently enabled
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Provides the current connection state for this Channel.
     *
     * @return Current connection state.
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     * Set new connection state for this Channel.
     *
     * @param state New connection state.
     */
    public void setState(ConnectionState state) {
        this.state = state;
    }

    /**
     * Checks if a reset is flagged for this Channel. Note! this is done on the client side.
     *
     * @return Reset flag state.
     */
    public boolean isReset() {
        return reset;
    }

    /**
     * Set reset flag for this Channel. Note! this is done on the client side.
     *
     * @param reset New state for the reset flag.
     */
    public void setReset(boolean reset) {
        this.reset = reset;
        log.debug("Client side reset flag change on channel "+getId()+", new value: "+reset);
    }

    /**
     * Client side reset on this Channel. Replaces the current Session with a fresh one.
     */
    public void reset() {
        reset = true;
        // The new session keeps the names, user and current password, including a session-specific
        // password if login set one. The old session is disposed before it is replaced.
        Session s = new Session(com, session.getLocalName(), session.getRemoteName());
        s.setLabel(getId());
        s.setUserName(session.getUserName());
        s.setPassword(session.getPassword());
        dispose();
        session = s;
    }

    /**
     * Disposes the Session associated with this Channel.
     */
    public void dispose() {
        if (null != session)
            session.dispose();
    }

    /**
     * Checks if all alternative addresses for this Channel has been cycled through
     * while trying to login.
     *
     * @return True if all alternatives have been tried, false otherwise.
     */
    public boolean alternativeAddressesExhausted() {
        return adrPos >= adr.size();
    }

    /**
     * Selects the next alternative address for this Channel or 'exhausts'
     * if no more alternatives exists.
     *
     * @return True if a new alternative address was selected,
     * false if all addresses have been tried (no more alternatives available).
     */
    public boolean tryNextAlternativeAddress() {
        // The position is advanced before the check. With two addresses, position 0 moves to 1 and
        // returns true; position 1 moves to 2 and returns false.
        ++adrPos;
        if (log.isTraceEnabled()) {
            if (alternativeAddressesExhausted()) {
                log.trace("No more alternative addresses available for channel "+getId());
            } else {
                ChannelConfig.Address a = adr.get(adrPos);
                String adrInfo = a.getHost()+":"+a.getPort();
                log.trace("Selecting next alternative address for channel "+getId()+": "+adrInfo);
            }
        }
        return !alternativeAddressesExhausted();
    }

    /**
     * Retracts address position for he Channel to the first address, thus indicating that
     * alternatives can be tried (again).
     */
    public void enableAlternativeAddress() {
        adrPos = 0;
    }

    /**
     * Sets address position for this Channel to indicate that no alternatives are available
     * (even if there are, which is not visible from this class).
     */
    public void disableAlternativeAddresses() {
        // Setting the position to the list size makes alternativeAddressesExhausted() true, so
        // login() throws until enableAlternativeAddress() is called.
        adrPos = adr.size();
    }

    /**
     * Tries to login using the current address position.
     *
     * @throws FMSException If Channel not in OFFLINE state or no more alternative addresses are available
     */
    public void login(String sessionPassword) throws FMSException {
        if (getState() != ConnectionState.OFFLINE)
            throw new FMSException("Not allowed to login when not in offline state.");

        // A disabled channel returns quietly and stays OFFLINE. State is checked first, so a
        // channel that is not offline throws even when disabled.
        if (!isEnabled)
            return;

        if (alternativeAddressesExhausted())
            throw new FMSException("No more alternative addresses available");

        setState(ConnectionState.CONNECTING);
        ChannelConfig.Address a = adr.get(adrPos);
        String host = a.getHost();
        int port = a.getPort();
        // The address is read before queuing, so moving to another alternative before the task
        // runs does not change the target of this login.
        comHandler.addTask(() -> {
            if (useSessionPass) {
                // Modify session with session specific password
                session.setPassword(cfgPassword + sessionPassword);
            }
            if (log.isDebugEnabled()) {
                String msg = "Requesting login on "+getId()+" with reset="+reset;
                if (log.isTraceEnabled()) {
                    msg += " [Host="+host+", port="+port +
                        ", local="+session.getLocalName()+
                        ", remote="+session.getRemoteName()+
                        ", user="+session.getUserName() +
                        ", pw=***]";
                }
                log.debug(msg);
            }
            long s = Timer.readTime();
            session.login(new InetSocketAddress(host, port), reset);
            long e = Timer.readTime();
            Timer.logElapsed("Send login request (session.login())", s, e);
            if (log.isTraceEnabled())
                FIXLogger.addTimer(session.getLabel());
        });
    }

    /**
     * Tries to logout this Channel
     *
     * @throws FMSException If Channel not in ONLINE state
     */
    public void logout() throws FMSException {
        if (getState() != ConnectionState.ONLINE)
            throw new FMSException("Not allowed to logout when not in online state.");
        setState(ConnectionState.DISCONNECTING);
        comHandler.addTask(new LogoutComTask(comHandler, 10));

    }

    /**
     * Tries to disconnect this Channel
     */
    public void disconnect() {
        log.debug("Forcing disconnect on "+getId());
        setState(ConnectionState.OFFLINE);
        session.disconnect();
    }

    /**
     * Sends a message though this Channel
     *
     * @param msg Message to send
     * @throws FMSException If Channel not in ONLINE state
     */
    public void send(StandardHeader msg) throws FMSException {
        if (getState() != ConnectionState.ONLINE)
            throw new FMSException("Not allowed to send messages when not in online state.");
        // Header fields are filled on the calling thread from the session as it is now, including
        // its next send sequence number.
        msg.setMsgSeqNum(session.getNextSendSeqNum());
        msg.setSenderCompID(session.getLocalName());
        msg.setSenderSubID(session.getUserName());
        msg.setTargetCompID(session.getRemoteName());
        msg.setSendingTime(System.currentTimeMillis());
        comHandler.addTask(() -> {
            // Set again on the com thread so the sending time reflects when the message is
            // written, not when it was queued.
            msg.setSendingTime(System.currentTimeMillis());

            FIXLogger.logSend(msg, getId());
            long s = Timer.readTime();
            session.write(msg);
            long e = Timer.readTime();
            Timer.logElapsed("Send message (session.write())", s, e);
            if (log.isTraceEnabled())
                FIXLogger.addTimer(msg);
        });
    }

    /**
     * Stores the session and password, to be reused the next time
     * a session is created by this Channel.
     */
    public void close() {
        // Store next seq num and reset password
        session.setPassword(cfgPassword);
        // The password was set back to the configured one just above, so the stored session
        // matches the config and passes valid() on the next restore. A session stored with a
        // session-specific password would fail that check and be replaced with a reset.
        saveSession();
    }

    /**
     * Tries to persist currently used Session associated with this Channel.
     */
    private void saveSession() {
        ObjectOutputStream os = null;
        try {
            File file = getSessionFile();
            long ms = Timer.readTime();
            os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            session.store(os);
            if (log.isTraceEnabled())
                Timer.logElapsed("Session "+id+" store", ms);
        } catch (FileNotFoundException e) {
            log.info("Failed to save session. "+id+": "+e);
        } catch (IOException e) {
            log.info("Failed to save session. "+id+": "+e);
        } finally {
            IOUtil.closeSilently(os);
        }
    }

    /**
     * Tries to restore a Session for this Channel from file.
     *
     * @return A fully loaded Session, usually with a set of counters
     * @throws FMSException If something went wrong during restore
     */
    private Session restoreSession() throws FMSException {
        ObjectInputStream is = null;
        try {
            File file = getSessionFile();
            // No file means there is nothing to restore; null makes the constructor build a fresh
            // session. I/O errors are only logged and also yield null, while an unknown class in
            // the stream fails construction.
            if (!file.exists()) // Check for first start (i.e. no session file)
                return null;
            long ms = Timer.readTime();
            is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file), BUF_SIZE));
            Session res = new Session(com, is);
            if (log.isTraceEnabled())
                Timer.logElapsed("Session "+id+" load", ms);
            return res;
        } catch (FileNotFoundException e) {
            log.info("Failed to restore session. "+id+": "+e);
        } catch (IOException e) {
            log.info("Failed to restore session. "+id+": "+e);
        } catch (ClassNotFoundException e) {
            throw new FMSException("Failed to load session "+id, e);
        } finally {
            IOUtil.closeSilently(is);
        }
        return null;
    }

    private File getSessionFile() {
        // The id is taken from the config at construction, so a disabled config's marker becomes
        // part of the name, e.g. "channel-A [disabled].bin" instead of "channel-A.bin".
        return new File(storageDir, "channel-"+id+".bin");
    }

    public String dbgToString() {
        return " [ "+id+"] exp#: "+session.getNextExpectedSeqNum() +
                        " snd#: "+session.getNextSendSeqNum();
    }

    /**
     * Re-queues itself every 500 ms while the session is logging in or retransmitting. The 10th
     * such run disconnects instead, so a logout waits at least 4.5 seconds (nine delays) before
     * forcing it.
     */
    private class LogoutComTask implements ComHandler.ComTask {
        ComHandler comHandler;
        int retries;
        public LogoutComTask(ComHandler comHandler, int retries) {
            this.comHandler = comHandler;
            this.retries = retries;
        }
        @Override
        public void run() throws IOException {
            // Logout is requested only from ONLINE. If the session is already logging out or
            // offline, the task does nothing.
            switch(session.getState()) {
                case LOGGING_OUT :
                case OFFLINE :
                    // Nop
                    break;
                case ONLINE :
                    log.debug("Requesting logout on "+getId());
                    session.logout();
                    break;
                case LOGGING_IN :
                case MESSAGE_RETRANSMIT :
                    --retries;
                    if (retries == 0) {
                        session.disconnect();
                        log.debug("logout timeout, disconnect on "+getId());
                    }
                    else {
                        // NOT using thread here!!
                        (new Thread()
                        {
                          public void run() {
                            try {
                              // An interrupt only cuts the delay short; the task is still
                              // re-queued.
                              sleep(500);
                            } catch (InterruptedException e) {}
                            comHandler.addTask(LogoutComTask.this);
                          }
                        }).start();

                    }
                    break;
                default:
                    throw new AssertionError("Unhandled case: "+session.getState());
            }
        }
    };


}
