/*
 * Extends Channel with listener registration and a segment-channel flag.
 */
package se.fennevik.cf.scs;

public interface PublicChannel extends Channel {

	public void addPublicChannelListener(PublicChannelListener l);
	public void removePublicChannelListener(PublicChannelListener l);
	public boolean isSegmentChannel();

}
