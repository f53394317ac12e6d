package se.fennevik.cf.scs;

import se.fennevik.cf.fms.service.MarketModelWrap;

/**
 * Listeners are attached per market model object, not per whole channel.
 */
public interface EventUnicaster {

	public void addPrivateListener(MarketModelWrap wrap, PrivateChannelListener chann);

	public void removePrivateListener(MarketModelWrap wrap, PrivateChannelListener chann);

	public void addPublicListener(MarketModelWrap wrap, PublicChannelListener chann);

	public void addSegmentListener(UnicastSegmentListener listen);

	public void removeSegmentListener(UnicastSegmentListener listen);

}
