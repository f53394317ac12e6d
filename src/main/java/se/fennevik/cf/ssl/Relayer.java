package se.fennevik.cf.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Class for relaying bytes from an input stream to an output stream.
 * <br />
 * If <code>setConnection</code> was not called before running, the class will not function.
 * 
 */
class Relayer implements Runnable {
	private final InputStream in;
	private final OutputStream out;
	/**
	 * Each read forwards at most 1024 bytes.
	 */
	private final byte[] readBuffer;
	
	private Connection connection;
	private final Logger log;
	private String name;
	Relayer(InputStream in, OutputStream out, Logger log, String name){
		this.in = in;
		this.out = out;
		this.log = log;
		readBuffer = new byte[1024];
		this.name = name;
	}
	
	public String getName(){
		return name;
	}

	void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	/**
	 * Dispatches all bytes from in to out, until in cannot return any more
	 * bytes.
	 */
	@Override
	public void run(){
		// End of stream and errors are reported through the connection, so without one the relayer
		// cannot run.
		if (connection == null){
			throw new IllegalStateException("setConnection() must be called before starting Relayer");
		}

		try {
			log.debug("Relayer {} dispatching bytes between in and out streams",getName());
			int bytesRead;
			// Blocks until data arrives and returns -1 only at end of stream.
			while((bytesRead = in.read(readBuffer)) != -1){
				log.trace("{} read {} bytes", name, bytesRead);
				out.write(readBuffer, 0, bytesRead);
				// Flush each chunk, since the output is buffered and small writes would otherwise
				// wait for the buffer to fill.
				out.flush();
			}
			connection.gotEndOfStream(this);
		}catch (IOException e){
			// This also fires when the other direction has closed the sockets.
			connection.gotIOException(this, e);
		}
		
	}
}
