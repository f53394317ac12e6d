/*
 * Implements every channel callback as an empty method, so a subclass overrides only the events it
 * handles; ServiceListenerAdapter builds on it.
 */
package se.fennevik.cf.scs.adaptors;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;

public class ChannelListenerAdapter implements ChannelListener {

  /**
   * Events that a subclass does not override are dropped without any effect.
   */
  @Override
  public void channelReady(Channel channel) {
  }

  @Override
  public void connectFailed(Channel channel, ConnectFailedReason r) {
  }

  @Override
  public void connecting(Channel channel) {
  }

  /**
   * Received data is discarded here; a subclass that needs it must override this method.
   */
  @Override
  public void dataReceived(Channel channel, String verbose, MarketModelWrap mmw) {
  }

  @Override
  public void disconnected(Channel channel, String verboseReason, DisconnectReason dr) {
  }

  @Override
  public void loggedIn(Channel channel) {
  }

  @Override
  public void modelCleared(Channel channel) {
  }

  @Override
  public void synchronizationFromServerFailed(Channel channel, String failReason) {
  }

  @Override
  public void synchronizationFromServerSucess(Channel channel) {
  }

  @Override
  public void synchronizingFromServer(Channel channel) {
  }

	@Override
	public void childChannelStateChanged(Channel channel) {
	}
}
