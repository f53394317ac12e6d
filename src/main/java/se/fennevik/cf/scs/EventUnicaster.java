/*
 * Declares listener registration tied to one MarketModelWrap, for private or public updates, plus
 * segment listeners; public listeners have no matching remove method.
 */
package se.fennevik.cf.scs;

import se.fennevik.cf.fms.service.MarketModelWrap;

public interface EventUnicaster {

	public void addPrivateListener(MarketModelWrap wrap, PrivateChannelListener listener);

	public void removePrivateListener(MarketModelWrap wrap, PrivateChannelListener listener);

	public void addPublicListener(MarketModelWrap wrap, PublicChannelListener listener);

	public void addSegmentListener(UnicastSegmentListener listener);

	public void removeSegmentListener(UnicastSegmentListener listener);

}
