package se.fennevik.cf.fms.service;

/**
 * The server time interface of the API.
 */
public interface ServerTime {

	/**
	 * Get the current server time.
	 * If the server isn't available the system time is returned.
	 * 
	 * @return currect server time
	 */
	public long currentTime();
	
	/** 
	 * Get the current server time offset.
	 * 
	 * @return server time offset (ms)
	 */
	public long currentTimeOffset();
	
	/**
	 * Is the server measure time reliable.
	 * 
	 * @return server time stamp available
	 */
	public boolean isInitialized();
	
}
