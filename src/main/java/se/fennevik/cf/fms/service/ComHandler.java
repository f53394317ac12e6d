package se.fennevik.cf.fms.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.template.Templates;
import se.fennevik.fixt.engine.Com;

/**
 * Owns the com engine and the one ComReceiver that gets its events. The com thread handles the
 * engine's events and the queued tasks one at a time, in order. Listener registrations are queued
 * the same way, so they take effect in order with the tasks and events.
 */
final class ComHandler {

    private static final Logger log = LoggerFactory.getLogger(ComHandler.class.getName());

    /**
     * Work run on the com thread.
     */
    interface ComTask {
        void run() throws IOException;
    }

    private final Com com;
    private final ComReceiver receiver = new ComReceiver();
    private final List<ComExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
    private volatile boolean comRunnerActive = true;

    /**
     * Creates the engine and starts the com thread (a daemon thread).
     *
     * @param templates FAST templates, may be null
     * @param tidMapping template id by name, may be null
     * @param bufSize buffer size of each connection, in bytes
     * @param numBuffers number of buffers (the engine needs none besides the connection buffers)
     * @param vendorIdExtra vendor id suffix (the engine sends none)
     */
    ComHandler(Templates templates, Map<String, Long> tidMapping, int bufSize, int numBuffers, String vendorIdExtra) throws IOException {
        com = new Com(templates, tidMapping, bufSize);
        com.setListener(receiver);
        Thread t = new Thread(this::runCom, "ComRunner");
        t.setDaemon(true);
        t.start();
    }

    Com getCom() {
        return com;
    }

    /**
     * Queues a task behind the tasks and events already queued; thread-safe.
     */
    void addTask(ComTask task) {
        com.invokeLater(task::run);
    }

    boolean isComRunnerActive() {
        return comRunnerActive;
    }

    void addExceptionListener(ComExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    void addConnectionListener(ConnectionListener listener) {
        com.invokeLater(() -> receiver.addConnectionListener(listener));
    }

    void registerMessageListener(MessageListener listener, String channel) {
        com.invokeLater(() -> receiver.registerMessageListener(listener, channel));
    }

    void removeMessageListeners(String channel) {
        com.invokeLater(() -> receiver.removeMessageListeners(channel));
    }

    void addSessionMessageListener(SessionMessageListener listener) {
        com.invokeLater(() -> receiver.addSessionMessageListener(listener));
    }

    void removeSessionMessageListener(SessionMessageListener listener) {
        com.invokeLater(() -> receiver.removeSessionMessageListener(listener));
    }

    /**
     * A failing task or event is reported and the loop goes on. The loop stops only on an
     * interrupt, an Error, or an exception from an exception listener; that is reported with
     * stopped = true.
     */
    private void runCom() {
        try {
            while (true) {
                try {
                    com.dispatch();
                } catch (IOException | RuntimeException e) {
                    log.warn("Com task failed", e);
                    fireException(e, false);
                }
            }
        } catch (InterruptedException | RuntimeException | Error e) {
            comRunnerActive = false;
            log.error("Com runner stopped", e);
            fireException(e instanceof Exception ? (Exception) e : new Exception(e), true);
        }
    }

    private void fireException(Exception e, boolean stopped) {
        for (ComExceptionListener listener : exceptionListeners) {
            listener.onComRunException(e, stopped);
        }
    }
}
