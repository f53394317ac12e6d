/*
 * Accepts plain TCP connections on a local port and, for each one, opens an outbound connection to
 * the first reachable configured address, over TLS when the config asks for it, then hands both
 * sockets to a Connection that relays between them. start() binds the server socket and launches a
 * single server thread running WaitForConnections. That thread loops on accept with a timeout so
 * it can notice the volatile quit flag that stop() sets before it interrupts the thread and closes
 * the socket. If accept fails while running, the thread pauses and rebinds. Registered listeners
 * are told about binding, new connections, errors, completed TLS handshakes and stopping, and the
 * TLS context is built once at construction from a truststore bundled as a classpath resource.
 */
package se.fennevik.cf.ssl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.ChannelConfig.Address;
import se.fennevik.cf.scs.SCSChannelConfig;

/**
 * threads and sockets for SSL enhanced connections. To make things simpler the local side/the side away from CF is served by 
 * a normal non ssl proxy. We try to connect using TLS protocol version 1.2 and if cf does not understand/agree on this we use
 * the next best etc. This way we can just support the latest and greatest without any bells and whistles in terms of configuration.
 * 
 */
public class SSLProxy implements HandshakeCompletedListener {

    /**
     * Ordered best first, and getProtocolsToEnable keeps this order, so when both TLSv1.2 and
     * TLSv1 are supported the socket lists TLSv1.2 ahead of TLSv1.
     */
    private final static String preferredProtocols [] = {"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"};
    private ServerSocket serverSocket;
    private final ChannelConfig config;
    
    /**
     * Starts true so the proxy reads as stopped until start(); the server thread's loop and stop()
     * read and write it from different threads, hence volatile.
     */
    private volatile boolean quit = true;
    /**
     * Created once in the constructor, and a Thread can only be started once, so a stopped proxy
     * cannot be started again; a new instance is needed.
     */
    private final Thread serverThread; 
    private final SSLContext sslContext;
    private final int bindPort;
    private final boolean useSSL;
    /**
     * Accept timeout: accept() returns at least every 5 seconds, so the server thread rechecks
     * quit even if the socket is never closed.
     */
    private final static int SO_TIMEOUT = 5000; // in ms == 5 sec
    /**
     * Connect timeout per remote address; with three addresses that all time out, the connect
     * steps alone can take up to 60 seconds before the client is dropped.
     */
    private final static int REMOTE_CONNECTION_TIMEOUT = 20000; // in ms
    
    /**
     * Shared by all instances only to number their names: addAndGet returns the incremented value,
     * so the first proxy is named "SSLProxy no.1".
     */
    final static AtomicInteger noOfInstances = new AtomicInteger(0);
    private final String name;
    private final static Logger log = LoggerFactory.getLogger(SSLProxy.class.getName());
    /**
     * Copy-on-write, so the fire methods can iterate while other threads add or remove listeners
     * without any locking.
     */
    private final List<SSLProxyListener> listeners = new CopyOnWriteArrayList<SSLProxyListener>();  
    
    public SSLProxy(SCSChannelConfig config) throws GeneralSecurityException {
        this(config, null);
    }

    /**
     * The TLS context is built even when useSSL is false, so a truststore that cannot be loaded
     * makes construction fail in either mode; no socket is opened until start().
     */
    public SSLProxy(SCSChannelConfig config, SSLProxyListener pListener) throws GeneralSecurityException {
    	this.config = config; 
    	this.bindPort = config.getSSLBindPort();
    	this.useSSL = config.getUseSSL();
        this.sslContext = setupSSLContext();
        serverThread = new Thread(new WaitForConnections());
        if(pListener != null)
            addSSLProxyListener(pListener);
        this.name = "SSLProxy no." + noOfInstances.addAndGet(1);
        log.trace("{} created with addresses {}", name, toStr(config.getAddresses()));
    }

    public String toString() {
        return name;
    }
    
    public String getName() {
    	return name;
    }

	public int bindPort() {
		return bindPort;
	}
    
    /**
     * Rejecting null here means the fire loops never meet a null listener.
     */
    public final void addSSLProxyListener(SSLProxyListener l) {
        if(l == null)
            throw new IllegalArgumentException(getName() + " Can't add null as listener");
        listeners.add(l);
    }
    
    public final void removeSSLProxyListener(SSLProxyListener l){
    	listeners.remove(l);
    }
    
    /**
     * Every fire method follows this pattern: each listener is called in turn, and any exception
     * it throws is logged, so one failing listener does not stop the rest from being notified.
     */
    protected void fireHandshakeCompleted(HandshakeCompletedEvent event) {
        for(SSLProxyListener l : listeners) {
            try {
                l.handshakeCompleted(event);
            }
            catch(Exception e){
                log.warn(getName() + " Exception calling listener " +l, e);
            }
        }
    }
    
    protected void firePortBounded() {
    	for(SSLProxyListener l : listeners) {
            try {
				l.portBounded(this);
			} catch (Exception e) {
				log.warn(getName() + " Exception calling listener " +l, e);
			}
    	}
    }
    
    protected void fireStopped() {
    	for(SSLProxyListener l : listeners) {
            try {
				l.stopped(this);
			} catch (Exception e) {
				log.warn(getName() + " Exception calling listener " +l, e);
			}
    	}
    }

    protected void fireNewConnection(String connection) {
    	for(SSLProxyListener l : listeners) {
            try {
				l.connected(this, connection);
			} catch (Exception e) {
				log.warn(getName() + " Exception calling listener " +l, e);
			}
    	}
    }
    
    protected void fireDisonnection(String connection) {
    	for(SSLProxyListener l : listeners) {
            try {
				l.disconnected(this, connection);
			} catch (Exception e) {
				log.warn(getName() + " Exception calling listener " +l, e);
			}
    	}
    }

    protected void fireError(Exception err) {
    	for(SSLProxyListener l : listeners) {
            try {
				l.error(this, err);
			} catch (Exception e) {
				log.warn(getName() + " Exception calling listener " +l, e);
			}
    	}
    }

	/**
	 * This proxy is registered on each outgoing SSL socket in connectToRemoteSSLHost, so every
	 * completed handshake is passed on to the proxy's listeners.
	 */
	public void handshakeCompleted(HandshakeCompletedEvent hce) {
		log.debug("{} SSL Handshake completed ok", getName());
		fireHandshakeCompleted(hce);
	}

    /**
     * quit is cleared before the thread starts so its loop runs; if binding throws, the thread is
     * never started.
     */
    public void start() throws IOException {
    	quit = false;
    	bindNewServerSocket();    		
        serverThread.start();
    }

    /**
     * Three steps stop the server thread: quit ends its loop, the interrupt cuts short a rebind
     * pause, and closing the socket makes a blocked accept() throw at once instead of waiting out
     * the 5-second timeout.
     */
    public void stop(boolean waitToDie) {
    	
    	quit = true;
    	serverThread.interrupt();
    	closeServerSocket();
    	log.info("{} stop called", getName());
    	int totalWait = 0;
    	final int SLEEP_TIME = 200;
    	final int MAX_WAIT = 1000;
    	// With waitToDie the caller checks isAlive every 200 ms for at most 1000 ms, so at most
    	// five waits; if the caller is interrupted, its flag is restored and the wait ends early.
    	if(waitToDie) {
	    	synchronized (this) {
				while(serverThread.isAlive() && totalWait < MAX_WAIT ) {
					try {
						wait(SLEEP_TIME);
						totalWait+=SLEEP_TIME;
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
					log.trace("waiting for ssl proxy thread to terminate... {} timeout at {}", totalWait, MAX_WAIT);
                }
				
			}
	    	// A socket still open here was either not closed by closeServerSocket or was bound
	    	// again by the server thread; the thread's stack trace is logged to show where it
	    	// stands.
	    	if(serverSocket != null && !serverSocket.isClosed()) {
	    		//not closed ok could be a leak
	    		log.warn("Failed to close server socket proxy {} may still listen to connections using settings that may be old", getName());
	    		StackTraceElement [] elements = serverThread.getStackTrace();
	    		log.warn("Server Thread Stack Trace {}", toStr(elements));
	    	} else {
	    		log.info("{} closed ok",getName());
	    	}
    	}
    	//else it will terminate shortly
    	//and all things will be left on GC
    	serverSocket = null;
	}
    
   
    /*
     * Some internals to support reconnect/bind
     */
    final synchronized void closeServerSocket() {
    	// Synchronized on the proxy, like bindNewServerSocket, so a close and a rebind never
    	// interleave; the field itself is left set, and the callers null it.
    	if(serverSocket == null)
    		return;
    	if(!serverSocket.isClosed()) {
    		try{
    			serverSocket.close();
    		} catch (Exception e) {
    			log.warn(name + " Failed to unbind ServerSocket", e);
    		}
    			
    	}
    }
    
    /*
     * Create a serversocket and bind it to port. If that fails an IOException is thrown and no server socket is kept
     */
    final synchronized void bindNewServerSocket() throws IOException {
    	closeServerSocket();
    	serverSocket = null;
    	ServerSocket ss;
		try {
			ss = createServerSocket();
		} catch (IOException e) {
			throw new IOException(name + " Failed to created ServerSocket (non SSL)", e);
		}
		try {
			// Binding with only a port listens on the wildcard address, that is, on all local
			// interfaces.
			ss.bind(new InetSocketAddress(bindPort));
			firePortBounded();
		}catch (IOException e) {
			throw new IOException(name + " Failed to bind server socket to port "+bindPort, e);
		}
		serverSocket = ss;
    	log.info(name + " Starting to listen for incoming connections on {}", bindPort);
    }
    
	/**
	 * The socket is created unbound so that SO_REUSEADDR can be set before bind, where it must be
	 * set to take effect; this lets a rebind reuse a port whose old connections still linger.
	 */
	final ServerSocket createServerSocket() throws IOException {
		ServerSocket ssocket = new ServerSocket(); //created unbound
		ssocket.setReuseAddress(true);
		ssocket.setSoTimeout(SO_TIMEOUT);
		return ssocket;
	}

    /*
     * This is were the action is and 
     * where the SSLProxy Server Thread does its job
     */
    class WaitForConnections implements Runnable {
        /**
         * Each pass accepts one client and connects it synchronously in createConnection, so no
         * further clients are accepted while a remote connect or handshake is in progress.
         */
        public void run() {
            while(!quit){
            	Socket localSocket = null;
                try {
                	localSocket = serverSocket.accept();
                	log.info("{} Got accept on {}", getName(), localSocket.getRemoteSocketAddress());
                } catch (SocketTimeoutException ste){
                	if(quit) {
                		log.trace("ServerSocket got SocketTimeoutException quit is true,will stop", getName());
                		break;
                	}
                	//else normal... try again
                	continue;	
                } catch (IOException e) {
                	// An IOException also arrives when stop() closes the socket; quit is then true
                	// and the loop ends, and otherwise the socket is treated as broken and
                	// rebound.
                	log.info(getName()+" ServerSocket got IOException will try to rebind=" + !quit, e);
                	if(quit)
                		break;
                	else
                		tryToRebindServerSocket();
                } catch(Exception e) {
                	log.info(getName()+" ServerSocket got Exception will try to rebind=" + !quit, e);
                	if(quit)
                		break;
                	else
                		tryToRebindServerSocket();
                }
                // localSocket stays null after any caught exception, so only a successful accept
                // reaches createConnection.
                if(localSocket != null)
                	createConnection(localSocket);
            }
            // Every exit from the loop, whether by a break or by the loop condition, passes here,
            // so listeners hear of the stop once the thread ends.
            fireStopped();
            log.info("{} SSLProxy stopped", getName());
        }

        /**
         * Pauses 300 ms and then binds; an interrupt from stop() only ends the pause early. A
         * failed bind leaves serverSocket null, so the next accept() throws, is caught as an
         * Exception, and this method runs again.
         */
        private void tryToRebindServerSocket() {
        	log.info("{} Trying to rebind server socket", getName());
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				//ignore
			}
    		try {
				bindNewServerSocket();
			} catch(Exception e) {
				log.warn(getName()+" Failed to rebind server socket", e);
			}
			
		}

		/**
		 * Chooses a plain or a TLS connection from the flag fixed at construction; any failure
		 * propagates to createConnection, which then tries the next address.
		 */
		private Socket tryCreateConnection(Address cfAddress) throws IOException {
        	log.info(getName() + " Trying to connect to {}" , cfAddress);
        	Socket remoteSocket = null;
        	if(useSSL){
            	remoteSocket = connectToRemoteSSLHost(cfAddress);
            }
            else{
            	remoteSocket = connectToRemoteNonSSLHost(cfAddress);
            	log.debug("{} remote plain Socket created",getName());
            }
        	log.info("{} Remote socket to {} created and connected sucessfully!",getName(), remoteSocket.getInetAddress());
        	return remoteSocket;
		}

		/*
         * Creates and starts a connection using localSocket to the current active/configured remote host.
         * If anything goes wrong closes localSocket to make client aware that something went wrong.
         */
		private void createConnection(Socket localSocket) {
			Socket remoteSocket = null;
			log.trace("{} About to create remote socket, useSSL={}", getName(), useSSL);
			List<Address> addresses = config.getAddresses();
            // With no addresses there is nothing to try, so the client is dropped at once, and no
            // error is fired to listeners in this case.
            if(addresses.isEmpty()){
            	log.warn("{} No addresses in config???",getName());
            	try {
            		localSocket.close();
            	} catch (IOException e) {
            		//ignore
            	}
            	return;
            }
			try{
				//try the configured addresses in turn until one connects
				Exception firstException = null;
				// i counts attempts from 1, so it equals the index of the next address; with
				// addresses [A, B], a failure on A gives i = 1, which is not last, so
				// addresses.get(1) names B in the log before B is tried.
				int i = 0;
				for(Address address:addresses){
					try {
						i++;
						remoteSocket = tryCreateConnection(address);
						break; //connected!!
					} catch (Exception e) {
						boolean isLast = (i == addresses.size()) ;
						if(isLast) {
							log.info(getName() + " Failed to setup ssl connection to remote host " + address, e);
						} else {
							Address nextAdr = addresses.get(i);
							log.info(getName()+" Failed to setup ssl connection to remote host {}. Error was {}. Will try alternate address {}", new Object[]{address, e.getMessage(), nextAdr});
						}
						// Only the first failure is kept and rethrown when every address fails, so
						// the error reported to listeners comes from the first address; later
						// errors appear only in the log.
						if(firstException == null)
							firstException = e;
					}
				}
				if(remoteSocket == null) {
					if(firstException != null)
						throw firstException;
					log.warn("{} Unreachable code reached", getName());
				}			
			 }catch(Exception e) {
            	// Closing the local socket is how the client learns that no remote host could be
            	// reached; listeners then receive the exception through fireError.
            	log.info(getName() + " Failed to setup ssl connection. Tried host(s) " + toStr(addresses), e);
            	
            	try {
            		log.trace("{} Closing local socket to inform client that connection attempt failed", getName());
					localSocket.close();
            		log.info("{} Local socket closed succesfully", getName());
				} catch (IOException ee) {
					log.warn(getName() + " Failed to close local socket " + localSocket.getInetAddress() + " client may falsely belive he is still connected", ee);
				}
            	fireError(e);
            	return;
            }
	        
            // The Connection takes over both sockets and does the relaying; listeners are told of
            // it by its toString() text.
            Connection con = new Connection(localSocket, remoteSocket, log, SSLProxy.this);
            con.startRelaying();
            fireNewConnection(con.toString());
		}
        /*
         * Creates a real socket to remote
         */
        private Socket connectToRemoteNonSSLHost(Address cfAddress) throws IOException {
            String host = cfAddress.getHost();
            int port = cfAddress.getPort();

            // Constructing the InetSocketAddress resolves the host name, so a name that cannot be
            // resolved fails here before any socket is made.
            InetSocketAddress inetAddress = new InetSocketAddress(host, port);
            if(inetAddress.isUnresolved()) {
                throw new IOException(getName() + " Failed to resolve IP Address " + inetAddress);
            }
            
            Socket s = new Socket();
            log.info(getName()+  " Connecting to remote host {}", inetAddress);
            s.connect(inetAddress, REMOTE_CONNECTION_TIMEOUT);
            log.info(getName()+ " Socket is Connected {}", s.isConnected());
            return s;
        }

        /**
         * Uses the same resolve check as the plain path, then connects a client SSLSocket with the
         * 20-second timeout and runs the handshake before returning it, so a certificate that
         * fails the trust or host-name check makes this address count as failed.
         */
        private Socket connectToRemoteSSLHost(Address cfAddress) throws IOException {

            String host = cfAddress.getHost();
            int port = cfAddress.getPort();

            InetSocketAddress inetAddress = new InetSocketAddress(host, port);
            if(inetAddress.isUnresolved()) {
                throw new IOException(getName() + " Failed to resolve IP Address " + inetAddress);
            }

            // will carry out handshake with server on StartHandShake
            SSLSocket remoteSocket = null;
			try {
				remoteSocket = createRemoteSocket();
			} catch (IOException e) {
				throw new IOException(getName() + " Failed to create ssl socket", e);
			}
            // Added before the handshake so the completion event reaches handshakeCompleted; each
            // failure path below removes it again.
            remoteSocket.addHandshakeCompletedListener(SSLProxy.this);
            String [] supported = remoteSocket.getSupportedProtocols();
            log.trace("{} Supported protocols in socket are {}", getName(), toStr(supported));
            log.trace("{} Enabled protocols in socket are {}", getName(), remoteSocket.getEnabledProtocols());

            try {
                log.info("{} connecting ssl socket to {}", getName(), inetAddress);
            	remoteSocket.connect(inetAddress, REMOTE_CONNECTION_TIMEOUT);
                log.info("{} connect on ssl socket to {} ok ", getName(), inetAddress);
            } catch (IOException e1) {
                remoteSocket.removeHandshakeCompletedListener(SSLProxy.this);
                throw new IOException(getName() + " Failed to connect socket to remote host " + inetAddress, e1);
            }

            try {
            	log.debug("{} Starting SSL handshake...", getName());
            	// startHandshake throws when negotiation, the trust check or the host-name check
            	// fails; the socket is then closed so the already connected TCP link is not left
            	// open.
            	remoteSocket.startHandshake();
                log.debug("{} SSL handshake Started. socket isConnected=={}", getName(), remoteSocket.isConnected());
                return remoteSocket;
            } catch (IOException e) {
              remoteSocket.removeHandshakeCompletedListener(SSLProxy.this);
              remoteSocket.close();
              throw new IOException(getName() + " Failed to start SSL handshake to remote host " + inetAddress , e);
            }

        }

		private SSLSocket createRemoteSocket() throws IOException {
			// The factory's no-argument createSocket returns an unconnected socket, so protocols
			// and parameters can be set before connectToRemoteSSLHost connects it.
			SocketFactory sf = sslContext.getSocketFactory();
			SSLSocket remoteSocket = (SSLSocket) sf.createSocket();
			//enable those of the preferred protocols that the socket supports
			String [] enabledProtocols = getProtocolsToEnable(remoteSocket.getSupportedProtocols());
			// If none of the preferred protocols is supported, the socket keeps its default
			// enabled set rather than being given an empty one.
			if(enabledProtocols.length > 0)
				remoteSocket.setEnabledProtocols(enabledProtocols);
				
			remoteSocket.setUseClientMode(true);
			//the server certificate must name the host connected to
			SSLParameters parameters = remoteSocket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			remoteSocket.setSSLParameters(parameters);
			return remoteSocket;
		}

		/**
		 * Keeps the order of preferredProtocols, not the order of supported: for supported
		 * {TLSv1.3, TLSv1, TLSv1.2} the result is {TLSv1.2, TLSv1}, and protocols outside the
		 * preferred list are left out.
		 */
		private String[] getProtocolsToEnable(String[] supported) {
			List<String> enabledProtocols = new ArrayList<String>();
			List<String>	supportedProtocols = Arrays.asList(supported);
			for(String protocol : preferredProtocols) {
				if(supportedProtocols.contains(protocol))
					enabledProtocols.add(protocol);
			}
			
			return enabledProtocols.toArray(new String [enabledProtocols.size()]);
		}
    }


    /**
     * Formats each address as host:port for logging; two addresses give "a:1 b:2 ", with the
     * trailing space coming from the array form.
     */
    private static String toStr(List<Address> list) {
    	String tmp [] = new String[list.size()];
    	for(int i = 0; i < tmp.length; i++)
    		tmp[i] = list.get(i).getHost() + ":" + list.get(i).getPort();
		return toStr(tmp);    	
	}
    
    /**
     * Each element is followed by one space, including the last; an empty array gives an empty
     * string, and a null element throws.
     */
    private static String toStr(Object [] arr) {
        StringBuilder sb = new StringBuilder();
        for(Object element : arr) {
            sb.append(element.toString()).append(" ");
        }
        return sb.toString();
    }

    private final static char [] TRUSTSTORE_PASSWORD = {'C','H','A','N','G','E','M','E'};
    private final static String TRUSTSTORE_FILE =  "UnivitsCA.jks";
    /**
     * Each proxy gets its own context from a JKS truststore read as a classpath resource beside
     * this class; if the resource is missing, the stream is null, which KeyStore.load treats as a
     * request for an empty keystore.
     */
    private static SSLContext setupSSLContext() throws GeneralSecurityException {

        KeyStore ks = KeyStore.getInstance("jks");
        try {
            ks.load(SSLProxy.class.getResourceAsStream(TRUSTSTORE_FILE), TRUSTSTORE_PASSWORD);
        }
        catch(IOException ioe) {
            // IOExceptions from loading, such as one for a wrong password, become a
            // GeneralSecurityException, so the constructor declares only that type.
            throw new GeneralSecurityException("Couldn't load KeyStore file <"+ TRUSTSTORE_FILE +">");
        }
        log.trace("loaded jks file ok");

        // Both provider names are given explicitly, so this throws NoSuchProviderException on a
        // runtime that lacks SunJSSE.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
        tmf.init(ks);

        // The context is initialised below without key managers, so this side presents no client
        // certificate, and a null random source leaves the default one.
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        // Only trust server certificates issued by the CA in the bundled truststore
        ctx.init(null, tmf.getTrustManagers(), null);

        return ctx;
    }

    static class DummyTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
