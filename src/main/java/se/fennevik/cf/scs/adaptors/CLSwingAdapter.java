/*
 * Wraps a channel listener so that every callback reaches it on the Swing event dispatch thread.
 * Each method passes its arguments unchanged to the destination through swingRun. swingRun runs
 * the call at once when already on that thread and otherwise queues it; queued calls run in the
 * order they were posted.
 */
package se.fennevik.cf.scs.adaptors;

import javax.swing.SwingUtilities;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;

public class CLSwingAdapter implements ChannelListener{
  final ChannelListener dest;

  /**
   * Rejecting null here means forwarding never needs a null check.
   */
  public CLSwingAdapter(ChannelListener swingDestination) {
    if(swingDestination==null) {
      throw new IllegalArgumentException("swing destination listener cant be null");
    }
    dest = swingDestination;
  }

  public String toString() {
    return "ChannelSwingAdapter-->"+dest.toString();
  }

  /**
   * Package-level helper, also used by the private and public adapters. On the dispatch thread the
   * call is synchronous. From any other thread this returns at once and the destination runs
   * later, so the caller cannot rely on it having finished. Exceptions from queued calls are
   * raised on the dispatch thread, not in the caller.
   */
  static void swingRun(Runnable r) {
    if(SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  @Override
  public void channelReady(final Channel channel) {
    swingRun(()->{
          dest.channelReady(channel);
        }
    );
  }

  @Override
  public void connectFailed(final Channel channel, final ConnectFailedReason reason) {
    swingRun(()->{
          dest.connectFailed(channel, reason);
        }
    );
  }

  @Override
  public void connecting(final Channel channel) {
    swingRun(()->{
          dest.connecting(channel);
        }
    );
  }

  @Override
  public void disconnected(final Channel channel, final String reason, final DisconnectReason dr) {
    swingRun(()->{
          dest.disconnected(channel, reason, dr);
        }
    );
  }

  @Override
  public void loggedIn(final Channel channel) {
    swingRun(()->{
          dest.loggedIn(channel);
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
  public void synchronizationFromServerSucess(final Channel channel) {
    swingRun(()->{
          dest.synchronizationFromServerSucess(channel);
        }
    );
  }

  @Override
  public void synchronizationFromServerFailed(final Channel channel, final String failReason) {
    swingRun(
        ()-> {
            dest.synchronizationFromServerFailed(channel, failReason);
        }
    );
  }

  @Override
  public void synchronizingFromServer(final Channel channel) {
    swingRun(()->{
          dest.synchronizingFromServer(channel);
        }
    );
  }

  public void modelCleared(final Channel channel) {
    swingRun(
        ()->{
          dest.modelCleared(channel);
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
