/*
 * Reports the stages of a request: sent, succeeded, or failed with an int error code, a message
 * and a time in milliseconds.
 */
package se.fennevik.cf.scs;

import java.util.EventListener;

public interface RequestCallback extends EventListener {
	
	/**
	 * Interface fields are implicitly public, static and final, so these four codes are constants.
	 */
	public static int FAILED_TO_SEND=901;
	public static int REQUEST_ALREADY_SENT=902;
	public static int FAILED_TO_CREATE_REQUEST=903;
	public static int STILL_PENDING_WHEN_RESYNCRONIZING_CHANNEL=904;
	
	/*
	 * the request was sent
	 */
	public void requestSent(Requester req, Requester.Status s);
	/*
	 * a reply was received
	 */
	public void requestSuccessful(Requester req, Requester.Status s, long timeInMillis);
	/*
	 * the request failed
	 */
	public void requestFailed(Requester req, Requester.Status s, int errorCode, String errorMessage, long timeInMillis);
}
