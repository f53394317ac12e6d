/*
 * Carries an error category, a sub-type string, detail text and a cause in final fields, plus a
 * mutable restart flag that starts false.
 */
package se.fennevik.cf.scs;

public class FatalError {
	public static enum Type {
		FAST_TEMPLATE,
		FAILED_TO_CREATE_TRADE_STATE,
		CHANNEL_STATE_CORRUPTED,
		PUBLIC_CHANNEL_INIT,
		PRIVATE_CHANNEL_INIT,
		COM_FAILURE,
		SSL_PROXY_ERROR
		;
	}

	public final Type type;
	public final String subType;
	public final String detailedMsg;
	public final Throwable rootCause;

	private boolean shouldRestart=false;

	/**
	 * The channel argument is stored as subType.
	 */
	public FatalError(Type t, String channel, String detailedMsg, Throwable rootCause) {
		this.type = t;
		this.subType = channel;
		this.detailedMsg = detailedMsg;
		this.rootCause = rootCause;
	}

	public boolean getShouldRestart() {
		return this.shouldRestart;
	}

	public void setShouldRestart(boolean restart) {
		this.shouldRestart = restart;
	}

}
