/*
 * Forwards request callbacks to a destination on the Swing event dispatch thread.
 */
package se.fennevik.cf.scs.adaptors;

import javax.swing.SwingUtilities;

import se.fennevik.cf.scs.RequestCallback;
import se.fennevik.cf.scs.Requester;

public class RequestCallbackSwingAdapter implements RequestCallback {

	private final RequestCallback dest;
	
	public RequestCallbackSwingAdapter(RequestCallback dest) {
		this.dest = dest;
	}
	
	@Override
	public void requestSent(final Requester req, final Requester.Status status) {
		// Unlike swingRun, this always queues with invokeLater, even on the dispatch thread, so
		// the destination never runs before this method returns and callbacks arrive in the order
		// they were posted.
		SwingUtilities.invokeLater(() -> {
			dest.requestSent(req, status);
		});
	}

	@Override
	public void requestFailed(final Requester req, final Requester.Status status, final int reason, final String verboseReason, final long timeInMillis) {
		SwingUtilities.invokeLater(() -> {
			dest.requestFailed(req, status, reason, verboseReason, timeInMillis);
		});
	}

	@Override
	public void requestSuccessful(final Requester req, final Requester.Status status, final long timeInMillis) {
		SwingUtilities.invokeLater(() -> {
			dest.requestSuccessful(req, status, timeInMillis);
		});
	}

}
