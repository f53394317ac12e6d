/*
 * Extends Channel with listeners for order, trade and quote updates, and creates Requesters for a
 * target wrap with a completion callback.
 */
package se.fennevik.cf.scs;

import se.fennevik.cf.fms.service.MarketModelWrap;

public interface PrivateChannel extends Channel {

	public void addPrivateChannelListener(PrivateChannelListener l);
	public void removePrivateChannelListener(PrivateChannelListener l);

	public Requester createRequester(MarketModelWrap target, RequestType reqType, RequestCallback callback);

	public void addRequestListener(RequestCallback l);
	public void removeRequestListener(RequestCallback l);

}
