/*
 * Callbacks that an SSLProxy sends to its listeners about binding, stopping, connections, errors
 * and, through the inherited method, completed TLS handshakes.
 */
package se.fennevik.cf.ssl;

import javax.net.ssl.HandshakeCompletedListener;

public interface SSLProxyListener extends HandshakeCompletedListener {
	void portBounded(SSLProxy proxy);
	void stopped(SSLProxy proxy);
	void connected(SSLProxy proxy, String connection);
	void disconnected(SSLProxy proxy, String connection);
	void error(SSLProxy proxy, Exception err);
}
