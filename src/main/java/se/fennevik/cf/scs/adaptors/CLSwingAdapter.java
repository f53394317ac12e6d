package se.fennevik.cf.scs.adaptors;

import javax.swing.SwingUtilities;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;

/**
 * Forwards every channel event to dest on the Swing event dispatch thread.
 */
public class CLSwingAdapter implements ChannelListener{
  final ChannelListener dest;

  public CLSwingAdapter(ChannelListener swingDestination) {
    // Rejecting null here makes the error show at construction instead of later on the event
    // thread.
    if(swingDestination==null) {
      throw new IllegalArgumentException("swing destination listener cant be null");
    }
    dest = swingDestination;
  }

  public String toString() {
    return "ChannelSwingAdapter-->"+dest.toString();
  }

  /**
   * On the event dispatch thread r runs at once, inline. From any other thread it is queued, so
   * the caller returns before dest has run. The private and public adapters share this helper.
   */
  static void swingRun(Runnable r) {
    if(SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  @Override
  public void channelReady(final Channel channelID) {
    swingRun(()->{
          dest.channelReady(channelID);
        }
    );
  }

  @Override
  public void connectFailed(final Channel channelID, final ConnectFailedReason reason) {
    swingRun(()->{
          dest.connectFailed(channelID, reason);
        }
    );
  }

  @Override
  public void connecting(final Channel channelID) {
    swingRun(()->{
          dest.connecting(channelID);
        }
    );
  }

  @Override
  public void disconnected(final Channel channelID, final String reason, final DisconnectReason dr) {
    swingRun(()->{
          dest.disconnected(channelID, reason, dr);
        }
    );
  }

  @Override
  public void loggedIn(final Channel channelID) {
    swingRun(()->{
          dest.loggedIn(channelID);
        }
    );
  }

  @Override
  public void dataReceived(final Channel channel, final String verbose, final MarketModelWrap mmw) {
    swingRun(
        ()->{
          dest.dataReceived(channel, verbose, mmw);
        }
    );
  }

  @Override
  public void synchronizationFromServerSucess(final Channel channelID) {
    swingRun(()->{
          dest.synchronizationFromServerSucess(channelID);
        }
    );
  }

  @Override
  public void synchronizationFromServerFailed(final Channel channelID, final String failReason) {
    swingRun(
        ()-> {
            dest.synchronizationFromServerFailed(channelID, failReason);
        }
    );
  }

  @Override
  public void synchronizingFromServer(final Channel channelID) {
    swingRun(()->{
          dest.synchronizingFromServer(channelID);
        }
    );
  }

  public void modelCleared(final Channel channelID) {
    swingRun(
        ()->{
          dest.modelCleared(channelID);
        }
    );
  }

	@Override
	public void childChannelStateChanged(Channel channel) {
		swingRun(()->{
      dest.childChannelStateChanged(channel);
    });
	}
  
}
