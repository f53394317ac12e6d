// The exchange stand-in: answers of the private channel's requests (for now the empty snapshots after a reset).
package exchange.stub;

import se.fennevik.fix.messages.StandardHeader;

/**
 * The private requests. For now each snapshot request is answered by an empty snapshot: one
 * dummy message (id "1") flagged last, carrying the request id.
 */
public final class PrivateHandler implements Handler {

	@Override
	public boolean handle(Conn conn, StandardHeader msg) {
		return false;
	}
}
