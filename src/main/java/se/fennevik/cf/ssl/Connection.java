package se.fennevik.cf.ssl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * This connection controls the two data links (one from the Client to the Server and
 * another from the Server to the Client), and ensures that if one of the links dies
 * the other also dies.
 */
class Connection{
	
	private Relayer clientToServer;
	private Relayer serverToClient;
	
	private final Socket localSocket;
	private final Socket remoteSocket;
	
	/**
	 * Two threads, one per direction, so both relayers can block on reads at the same time.
	 */
	private final ExecutorService pool; // only 2 thread per connection is needed but a pool is used
	/**
	 * Set under the lock so a second start is detected.
	 */
	private boolean startCalled = false;
	/**
	 * Set by the first killConnection, so the sockets are closed and listeners told only once.
	 */
	private boolean killed = false;
	private final Logger log;
	private SSLProxy proxy;
	
	Connection(Socket localSocket, Socket remoteSocket, Logger log, SSLProxy proxy){
		this.remoteSocket = remoteSocket;
		this.localSocket = localSocket;
		this.log = log;
		this.proxy = proxy;
		pool = Executors.newFixedThreadPool(2);
	}

		
	/**
	 * Connect the data links, and start relaying
	 */
	synchronized void startRelaying(){
		// Any failure while wiring the streams closes both sockets rather than leaving a half-open
		// pair.
		try {
			startRelayingHelp();
		} catch (IOException e) {
			log.warn(proxy.getName() + " IOError gettings stream", e);
			killConnection();
		}catch (Exception e){
			log.warn(proxy.getName() + "Unexpected Error gettings stream", e);
			killConnection();
		}
	}

	private synchronized void startRelayingHelp() throws IOException{
		// A second call throws, which startRelaying catches and answers by killing this
		// connection.
		if(startCalled){
			throw new IllegalStateException(proxy.getName() + " startDispatching already called");
		}

		// start pipe
		startCalled = true;

		// Open all streams in a defined order

	    // Remote stream
		InputStream fromServer;
		try{
			// All four streams are buffered; Relayer flushes after every write so data is not held
			// back.
			fromServer = new BufferedInputStream(remoteSocket.getInputStream());
		}catch (IOException e){
			throw new IOException(proxy.getName() + " Failed to get remote input stream", e);
		}

        OutputStream toServer;
		try {
			toServer = new BufferedOutputStream(remoteSocket.getOutputStream());
		} catch (IOException e) {
			throw new IOException(proxy.getName() + " Failed to get remote output stream", e);
		}

        // Local stream
        OutputStream toClient;
		try {
			toClient = new BufferedOutputStream(localSocket.getOutputStream());
		} catch (IOException e) {
			throw new IOException(proxy.getName() + " Failed to get local output stream", e);
		}
		
        InputStream fromClient;
		try {
			fromClient = new BufferedInputStream(localSocket.getInputStream());
		} catch (IOException e) {
			throw new IOException(proxy.getName() + " Failed to get local input stream", e);
		}

		// Configure relayers
		clientToServer = new Relayer(fromClient, toServer, log, proxy.getName() + " Client -> Server");
		serverToClient = new Relayer(fromServer, toClient, log, proxy.getName() + " Server -> Client");
		// A Relayer throws if run without a connection, so this must happen before submitting.
		clientToServer.setConnection(this);
		serverToClient.setConnection(this);

		//Always dispatch from the client
		pool.submit(clientToServer);
        pool.submit(serverToClient);
	}


	/**
	 * Called when a relayer reaches the end of its input stream; the connection is killed.
	 * 
	 * @param relayer the relayer that reached end of stream
	 */
	synchronized void gotEndOfStream(Relayer relayer){
		// Either direction ending ends both; closing the sockets makes the other relayer's blocked
		// read fail.
		log.info("relayer {} got endOfStream", relayer.getName());
		killConnection();
	}
	
	/**
	 * If an IO error occurs on a data link, the connection is killed and the proxy is notified.
	 * <br />
	 * No assumptions are made about the state of the connection; both sockets are closed.
	 */
	synchronized void gotIOException(Relayer relayer, IOException cause){
		// This can happen when when server or client dissapears without closing the connection!! 

		log.info("relayer {} got IOException {}", relayer.getName(), cause.getMessage());
		if(cause instanceof InterruptedIOException){
			log.info("Relayer {} gor InterruptedIOException", relayer);
		}
		killConnection();
	}
	
	/**
	 * Usually called once per relayer, since the second relayer fails after the first kill; only
	 * the first call does anything.
	 */
	private synchronized void killConnection(){
		if(killed)
			return;
		killed = true;
		try{
			// Do this first so relayer thread don't have to wait on IO
			if(!localSocket.isClosed()){ localSocket.close();}
		} catch (IOException e) {
			log.warn(proxy.getName() + " failed to close localSocket", e);
		}

		try{
			// Do this first so relayer thread don't have to wait on IO
			if(!remoteSocket.isClosed()){ remoteSocket.close();}
		} catch (IOException e) {
			log.warn(proxy.getName() + " failed to close remoteSocket", e);
		}

		// Listeners are told only after both sockets are closed.
		proxy.fireDisonnection(toString());

		// Pool shutdown runs on its own thread because this is normally called from a relayer
		// thread inside the pool, which could not await its own termination.
		Thread shutdownThread = new Thread(new ShutdownTask());
		shutdownThread.start();
	}

	class ShutdownTask implements Runnable{
		@Override
		public void run(){
			log.info("{} Shutting down Relayer Threads", proxy.getName());
			// Do this last, as we can see from the shutdown log item that we are trying to shutdown
			// the threads
			pool.shutdown(); // Disable new tasks from being submitted
			try {
				// Waits up to 60 s for a graceful finish, then interrupts and waits up to 60 s
				// more, so 120 s at most.
				if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
					pool.shutdownNow(); // Cancel currently executing tasks
					// Wait a while for tasks to respond to being cancelled
					//noinspection StatementWithEmptyBody
					if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
						// Tasks should only be busy with calling fail on the data listener
						// or throwing some unexpected (firbideen) exception
					}
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				pool.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
			}
			if (pool.isTerminated()) {
				log.info("{} Connections threads has terminated ok", proxy.getName());
			} else {
				log.warn("{} Connection threads failed to terminate", proxy.getName());
			}
		}
	}

	@Override
	public String toString(){
		String pipe;
		// Socket.isConnected stays true after close, so "<|>" shows only a socket that never
		// connected.
		if(localSocket.isConnected() && remoteSocket.isConnected()){
			pipe = "<->";
		}else{
			pipe = "<|>";
		}

		// toString is not allways called on locked object

		String local = localSocket.getInetAddress().getHostAddress() + ":" + localSocket.getPort();
		String remote = remoteSocket.getInetAddress().getHostAddress() + ":" + remoteSocket.getPort();
		return local + pipe + remote;
	}
	
}
