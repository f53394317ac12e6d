/*
 * Acts both as a listener that can be registered on an SSL proxy and as a registry of further
 * listeners: each callback it receives is passed unchanged to every registered listener in turn
 * through the matching fire method. The listener list is copy-on-write, so registration may happen
 * while an event is being delivered. A listener that throws is logged at warn level and does not
 * stop delivery to the others.
 */
package se.fennevik.cf.scs.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HandshakeCompletedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.ssl.SSLProxy;
import se.fennevik.cf.ssl.SSLProxyListener;

/**
 * Forwards SSLProxy events to all registered listeners.
 */
class SSLProxyListenerSupport implements SSLProxyListener {
    static final Logger log = LoggerFactory.getLogger(SSLProxyListenerSupport.class.getName());

    /**
     * Iteration works on a snapshot, so a listener added or removed during a fire call takes
     * effect from the next event. Adding the same listener twice makes it receive each event
     * twice; remove takes out one occurrence.
     */
    List<SSLProxyListener> listeners = new CopyOnWriteArrayList<>();

    public final void addSSLProxyListener(SSLProxyListener l) {
        listeners.add(l);
    }

    public final void removeSSLProxyListener(SSLProxyListener l) {
        listeners.remove(l);
    }

    protected void fireHandshakeCompleted(HandshakeCompletedEvent event) {
        for (SSLProxyListener l: listeners) {
            // Catching per listener keeps one failing listener from hiding the event from those
            // after it in the list.
            try {
                l.handshakeCompleted(event);
            }
            catch(Exception e) {
                log.warn("Exception calling listener " + l, e);
            }
        }
    }

    protected void fireStarted(SSLProxy proxy) {
        for (SSLProxyListener l: listeners) {
            try {
                l.portBounded(proxy);
            }
            catch(Exception e) {
                log.warn("Exception calling listener " + l, e);
            }
        }
    }

    protected void fireStopped(SSLProxy proxy) {
        for (SSLProxyListener l: listeners) {
            try {
                l.stopped(proxy);
            }
            catch(Exception e) {
                log.warn("Exception calling listener " + l, e);
            }
        }
    }

    protected void fireNewConnection(SSLProxy proxy, String description) {
        for (SSLProxyListener l: listeners) {
            try {
                l.connected(proxy, description);
            }
            catch(Exception e) {
                log.warn("Exception calling listener " + l, e);
            }
        }
    }

    protected void fireDisonnection(SSLProxy proxy, String description) {
        for (SSLProxyListener l: listeners) {
            try {
                l.disconnected(proxy, description);
            }
            catch(Exception e) {
                log.warn("Exception calling listener " + l, e);
            }
        }
    }

    protected void fireError(SSLProxy proxy, Exception err) {
        for (SSLProxyListener l: listeners) {
            try {
                l.error(proxy, err);
            }
            catch(Exception e) {
                log.warn("Exception calling listener " + l, e);
            }
        }
    }

    /**
     * Each inbound callback below delegates to one fire method: portBounded to fireStarted,
     * connected to fireNewConnection, disconnected to fireDisonnection; the others keep their
     * names.
     */
    public void handshakeCompleted(HandshakeCompletedEvent hce) {
        fireHandshakeCompleted(hce);
    }

    public void connected(SSLProxy source, String description) {
        fireNewConnection(source, description);
    }

    public void disconnected(SSLProxy source, String description) {
        fireDisonnection(source, description);
    }

    public void error(SSLProxy source, Exception e) {
        fireError(source, e);
    }

    public void portBounded(SSLProxy source) {
        fireStarted(source);
    }

    public void stopped(SSLProxy source) {
        fireStopped(source);
    }
}
